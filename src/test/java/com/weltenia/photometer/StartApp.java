package com.weltenia.photometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.weltenia.photometer.db.DrawingBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, through the launcher Intent of the manifest, under Robolectric:
 * mvn test -Dtest=StartApp. It prints what the grid holds and writes a picture of the window to
 * target/launcher.png. Robolectric's storage starts empty each run; give -Dphoto=FILE to have a
 * drawing made from that picture first, as the gallery would hand it on (its screen goes to
 * target/drawing.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String photo = System.getProperty("photo");
        if (photo != null) {
            DrawingActivity activity = Fixtures.openPicture(new File(photo).getAbsolutePath());
            // A line across the picture, drawn as a finger would after pressing the line button.
            View canvas = Fixtures.canvas(activity);
            float y = canvas.getHeight() / 2f;
            Fixtures.draw(activity, R.id.fab1, 20, y, canvas.getWidth() - 20, y);
            shoot(activity, "drawing");
            activity.onBackPressed(); // saves the changed drawing
        }

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        GridView grid = launcher.findViewById(R.id.grid);
        System.out.println("Saved drawings: " + grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            DrawingBean drawing = (DrawingBean) grid.getItemAtPosition(i);
            System.out.println("  " + drawing.title + " (" + drawing.imagename + ")");
        }

        shoot(launcher, "launcher");
    }

    private static void shoot(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        window.draw(new Canvas(shot));
        File out = new File("target/" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window written to " + out.getPath());
    }
}
