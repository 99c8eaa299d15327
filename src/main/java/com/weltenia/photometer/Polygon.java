package com.weltenia.photometer;

import java.util.ArrayList;
import java.util.List;

/**
 * Area shape; its corners are closed back to the first one when drawn.
 */
class Polygon {
    List<Point> corners = new ArrayList<>();
    boolean showText = true;
    String text = "";
    int color;
    float width;

    Polygon() {
        this.color = Drawer.selectedColor;
        this.width = Drawer.default_stroke_width;
    }

    Polygon(float[] points, int length) {
        this(points, length, Drawer.selectedColor);
    }

    /**
     * length is the number of floats to read, twice the corner count: x,y pairs from points[0].
     */
    Polygon(float[] points, int length, int currentColor) {
        for (int i = 0; i + 1 < length; i += 2) {
            corners.add(new Point(points[i], points[i + 1]));
        }
        this.color = currentColor;
        this.width = Drawer.default_stroke_width;
    }
}
