/*
 * Plain record of a polygon whose vertices are kept as one string in points, plus stroke, colour,
 * text fields and ids.
 */
package com.weltenia.photometer.db;

public class PolygonBean {

    public float width;
    public int color;
    public boolean showtext;
    public int id;
    int drawingid;
    public String text;
    public String points;

    /**
     * Splits points on ";", drops each piece's first and last character and parses "x,y"; for
     * example "(10,20);(30,40)" gives [10, 20, 30, 40].
     */
    public float[] string2Array() {
        float[] result;
        String[] pointString = points.split(";");
        result = new float[2*pointString.length];
        int index = 0;
        for (String s : pointString) {
            s = s.substring(1, s.length()-1);
            String[] xy = s.split(",");
            int x = Integer.parseInt(xy[0]);
            int y = Integer.parseInt(xy[1]);
            result[index] = x;
            result[index+1] = y;
            index = index + 2;
        }
        return result;
    }
}
