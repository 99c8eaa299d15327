/*
 * A segment between p1 and p2 with a label, color, width and optional arrowheads. The arrow arrays
 * stay null until setArrowsPoints runs, and Drawer.drawLineArrows skips the line until then.
 */
package com.weltenia.photometer;

import android.graphics.Matrix;

class Line {
    String text = "";
    Point p1, p2;
    float[] arrow1Points, arrow2Points;
    boolean showText = true;
    int color;
    float width;

    Line(Point p1, Point p2){
        this.p1 = p1;
        this.p2 = p2;
        this.color = Drawer.selectedColor;
        this.width = Drawer.default_stroke_width;
    }

    Line(Point p1, Point p2, int currentColor){
        this.p1 = p1;
        this.p2 = p2;
        this.color = currentColor;
        this.width = Drawer.default_stroke_width;
    }

    //compute arrowheads at both ends of the line
    void setArrowsPoints(Matrix matrix) {
        // arrow1Points sits at p2 and arrow2Points at p1, each pointing outward.
        arrow1Points = setArrowPoints(matrix, p1, p2);
        arrow2Points = setArrowPoints(matrix, p2, p1);
    }

    //arrowhead at pt2, rotated to the direction from pt1 to pt2
    float[] setArrowPoints(Matrix matrix, Point pt1, Point pt2) {
        float x1 = pt1.X;
        float y1 = pt1.Y;
        float x2 = pt2.X;
        float y2 = pt2.Y;

        float[] tip = new float[]{x2, y2};

        float[] horizontal = new float[4];
        float[] quarter45p2 = new float[2];

        // The arms are 30 px long: one is built pointing left and one pointing down, and both are
        // then rotated about the tip.
        int length = 15 * 2;

        horizontal[0] = tip[0] - length;
        horizontal[1] = tip[1];
        horizontal[2] = tip[0];
        horizontal[3] = tip[1];

        //get 45 degree vectors
        quarter45p2[0] = tip[0];
        quarter45p2[1] = tip[1] + length;

        Matrix miniMatrix = new Matrix();

        double radian = Math.atan2(y2 - y1, x2 - x1);
        // Adding 45 swings the two arms to 45 degrees either side of the reversed direction. For
        // example, pt1 (0,0) and pt2 (100,0) give arms ending near (78.8,-21.2) and (78.8,21.2), a
        // V opening toward pt1.
        float degrees = (float)(radian * 180 / Math.PI + 45);

        miniMatrix.setRotate(degrees, tip[0], tip[1]);

        miniMatrix.mapPoints(horizontal);
        miniMatrix.mapPoints(quarter45p2);

        return new float[]{
                horizontal[0],
                horizontal[1],
                horizontal[2],
                horizontal[3],
                quarter45p2[0],
                quarter45p2[1]
        };
    }
}
