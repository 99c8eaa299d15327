/*
 * Binds a list of DrawingBean records to grid cells, each showing a title, a relative change time,
 * a thumbnail from external files and a selection overlay. Selection lives in each bean's selected
 * field, so setChecked and toggle change the data, and the overlay follows when cells are next
 * bound. setValues only swaps the list reference.
 */
package com.weltenia.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenia.photometer.db.DrawingBean;

import java.util.List;

class DrawingItemGridAdapter extends BaseAdapter {
    private Context context;
    private List<DrawingBean> values;

    DrawingItemGridAdapter(Context context, List<DrawingBean> values) {
        this.context = context;
        this.values = values;
    }

    public void setValues(List<DrawingBean> values){
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    public void setChecked(boolean checked, int position) {
        values.get(position).selected = checked;
    }

    public void toggle(int position) {
        values.get(position).selected = !values.get(position).selected;
    }

    public boolean isChecked(int position) {
        return values.get(position).selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a cell only when the grid offers no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_drawing_item_ripple, null);
        }

        TextView textView = convertView.findViewById(R.id.grid_item_label);
        textView.setText(values.get(position).title);

        TextView infoView = convertView.findViewById(R.id.grid_item_info);
        // The relative time is always formatted with the fixed locale code "tr".
        infoView.setText(TimeAgo.getTimeAgoLocalized("tr", values.get(position).changed_tm));

        ImageView imageView = convertView.findViewById(R.id.grid_item_image);

        // Thumbnails are looked up under the name img-<imagename>-thumb.jpg.
        String imageName = "img-" + values.get(position).imagename + "-thumb.jpg";
        Bitmap myBitmap = Utility.getImageFromExternalFiles(context, imageName);
        if (myBitmap != null) {
            imageView.setImageBitmap(myBitmap);
        } else {
            // A recycled view would otherwise keep the previous item's thumbnail.
            imageView.setImageDrawable(null);
        }

        FrameLayout selection = convertView.findViewById(R.id.grid_item_selection);

        // Both branches set visibility, because a recycled cell may carry the previous item's
        // overlay state.
        if (values.get(position).selected) {
            selection.setVisibility(View.VISIBLE);
        } else {
            selection.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list changes.
        return position;
    }
}
