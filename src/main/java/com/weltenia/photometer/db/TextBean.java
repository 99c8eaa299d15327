/*
 * Plain record of a text annotation: two x/y points, stroke width, colour, text, id and drawingid.
 */
package com.weltenia.photometer.db;

public class TextBean {
    public float width;
    public int color;
    public String text;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int id;
    int drawingid;
}
