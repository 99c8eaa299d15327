/*
 * Plain record of a line: two x/y points, stroke width, colour, text with a show flag, id and
 * drawingid.
 */
package com.weltenia.photometer.db;

public class LineBean {

    public float width;
    public int color;
    public boolean showtext;
    public String text;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int id;
    int drawingid;

}
