/*
 * Holds a text annotation between two points with its colour and stroke width; the two-point
 * constructor takes the colour currently selected in Drawer, and the other takes it explicitly.
 */
package com.weltenia.photometer;

import android.graphics.Matrix;

class Text {

    Point p1, p2;
    float width;

    String text = "Photo Meter";
    int color;

    Text(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
        this.color = Drawer.selectedColor;
        this.width = Drawer.default_stroke_width;
    }

    Text(Point p1, Point p2, int color) {
        this.p1 = p1;
        this.p2 = p2;
        this.color = color;
        this.width = Drawer.default_stroke_width;
    }

    void setRectPoints(Matrix matrix) {

    }

}
