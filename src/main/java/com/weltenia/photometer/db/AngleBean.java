/*
 * Plain record of an angle: three x/y points, stroke width, colour, a show-text flag, id and
 * drawingid.
 */
package com.weltenia.photometer.db;

public class AngleBean {
    public float width;
    public int color;
    public boolean showtext;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int x3;
    public int y3;
    public int id;
    int drawingid;
}
