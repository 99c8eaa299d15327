package com.weltenia.photometer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    // The arc takes the short way round when the arms straddle 0 degrees.
    @Test
    public void angleArcTakesTheShortWayRound() {
        Angle angle = new Angle(new Point(200, 90), new Point(100, 100), new Point(200, 110));
        angle.setStartSweepAngle();

        assertEquals(5.71f, angle.startAngle, 0.01f);
        assertEquals(-11.42f, angle.sweepAngle, 0.01f);
        assertEquals(190f, angle.textPoint.X, 0.1f);
    }

    // The grid's "time ago": the largest whole unit, plural in English only, and no negative ages.
    @Test
    public void timeAgoTakesTheLargestWholeUnit() {
        long now = System.currentTimeMillis();
        assertEquals("1 hour ago", TimeAgo.getTimeAgoLocalized("en", new Date(now - 90 * 60000L)));
        assertEquals("2 days ago", TimeAgo.getTimeAgoLocalized("en", new Date(now - 50 * 3600000L)));
        assertEquals("3 ay önce", TimeAgo.getTimeAgoLocalized("tr", new Date(now - 95 * 86400000L)));
        assertEquals("0 seconds ago", TimeAgo.getTimeAgoLocalized("en", new Date(now + 60000L)));
    }

    // Lines and angles stroke in their own colour, whatever the shared paint drew last.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linesAndAnglesStrokeInTheirOwnColour() {
        Drawer.initmPaint();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawer.mPaint.setColor(Color.GREEN);
        Drawer.drawLine(canvas, new Line(new Point(10, 20), new Point(90, 20), Color.RED), new Matrix());
        Drawer.drawAngle(canvas, new Angle(new Point(10, 90), new Point(50, 50), new Point(90, 90), Color.BLUE), new Matrix());

        assertEquals(Color.RED, bitmap.getPixel(50, 20));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 50));
    }

    // Thumbnails are the centred square of the shorter side, at 640x640.
    @Test
    public void thumbnailIsTheCentredSquare() {
        Bitmap source = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        source.setPixel(499, 300, Color.RED);
        Bitmap thumb = Utility.getSquaredThumb(source);

        assertEquals(640, thumb.getWidth());
        assertEquals(640, thumb.getHeight());
        assertEquals(Color.RED, thumb.getPixel(319, 320));
    }
}
