package com.weltenia.photometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the tests: a photo on disk, the drawing screen started as the launcher starts
 * it, finger strokes with a frame drawn after each move as the device draws one, and dialogs.
 */
class Fixtures {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a JPEG of the given size and returns its path. */
    static String photo(String name, int width, int height) throws Exception {
        return photo(name, width, height, 0);
    }

    /** Writes a JPEG of the given size and colour and returns its path. */
    static String photo(String name, int width, int height, int color) throws Exception {
        File file = new File(app().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    static DrawingActivity open(Intent intent) {
        return Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
    }

    /** The drawing screen on a new 640x480 photo; it shows as 320x240 with its top at y 51. */
    static DrawingActivity openPhoto() throws Exception {
        return openPicture(photo("photo.jpg", 640, 480));
    }

    /** The drawing screen on a picture picked from the gallery, as the launcher hands it on. */
    static DrawingActivity openPicture(String path) {
        Intent intent = new Intent(app(), DrawingActivity.class);
        intent.putExtra("picpath", path);
        intent.putExtra("cam_gallery", "gallery");
        return open(intent);
    }

    static DrawingActivity openSaved(int id) {
        Intent intent = new Intent(app(), DrawingActivity.class);
        intent.putExtra("new_old", "old");
        intent.putExtra("drawingid", id);
        return open(intent);
    }

    static DrawingView canvas(DrawingActivity activity) {
        return activity.findViewById(R.id.signature_canvas);
    }

    /** A finger down at the first x,y pair, moving in 12 px steps through the others, then up. */
    static void stroke(View view, float... xy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        int time = 0;
        for (int i = 2; i < xy.length; i += 2) {
            float x0 = xy[i - 2], y0 = xy[i - 1], x1 = xy[i], y1 = xy[i + 1];
            int steps = (int) Math.max(1, Math.hypot(x1 - x0, y1 - y0) / 12);
            for (int k = 1; k <= steps; k++) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, ++time, MotionEvent.ACTION_MOVE,
                        x0 + (x1 - x0) * k / steps, y0 + (y1 - y0) * k / steps, 0));
                frame(view);
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, ++time, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        frame(view);
    }

    /** Draws the view once and returns the texts it wrote. */
    static List<String> frame(View view) {
        final List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        view.draw(canvas);
        return texts;
    }

    /** Picks a tool from the floating menu and draws one stroke with it. */
    static void draw(DrawingActivity activity, int fab, float... xy) {
        activity.findViewById(fab).performClick();
        stroke(canvas(activity), xy);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(MaterialDialog dialog, DialogAction which) {
        dialog.getActionButton(which).performClick();
        idle(0);
    }
}
