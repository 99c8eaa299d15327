/*
 * Puts a measuring canvas over a photo and lets the user pick a tool, colour, label and style for
 * the selected shape. The photo is either a saved drawing, with its texts, lines, angles and
 * polygons rebuilt from database beans, or a new picture read from a file path. onCreate wires the
 * views and waits for the first layout pass before calling initDrawArea, because loading scales
 * the picture to the canvas size. saveDraft turns each shape back into a bean and either creates a
 * drawing record or updates the one held in selected; new_old and draftSaved decide which. Export
 * and share render the canvas to a bitmap and write it to external storage.
 */
package com.weltenia.photometer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.weltenia.photometer.db.AngleBean;
import com.weltenia.photometer.db.DrawingBean;
import com.weltenia.photometer.db.LineBean;
import com.weltenia.photometer.db.PolygonBean;
import com.weltenia.photometer.db.TextBean;
import com.weltenia.photometer.db.fPhotoMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrawingActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback {
    private RoundedView roundedView;
    private DrawingView drawArea;
    private MagnifyView drawMagnify;
    /**
     * Becomes true after the first saveDraft. From then on, saves update the record in selected
     * instead of creating another one.
     */
    boolean draftSaved=false;

    private FloatingActionMenu menuRed;
    private FloatingActionButton fab1, fab2, fab3, fab4;
    /**
     * Either "new" or "old". initDrawArea sets it from the intent extra and uses "new" when the
     * extra is absent; saveDraft compares it against "old".
     */
    String new_old;
    GradientDrawable colorShape;
    /**
     * The drawing record being edited: loaded from the database for an old drawing, or the bean
     * created by the first save of a new one.
     */
    DrawingBean selected;
    /**
     * Progress dialog used by both export and save. Each menu action builds a fresh one, and its
     * delayed task dismisses it.
     */
    MaterialDialog exportingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        drawArea = findViewById(R.id.signature_canvas);
        drawMagnify = findViewById(R.id.magnify_canvas);
        // Gives the canvas its magnifier and rounded view before any layout pass or touch reaches
        // it.
        drawArea.magnifyView = drawMagnify;

        roundedView = findViewById(R.id.rounded);
        drawArea.roundedView = roundedView;

        // getResizedBitmap scales the picture to the canvas, and the canvas size is zero before
        // layout. Loading therefore waits for the first global layout pass.
        drawArea.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        initDrawArea();

                        // The listener is removed right after its first run. Otherwise later
                        // layout passes would load the picture again and add every saved shape a
                        // second time.
                        drawArea.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        initFab();


        ImageView colorSelect = findViewById(R.id.colorChooserBtn);
        // The colour button's background drawable works as a swatch. The same drawable is handed
        // to the canvas at the end of onCreate.
        colorShape = (GradientDrawable)colorSelect.getBackground();

        int defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
        colorShape.setColor(defaultColor);
        // The accent colour is the starting drawing colour: it fills the swatch and is stored in
        // the static Drawer.selectedColor.
        Drawer.selectedColor=defaultColor;

        drawArea.colorShape=colorShape;


    }

    @Override
    protected void onStart() {
        // Only calls the superclass; nothing else happens on start.
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Only unsaved changes trigger a save, and it runs before super.onBackPressed closes the
        // screen. saveDraft clears the flag, so an unchanged drawing is not written twice.
        if (drawArea.isChangedDrawing){
            saveDraft();
        }
        super.onBackPressed();
    }

    public void colorChooseBtn(View v){
        // Shows the palette from R.array.custom_colors with no free colour input. The choice comes
        // back through onColorSelection, because this activity implements the chooser's callback.
        new ColorChooserDialog.Builder(this,R.string.color_palette)
                .titleSub(R.string.colors)
                .allowUserColorInput(false)
                .customColors(R.array.custom_colors, null)
                .show();
    }


    void initDrawArea(){

        // The bottom buttons start disabled for the freshly loaded drawing.
        drawArea.disableBottomButtons();
        int drawingId = 0;
        Intent i = getIntent();
        Bundle extras = getIntent().getExtras();

        // drawingid is read only when new_old is present. Without drawingid, the id stays 0.
        if (i.hasExtra("new_old")) {
            new_old = extras.getString("new_old");

            if (i.hasExtra("drawingid")) {
                drawingId = extras.getInt("drawingid");
            }
        } else {
            new_old = "new";
        }
        // Defaults to an empty string, so the later equals("cam") test is false when the extra is
        // absent and the picture file is kept.
        String cam_gallery="";
        if (i.hasExtra("cam_gallery")) {
             cam_gallery = extras.getString("cam_gallery");
        }

        if (new_old.equals("old")){
            fPhotoMeter db = new fPhotoMeter(getApplicationContext());
            selected = db.getDrawing(drawingId);

            // Loads the base picture that saveDraft stored as img-<imagename>.jpg. Shapes are
            // rebuilt only when that file yields a bitmap, so a missing picture leaves an empty
            // canvas with no shapes.
            Bitmap bitmap = Utility.getImageFromExternalFiles(getApplicationContext(),"img-" + selected.imagename + ".jpg");
            if (bitmap != null) {

                // Only the drawing titled exactly "Example floor plan" is rescaled to the canvas
                // here. Other stored pictures are used at the size they were saved with.
                if (selected.title.equals("Example floor plan")) {
                    Log.d("amk","resized example ");
                    bitmap = getResizedBitmap(bitmap);
                }
                drawArea.setpBitmap(bitmap);

                // Each bean's int coordinates become Points again. saveDraft stored them cast to
                // int, so fractional positions come back truncated toward zero.
                for (TextBean textBean : selected.texts) {
                    Text text = new Text(new Point(textBean.x1, textBean.y1), new Point(textBean.x2, textBean.y2), textBean.color);
                    text.text = textBean.text;
                    text.width= textBean.width;
                    drawArea.allTexts.add(text);
                }


                for (LineBean line : selected.lines) {
                    Line l = new Line(new Point(line.x1, line.y1), new Point(line.x2, line.y2), line.color);
                    l.text = line.text;
                    l.width=line.width;
                    l.showText=line.showtext;


                    drawArea.allLines.add(l);
                }
                // Runs only after every line is in allLines, so it works on the complete list.
                // initAnglesForReuse below follows the same order for angles.
                drawArea.initLinesForReuse();
                for (AngleBean angle : selected.angles) {
                    Angle a = new Angle(new Point(angle.x1, angle.y1), new Point(angle.x2, angle.y2), new Point(angle.x3, angle.y3), angle.color);
                    a.width = angle.width;
                    a.showText=angle.showtext;
                    drawArea.allAngles.add(a);
                }
                drawArea.initAnglesForReuse();

                for (PolygonBean pbean : selected.polygons) {
                    // string2Array turns the stored corner string into a flat float array, and its
                    // length is passed as the point count. The string format is built in
                    // saveDraft.
                    float[] points = pbean.string2Array();
                    Polygon polygon = new Polygon(points, points.length, pbean.color);
                    polygon.showText=pbean.showtext;
                    polygon.text=pbean.text;
                    polygon.width=pbean.width;
                    drawArea.allPolygons.add(polygon);
                }

            }

        }else {
            if (i.hasExtra("picpath")) {
                String picPath = extras.getString("picpath");

                Bitmap myBitmap = BitmapFactory.decodeFile(picPath);
                // A missing or unreadable picture gives no bitmap, so there is nothing to draw on.
                if (myBitmap == null) {
                    Toast.makeText(this, R.string.went_wrong, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                Log.d("pmlog","image will resize");
                Log.d("pmlog","old: "+myBitmap.getWidth() +" - "+myBitmap.getHeight() );
                // The picture is scaled to fit the canvas before it becomes the drawing's base
                // bitmap. getResizedBitmap may recycle myBitmap, so only rBitmap is used from here
                // on.
                Bitmap rBitmap=getResizedBitmap(myBitmap);
                Log.d("pmlog","new: "+rBitmap.getWidth() +" - "+rBitmap.getHeight());
                drawArea.setpBitmap(rBitmap);

                // A camera picture is deleted from picPath once decoded, because its pixels now
                // live in the bitmap. A gallery picture is left where it is, and a failed delete
                // is only logged.
                if (cam_gallery.equals("cam")){

                    File file = new File(picPath);
                    if (file.exists()){
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.d("pmlog","file Deleted :" + picPath);
                        } else {
                            Log.d("pmlog","file not Deleted :" + picPath);
                        }
                    }
                }


            }
        }
    }



    /**
     * On API 14 and above, asks the media scanner to scan the external storage root and logs each
     * scanned path with its content URI.
     */
    public void callBroadCast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.e("-->", " >= 14");
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage", "Scanned " + path + ":");
                            Log.e("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }

    /**
     * Scales the bitmap by a single factor so it fits inside the canvas with its aspect ratio
     * kept. The canvas width and height must already be laid out.
     */
    Bitmap getResizedBitmap( Bitmap bm) {

        int newWidth = drawArea.getWidth();
        int newHeight = drawArea.getHeight();

        int width = bm.getWidth();
        int height = bm.getHeight();

        float newWidthF = newWidth;
        float newHeightF = newHeight;
        float widthF = width;
        float heightF = height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // The larger shrink ratio picks the side that limits. Example: a 4000x3000 picture on a
        // 1080x1920 canvas gives 3.70 against 1.56, so the scale is 1080/4000 = 0.27 and the
        // result is 1080x810, fully inside the view. A smaller picture gets a factor above 1 and
        // is scaled up.
        if (( widthF / newWidthF ) > ( heightF / newHeightF )){
            // the image width has to fit the view
            float scaleWidth = newWidthF / widthF;

            matrix.postScale(scaleWidth, scaleWidth);
        }else{
            // the image height has to fit the view
            float scaleHeight = newHeightF / heightF;
            matrix.postScale(scaleHeight, scaleHeight);
        }

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled here when a new one was made (a scale of 1 returns bm
        // itself), so callers must use only the returned bitmap afterwards.
        if (resizedBitmap != bm) bm.recycle();
        return resizedBitmap;
    }

    /**
     * Looks up the floating tool menu and its four buttons, and routes every button through the
     * shared clickListener.
     */
    void initFab() {
        menuRed = findViewById(R.id.menu_red2);

        fab1 = findViewById(R.id.fab1);
        fab2 = findViewById(R.id.fab2);
        fab3 = findViewById(R.id.fab3);
        fab4 = findViewById(R.id.fab4);

        // A touch anywhere outside the open menu closes it.
        menuRed.setClosedOnTouchOutside(true);
        fab1.setOnClickListener(clickListener);
        fab2.setOnClickListener(clickListener);
        fab3.setOnClickListener(clickListener);
        fab4.setOnClickListener(clickListener);


        // Tapping the main menu button toggles the menu open or closed, with animation.
        menuRed.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuRed.toggle(true);
            }
        });

    }

    /**
     * Each of the four buttons sets the canvas's currentDrawing to one tool and closes the menu
     * with animation. Any other id changes nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fab1:
                    drawArea.currentDrawing = DrawingMode.Line;
                    menuRed.close(true);
                    break;
                case R.id.fab2:
                    drawArea.currentDrawing = DrawingMode.Angle;
                    menuRed.close(true);
                    break;
                case R.id.fab3:
                    drawArea.currentDrawing = DrawingMode.Polygon;
                    menuRed.close(true);
                    break;
                case R.id.fab4:
                    drawArea.currentDrawing = DrawingMode.Text;
                    menuRed.close(true);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawing_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_export:

                // The dialog is not cancelable and does not dismiss itself, so it stays until the
                // delayed task dismisses it.
                exportingDialog = new MaterialDialog.Builder(this)
                        .title(R.string.please_wait)
                        .content(R.string.creating)
                        .progress(true, 0)
                        .autoDismiss(false)
                        .cancelable(false)
                        .build();
                exportingDialog.show();

                // The Handler is created on the main thread, so the export runs there after 800
                // ms. The delay lets the progress dialog appear before the canvas is rendered and
                // written.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap bitmap = drawArea.getCanvasAsBitmap();
                        // The result chooses the follow-up dialog: a gallery prompt on success, or
                        // the error dialog when exportImage returned false.
                        boolean status = exportImage(bitmap);
                        exportingDialog.dismiss();
                        if (status) {
                            openStackedDialogForGallery();
                        }else{
                            openErrorDialog();
                        }
                    }
                }, 800);

                // Export consumes the event. The save and share cases below instead end with the
                // superclass's return value.
                return true;
            case R.id.action_save:

                exportingDialog = new MaterialDialog.Builder(this)
                        .title(R.string.please_wait)
                        .content(R.string.saving)
                        .progress(true, 0)
                        .autoDismiss(false)
                        .cancelable(false)
                        .build();
                exportingDialog.show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // saveDraft runs on the main thread after the same 800 ms delay, then the
                        // progress dialog is closed.
                        saveDraft();
                        exportingDialog.dismiss();
                    }
                }, 800);

                break;

            case R.id.action_share:

                // The canvas is written as a PNG to a fixed file name under the external storage
                // root, replacing the previous share, and offered through a chooser as a file URI.
                // PNG is lossless, so the quality of 100 does not change the output.
                Bitmap bitmapS = drawArea.getCanvasAsBitmap();

                File file = Environment.getExternalStorageDirectory();
                File file1 = new File(file.getAbsolutePath() + "/Share Image Tutorial/");
                file1.mkdirs();
                File image = new File(file1, "sample_wallpaper.png");
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/png");
                    FileOutputStream outputStream = new FileOutputStream(image);
                    int quality = 100;
                    bitmapS.compress(Bitmap.CompressFormat.PNG, quality, outputStream);

                    outputStream.flush();
                    outputStream.close();
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
                    startActivity(Intent.createChooser(intent, "Share Image Tutorial"));
                } catch (Exception e) {
                    // Any failure while writing the file or starting the chooser shows the shared
                    // error dialog.
                    e.printStackTrace();
                    openErrorDialog();
                }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown only after a successful export. The negative button just closes the dialog.
     */
    void openStackedDialogForGallery(){
        new MaterialDialog.Builder(this)
                .title(R.string.completed)
                .content(R.string.saved_to_gallery)
                .positiveText(R.string.open_gallery)
                .negativeText(R.string.cancel)
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Opens the media store's listing of external images, where exportImage writes.
                        Intent galleryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media"));

                        startActivity(galleryIntent);
                    }
                })
                .show();
    }

    /**
     * Failure dialog shared by export and share. It only informs the user and offers OK.
     */
    void openErrorDialog(){
        new MaterialDialog.Builder(this)
                .title(R.string.sorry)
                .content(R.string.went_wrong)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Writes the bitmap as a full-quality JPEG into PhotoMeter on external storage, named img_
     * plus a yyyyMMdd_HHmmss timestamp. It then registers the file with the media scanner as
     * image/jpeg so galleries list it. Any exception returns false, which the caller turns into
     * the error dialog.
     */
    private boolean exportImage(Bitmap bitmap) {

        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/PhotoMeter");
        file.mkdirs(); // If the subdirectory does not exist you need to create it first

        String pattern = "yyyyMMdd_HHmmss";
        String timestamp = new SimpleDateFormat(pattern).format(new Date());
        String name = "img_"+timestamp+".jpg";

        File image = new File(file, name);


        // Two exports in the same second produce the same name, so the earlier file is removed and
        // replaced.
        if (image.exists()) {
            image.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(image);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();


            MediaScannerConnection.scanFile(this, new String[] { image.getPath() }, new String[] { "image/jpeg" }, null);


            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the drawing in two parts. Three images are written only when isChangedDrawing is set;
     * the shapes are written to the database every time. The images share one name:
     * img-<name>.jpg, img-<name>-anno.jpg and img-<name>-thumb.jpg. initDrawArea reloads only the
     * first and redraws the shapes over it.
     */
    private void saveDraft() {
        String uniqueName;
        int decide;
        // decide 2 updates the record in selected and reuses its image name. decide 1 creates a
        // record under a fresh name from Utility.getUniqueFileName.
        if (new_old.equals("old")){
            uniqueName = selected.imagename;
            decide=2; //2: old
        } else {
            uniqueName=Utility.getUniqueFileName();
            decide=1; //1: new
        }
        // After the first save of a new drawing, selected holds the created record. Later saves
        // then take the update path and overwrite the same files instead of making a second
        // drawing.
        if (draftSaved){
            uniqueName = selected.imagename;
            decide=2; //2: old
        }


        if (drawArea.isChangedDrawing){
            String draft_filename = "img-" + uniqueName + ".jpg";
            String anno_filename= "img-" + uniqueName + "-anno.jpg";
            String thumb_filename= "img-" + uniqueName + "-thumb.jpg";

            // drawArea.pBitmap is the picture without shapes, and initDrawArea reloads it. The
            // rendered canvas below, with shapes, feeds both the -anno file and the square
            // thumbnail.
            Utility.saveImageToExternalFiles(drawArea.pBitmap,draft_filename, getApplicationContext());

            Bitmap canvasAsBitmap= drawArea.getCanvasAsBitmap();
            Utility.saveImageToExternalFiles(canvasAsBitmap,anno_filename,getApplicationContext());

            Bitmap thumbBitmap=Utility.getSquaredThumb(canvasAsBitmap);

            Utility.saveImageToExternalFiles(thumbBitmap,thumb_filename,getApplicationContext());


        }


        fPhotoMeter db = new fPhotoMeter(this);
        DrawingBean drawingBean = new DrawingBean();

        List<TextBean> texts = new ArrayList<>();
        List<LineBean> lines = new ArrayList<>();
        List<AngleBean> angles = new ArrayList<>();
        List<PolygonBean> polygons = new ArrayList<>();

        // Each shape becomes a bean. Float coordinates are cast to int, so 12.7 is stored as 12
        // and -3.9 as -3.
        for (Text text : drawArea.allTexts) {
            TextBean bean = new TextBean();
            bean.x1 = (int) text.p1.X;
            bean.y1 = (int) text.p1.Y;
            bean.x2 = (int) text.p2.X;
            bean.y2 = (int) text.p2.Y;
            bean.color = text.color;
            bean.text = text.text;
            bean.width=text.width;

            texts.add(bean);
        }
        Log.d("pmlog","text size: "+texts.size());
        for (Line line : drawArea.allLines) {
            LineBean bean = new LineBean();
            bean.x1 = (int) line.p1.X;
            bean.y1 = (int) line.p1.Y;
            bean.x2 = (int) line.p2.X;
            bean.y2 = (int) line.p2.Y;
            bean.color = line.color;
            bean.text = line.text;
            bean.showtext = line.showText;
            bean.width = line.width;

            lines.add(bean);
        }
        for (Angle angle : drawArea.allAngles) {
            AngleBean bean = new AngleBean();
            bean.x1 = (int) angle.p1.X;
            bean.y1 = (int) angle.p1.Y;
            bean.x2 = (int) angle.p2.X;
            bean.y2 = (int) angle.p2.Y;
            bean.x3 = (int) angle.p3.X;
            bean.y3 = (int) angle.p3.Y;
            bean.color = angle.color;
            bean.showtext = angle.showText;
            bean.width = angle.width;
            angles.add(bean);
        }

        for (Polygon polygon : drawArea.allPolygons) {
            PolygonBean bean = new PolygonBean();

            String points = "";
            // Corners are stored as "(x,y);" pairs. Corners at (10,20) and (30,40) give
            // "(10,20);(30,40);", the form that string2Array reads back in initDrawArea.
            for (Point point : polygon.corners) {
                points += "(" + (int) point.X + "," + (int) point.Y + ")" + ";";
            }

            bean.points = points;
            bean.color = polygon.color;
            bean.showtext = polygon.showText;
            bean.width = polygon.width;
            bean.text = polygon.text;

            polygons.add(bean);
        }

        // The update path passes the existing selected bean with the new shape lists. The create
        // path fills a new bean and stores the id that createDrawing returns on it.
        if (decide==2){
            db.saveDrawing(selected, lines, angles, polygons, texts);
            Log.d("pmlog","drawing saved");
        }else{

            drawingBean.imagename = uniqueName;
            // New drawings are titled with the drawing string resource, a space and the count from
            // Utility.getDrawingNameCount.
            drawingBean.title = getString(R.string.drawing)+" "+Utility.getDrawingNameCount(getApplicationContext());

            drawingBean.id = db.createDrawing(drawingBean, lines, angles, polygons, texts);
            // Keeps the new record, with its id, so that the draftSaved branch updates it on the
            // next save.
            selected = drawingBean;
            Log.d("pmlog","drawing created");
        }

        // Both flags are set even when no images were written, so a later back press saves nothing
        // unless the drawing changes again.
        draftSaved=true;
        drawArea.isChangedDrawing=false;


    }

    public void deleteBtn(View v){
        // Hands the delete request to the canvas, which acts on its own selection.
        drawArea.deleteShape();
    }
    /**
     * Opens a label dialog that matches the selected shape's kind: free text for Text, and a
     * number plus a unit spinner for Line and Polygon. An angle, or no matching mode, opens
     * nothing.
     */
    public void textBtn(View v) {

        DrawingMode selectedMode = drawArea.getSelectedMode();
        if (selectedMode == DrawingMode.Text) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.bottom_button_text)
                    .customView(R.layout.dialog_text_text, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();

                            EditText rt = view.findViewById(R.id.text_edittext);
                            drawArea.textText(rt.getText().toString());
                        }
                    })
                    .build();
            dialog.show();
        } else if (selectedMode == DrawingMode.Line){
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.bottom_button_text)
                    .customView(R.layout.dialog_text_line, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            Spinner units = view.findViewById(R.id.text_units);

                            EditText rt = view.findViewById(R.id.text_edittext);
                            // The entry and the selected unit label are joined with one space, so
                            // an entry of 2.5 becomes 2.5 followed by the unit label.
                            String text= rt.getText().toString()+" "+units.getSelectedItem().toString();
                            drawArea.textLine(text);
                        }
                    })
                    .build();
            dialog.show();
        }else if (selectedMode == DrawingMode.Polygon) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.bottom_button_text)
                    .customView(R.layout.dialog_text_area, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            Spinner units = view.findViewById(R.id.text_units);

                            EditText rt = view.findViewById(R.id.text_edittext);
                            String text= rt.getText().toString()+" "+units.getSelectedItem().toString();
                            drawArea.textPoly(text);
                        }
                    })
                    .build();
            dialog.show();
        }
    }

    /**
     * Each branch builds a style dialog, fills it from the shape the canvas holds for that mode
     * (editText, editLine, editAngle or editPolygon), and only then shows it. OK parses the chosen
     * width and passes it, with the text or show-text flag, to the matching style method.
     */
    public void styleBtn(View v) {

        DrawingMode selectedMode = drawArea.getSelectedMode();
        if (selectedMode == DrawingMode.Text) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.style)
                    .customView(R.layout.dialog_style_text, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            Spinner width = view.findViewById(R.id.style_linewidth);
                            EditText editText = view.findViewById(R.id.style_text_text);
                            float wfloat=Float.parseFloat(width.getSelectedItem().toString());
                            String enteredText=editText.getText().toString();
                            drawArea.styleText(wfloat,enteredText);

                        }
                    })
                    .build();

            // The width is cast to int and turned into a string to match the spinner entries, so a
            // width of 4.0 looks for "4". The entries must be numeric, because OK parses them with
            // Float.parseFloat.
            String line_width=Integer.toString((int) drawArea.editText.width);
            String sttext=drawArea.editText.text;

            Spinner width = dialog.getCustomView().findViewById(R.id.style_linewidth);

            // Preselect the current width
            ArrayAdapter myAdap = (ArrayAdapter) width.getAdapter();
            // ArrayAdapter.getPosition finds the entry equal to the width string, so the spinner
            // opens on the shape's current width.
            int spinnerPosition = myAdap.getPosition(line_width);
            width.setSelection(spinnerPosition);

            EditText editText = dialog.getCustomView().findViewById(R.id.style_text_text);
            editText.setText(sttext);
            dialog.show();

        }else if (selectedMode == DrawingMode.Line) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.style)
                    .customView(R.layout.dialog_style_line, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            Spinner width = view.findViewById(R.id.style_linewidth);
                            CheckBox checkBox = view.findViewById(R.id.style_line_showtext);

                            float wfloat=Float.parseFloat(width.getSelectedItem().toString());
                            boolean showtext=checkBox.isChecked();
                            drawArea.styleLine(wfloat,showtext);

                        }
                    })
                    .build();

            // Reads the line's current width and show-text flag to preset the dialog, the same way
            // the text branch presets its fields.
            String line_width=Integer.toString((int) drawArea.editLine.width);
            boolean showtext = drawArea.editLine.showText;

            Spinner width = dialog.getCustomView().findViewById(R.id.style_linewidth);
            // Preselect the current width
            ArrayAdapter myAdap = (ArrayAdapter) width.getAdapter();
            int spinnerPosition = myAdap.getPosition(line_width);
            width.setSelection(spinnerPosition);

            CheckBox checkBox = dialog.getCustomView().findViewById(R.id.style_line_showtext);
            checkBox.setChecked(showtext);
            dialog.show();

        } else if(selectedMode == DrawingMode.Angle){
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.style)
                    .customView(R.layout.dialog_style_angle, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            Spinner width = view.findViewById(R.id.style_anglewidth);
                            CheckBox checkBox = view.findViewById(R.id.style_angle_showtext);

                            float wfloat=Float.parseFloat(width.getSelectedItem().toString());
                            boolean showtext=checkBox.isChecked();
                            drawArea.styleAngle(wfloat,showtext);

                        }
                    })
                    .build();

            String line_width=Integer.toString((int) drawArea.editAngle.width);
            boolean showtext = drawArea.editAngle.showText;

            Spinner width = dialog.getCustomView().findViewById(R.id.style_anglewidth);
            // Preselect the current width
            ArrayAdapter myAdap = (ArrayAdapter) width.getAdapter();
            int spinnerPosition = myAdap.getPosition(line_width);
            width.setSelection(spinnerPosition);

            CheckBox checkBox = dialog.getCustomView().findViewById(R.id.style_angle_showtext);
            checkBox.setChecked(showtext);

            dialog.show();
        } else if (selectedMode == DrawingMode.Polygon){
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.style)
                    .customView(R.layout.dialog_style_area, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            Spinner width = view.findViewById(R.id.style_areawidth);
                            CheckBox checkBox = view.findViewById(R.id.style_area_showtext);

                            float wfloat=Float.parseFloat(width.getSelectedItem().toString());
                            boolean showtext=checkBox.isChecked();
                            drawArea.styleArea(wfloat,showtext);

                        }
                    })
                    .build();

            String line_width=Integer.toString((int) drawArea.editPolygon.width);
            boolean showtext = drawArea.editPolygon.showText;

            Spinner width = dialog.getCustomView().findViewById(R.id.style_areawidth);
            // Preselect the current width
            ArrayAdapter myAdap = (ArrayAdapter) width.getAdapter();
            int spinnerPosition = myAdap.getPosition(line_width);
            width.setSelection(spinnerPosition);

            CheckBox checkBox = dialog.getCustomView().findViewById(R.id.style_area_showtext);
            checkBox.setChecked(showtext);

            dialog.show();
        }
    }

    public boolean isExternalStorageWritable() {
        // Writable only when the storage state is exactly MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Readable also when the storage is mounted read-only.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {
        // The swatch is repainted first, then the canvas receives the colour through
        // colorSelected.
        colorShape.setColor(selectedColor);
        Log.d("pmlog","onColorSelection " + selectedColor);
        drawArea.colorSelected(selectedColor);
    }

    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {

    }
}
