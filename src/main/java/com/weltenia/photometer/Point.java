package com.weltenia.photometer;

/**
 * A mutable x,y pair; shapes share Point objects, so a dragged handle moves the shape's vertex.
 */
class Point {
    float X, Y;

    Point() {
    }

    Point(float x, float y) {
        this.X = x;
        this.Y = y;
    }
}
