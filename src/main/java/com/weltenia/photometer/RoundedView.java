/*
 * Clips whatever the layout and its children draw to a circle. Each draw pass renders the normal
 * content into a fresh offscreen bitmap. It then erases that bitmap outside a circle, using a
 * cached mask drawn with the CLEAR transfer mode, and copies the result onto the real canvas. The
 * mask depends only on the canvas size and is rebuilt when that size changes.
 */
package com.weltenia.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedView extends FrameLayout {

    private Paint paint;
    private Paint maskPaint;
    private Bitmap maskBitmap;

    public RoundedView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // CLEAR erases destination pixels under the mask's opaque area, so the mask decides which
        // pixels survive.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // FrameLayout is marked as not drawing by default; clearing that flag keeps this view's
        // own drawing enabled.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // The offscreen target is sized to the canvas, so the erase step never touches other
        // content already on the real canvas.
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);

        // The mask is built from the canvas size and reused until that size changes.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth()
                || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

        canvas.drawBitmap(offscreenBitmap, 0f, 0f, paint);
    }

    private Bitmap createMask(int width, int height) {
        // ALPHA_8 keeps only coverage: the white fill makes every pixel opaque, and the circle is
        // then cleared back to transparent.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Radius is half the width by integer division. For example, 300 by 400 gives radius 150
        // centred at (150, 200), so the circle touches the sides and leaves bands at the top and
        // bottom to be erased.
        float radius = width/2;

        canvas.drawCircle(radius, height/2, radius, paint);

        return mask;
    }
}
