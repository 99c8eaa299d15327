/*
 * Holds an angle marked by three points, with p2 as the vertex, plus its color and stroke width.
 * setStartSweepAngle must run after the points are set, because it derives canvas-style arc angles
 * and a label position from them.
 */
package com.weltenia.photometer;

class Angle {
    Point p1, p2, p3;
    Point textPoint;
    float startAngle, sweepAngle, midAngle;
    boolean showText = true;
    float[] arrowPoints;
    int color;
    float width;

    Angle(Point p1, Point p2, Point p3){
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.color = Drawer.selectedColor;
        this.width = Drawer.default_stroke_width;
    }

    Angle(Point p1, Point p2, Point p3, int currentColor){
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.color = currentColor;
        this.width = Drawer.default_stroke_width;
    }

    /**
     * Each arm's direction from p2 becomes a canvas angle, clockwise with Y growing down. For
     * example, p2=(0,0) and p1=(10,10) give a slope of 135, so 180-135=45.
     */
    void setStartSweepAngle(){
        double firstTanValue = Geometry.slopeAngleOfLine(p1, p2);
        double firstAngle = 0;
        double secondTanValue = Geometry.slopeAngleOfLine(p2, p3);
        double secondAngle = 0;

        if (p1.Y > p2.Y)
            firstAngle = 180.0 - firstTanValue;
        else
            firstAngle = 360.0 - firstTanValue;

        if (p3.Y > p2.Y)
            secondAngle = 180.0 - secondTanValue;
        else
            secondAngle =360.0 - secondTanValue;

        startAngle = (float)Math.min(firstAngle, secondAngle);
        double sweep = Math.abs(firstAngle - secondAngle);

        // A sweep over 180 turns negative so the arc spans the smaller side: arms at 30 and 300
        // give a sweep of -90 and a mid angle of -15.
        sweepAngle = (float) (sweep > 180 ? sweep - 360 : sweep);

        midAngle = startAngle + sweepAngle / 2f;

        double xPoint = p2.X + Math.cos(Math.toRadians(midAngle)) * 90.0;
        double yPoint = p2.Y + Math.sin(Math.toRadians(midAngle)) * 90.0;

        if (midAngle > 90.0f && midAngle < 270.0f){
            xPoint -= 50.0;
            yPoint -= 50.0;
        }
        textPoint = new Point((float) xPoint, (float) yPoint);
    }
}
