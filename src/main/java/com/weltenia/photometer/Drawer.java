/*
 * Renders Line, Angle, Polygon and Text models onto an Android Canvas, first mapping their stored
 * coordinates through a Matrix into screen space. Every method shares static Paint objects, so
 * initmPaint must run before any drawing call. Methods set mPaint's color, width and style per
 * shape. Several restore the width afterward, but the color stays as last set, so calls that never
 * set it (the Point overload of drawLine, drawLineArrows) inherit it.
 */
package com.weltenia.photometer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class Drawer {
    /**
     * Shared stroke paint. Each draw method overwrites its color, width and style rather than
     * keeping them per shape.
     */
    static Paint mPaint;
    private static Paint paintTxt;
    private static Paint paintCircle;
    /**
     * Current drawing color. It is read when the paints are built, by the NoMatrix methods, and by
     * the Line and Angle constructors.
     */
    static int selectedColor;
    static float default_stroke_width = 6f;

    /**
     * Builds the three paints with selectedColor as it is at call time. A later change reaches
     * them only when a draw method sets a color.
     */
    static void initmPaint(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle (Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(default_stroke_width);
        mPaint.setTextSize(38f);
        mPaint.setColor(selectedColor);

        paintTxt = new Paint();
        paintTxt.setAntiAlias(true);
        paintTxt.setStrokeJoin(Paint.Join.ROUND);
        paintTxt.setStrokeWidth(5f);
        paintTxt.setTextSize(38f);
        paintTxt.setColor(selectedColor);

        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setColor(Color.parseColor("#AACCCCCC"));
        paintCircle.setStyle (Paint.Style.FILL);
    }

    /**
     * Draws the label along segment p1–p2 inside a 70 px tall outline box. The matrix is optional
     * here, unlike in the other draw methods.
     */
    static void drawText(Canvas canvas, Text text, Matrix matrix) {
        mPaint.setColor(text.color);
        paintTxt.setColor(text.color);
        Log.d("pmlog","distance: "+ Geometry.distanceTwoPoint(text.p1,text.p2));

        float[] points = new float[]{text.p1.X, text.p1.Y, text.p2.X, text.p2.Y};
        if (matrix != null)
            Drawer.getConvertedArrayWMatrix(points, matrix);

        Point pt1 = new Point(points[0],points[1]);
        Point pt2 = new Point(points[2],points[3]);
        Point midPoint = Geometry.midPoint(pt1, pt2);

        float angleInDegrees = (float)Geometry.slopeAngleOfLine(pt1, pt2);
        float newAngle;

        // slopeAngleOfLine measures counterclockwise on screen in [0,180), while canvas.rotate
        // turns clockwise, so the angle is negated. Above 90 it turns a further 180 so the text
        // never reads upside down: 135 gives 45 and 30 gives -30.
        if (angleInDegrees > 90f)
            newAngle = 180 - angleInDegrees;
        else
            newAngle = -angleInDegrees;

        mPaint.setStrokeWidth(text.width);
        canvas.drawPath(getTextRect(pt1, pt2), mPaint);
        canvas.save();
        canvas.rotate(newAngle, midPoint.X, midPoint.Y);
        // Centers the text by assuming about 19 px per character, using integer division, so four
        // characters shift it 38 px left. The +8 lowers the baseline toward the box center.
        canvas.drawText(text.text, midPoint.X - ((text.text.length() * 19) / 2), midPoint.Y + 8, paintTxt);
        canvas.restore();

        Log.d("pmlog","text had drawn");
    }

    /**
     * Returns a closed rectangle around the segment, reaching 35 px to each side along its unit
     * normal. Coincident points give zero length and NaN corners.
     */
    private static Path getTextRect(Point pt1, Point pt2) {
        Point transitionPoint = new Point();
        transitionPoint.X = pt2.X - pt1.X;
        transitionPoint.Y = pt2.Y - pt1.Y;
        Point normalVector = new Point();
        // Turning (dx, dy) by 90 degrees gives (dy, -dx), which is perpendicular to the segment.
        normalVector.X = transitionPoint.Y;
        normalVector.Y = -transitionPoint.X;

        Point unitVector = new Point();
        float length = (float)Math.sqrt(normalVector.X*normalVector.X + normalVector.Y*normalVector.Y);
        unitVector.X = normalVector.X / length;
        unitVector.Y = normalVector.Y / length;

        int textHeight = 70;

        Point p1 = new Point();
        Point p2 = new Point();
        Point p3 = new Point();
        Point p4 = new Point();
        p1.X = pt1.X + (unitVector.X * textHeight / 2f);
        p1.Y = pt1.Y + (unitVector.Y * textHeight / 2f);
        p2.X = pt1.X - (unitVector.X * textHeight / 2f);
        p2.Y = pt1.Y - (unitVector.Y * textHeight / 2f);
        p3.X = pt2.X + (unitVector.X * textHeight / 2f);
        p3.Y = pt2.Y + (unitVector.Y * textHeight / 2f);
        p4.X = pt2.X - (unitVector.X * textHeight / 2f);
        p4.Y = pt2.Y - (unitVector.Y * textHeight / 2f);

        Path path = new Path();
        // Visiting p1, p2, p4, p3 traces the perimeter; the order p1, p2, p3, p4 would cross into
        // a bowtie.
        path.moveTo(p1.X, p1.Y);
        path.lineTo(p2.X, p2.Y);
        path.lineTo(p4.X, p4.Y);
        path.lineTo(p3.X, p3.Y);
        path.close();
        return path;
    }

    /**
     * Uses mPaint exactly as the previous call left it. The matrix must be non-null.
     */
    static void drawLine(Canvas canvas, Point pt1, Point pt2, Matrix matrix) {
        float[] points = new float[]{pt1.X, pt1.Y, pt2.X, pt2.Y};
        matrix.mapPoints(points);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        canvas.drawPath(path, mPaint);
    }

    /**
     * Draws the segment in the line's own color and width, then its label starting at the
     * midpoint, rotated as in drawText. The text must not be null.
     */
    static void drawLine(Canvas canvas, Line line, Matrix matrix) {
        float[] points = new float[]{line.p1.X, line.p1.Y, line.p2.X, line.p2.Y};
        matrix.mapPoints(points);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        mPaint.setColor(line.color);
        mPaint.setStrokeWidth(line.width);
        canvas.drawPath(path, mPaint);
        // Only the width is restored; mPaint keeps line.color for whatever draws next.
        mPaint.setStrokeWidth(default_stroke_width);


        if (!line.text.equals("") && line.showText){
            Log.d("pmlog", "text: " + line.text);
            Point pt1 = new Point(points[0], points[1]);
            Point pt2 = new Point(points[2], points[3]);
            Point midPoint = Geometry.midPoint(pt1, pt2);

            float angleInDegrees = (float)Geometry.slopeAngleOfLine(pt1, pt2);
            Log.d("pmlog", angleInDegrees + " :slope");
            float newAngle;

            if (angleInDegrees > 90f)
                newAngle = 180 - angleInDegrees;
            else
                newAngle = -angleInDegrees;

            paintTxt.setColor(line.color);
            canvas.save();
            canvas.rotate(newAngle, midPoint.X, midPoint.Y);
            canvas.drawText(line.text, midPoint.X, midPoint.Y, paintTxt);
            canvas.restore();
        }
    }

    static void drawLineNoMatrix(Canvas canvas, Point pt1, Point pt2) {
        mPaint.setColor(selectedColor);
        canvas.drawLine(pt1.X, pt1.Y, pt2.X, pt2.Y, mPaint);
    }

    /**
     * Unlike drawLineArrows, this has no null check, so both arrow arrays must already hold six
     * values.
     */
    static void drawLineArrowsNoMatrix(Line line, Canvas canvas){
        mPaint.setColor(selectedColor);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(line.arrow1Points[0], line.arrow1Points[1]);
        path.lineTo(line.arrow1Points[2], line.arrow1Points[3]);
        path.lineTo(line.arrow1Points[4], line.arrow1Points[5]);

        path.moveTo(line.arrow2Points[0], line.arrow2Points[1]);
        path.lineTo(line.arrow2Points[2], line.arrow2Points[3]);
        path.lineTo(line.arrow2Points[4], line.arrow2Points[5]);

        canvas.drawPath(path, mPaint);
    }

    /**
     * Skips lines whose arrowheads were never computed, and draws with mPaint's current color and
     * width.
     */
    static void drawLineArrows(Line line, Canvas canvas, Matrix matrix){
        if (line.arrow1Points == null || line.arrow2Points == null)
            return;

        Path path = new Path();

        path.setFillType(Path.FillType.EVEN_ODD);
        // The copies let the matrix map screen positions without overwriting the coordinates
        // stored in the Line. Each array holds three points: arm end, tip, arm end.
        float[] tmpArray1 = new float[6];
        System.arraycopy(line.arrow1Points, 0, tmpArray1, 0, 6);
        float[] tmpArray2 = new float[6];
        System.arraycopy(line.arrow2Points, 0, tmpArray2, 0, 6);

        matrix.mapPoints(tmpArray1);
        path.moveTo(tmpArray1[0], tmpArray1[1]);
        path.lineTo(tmpArray1[2], tmpArray1[3]);
        path.lineTo(tmpArray1[4], tmpArray1[5]);

        matrix.mapPoints(tmpArray2);
        path.moveTo(tmpArray2[0], tmpArray2[1]);
        path.lineTo(tmpArray2[2], tmpArray2[3]);
        path.lineTo(tmpArray2[4], tmpArray2[5]);

        canvas.drawPath(path, mPaint);
    }

    /**
     * Draws only the two arms, as one open polyline p1, p2, p3. The arc and label fields of Angle
     * are not drawn here.
     */
    static void drawAngle(Canvas canvas, Angle angle, Matrix matrix) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        float[] points = new float[]{angle.p1.X, angle.p1.Y, angle.p2.X, angle.p2.Y,
                angle.p3.X, angle.p3.Y};
        Drawer.getConvertedArrayWMatrix(points, matrix);

        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        path.lineTo(points[4], points[5]);

        mPaint.setColor(angle.color);
        mPaint.setStrokeWidth(angle.width);
        canvas.drawPath(path, mPaint);
        mPaint.setStrokeWidth(default_stroke_width);
    }

    /**
     * Fills the polygon with a translucent version of its color, strokes the outline at full
     * color, and places the label at the average of the mapped corners. At least one corner is
     * required, since the path starts at index 0.
     */
    static void drawPolygon(Canvas canvas, Polygon polygon, Matrix matrix) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        //strokes
        mPaint.setColor(polygon.color);
        mPaint.setStrokeWidth(polygon.width);

        List<Float> transformedPoints = new ArrayList<Float>();
        for (Point point : polygon.corners) {
            transformedPoints.add(point.X);
            transformedPoints.add(point.Y);
        }

        float[] floatTransformedPoints = new float[transformedPoints.size()];
        for (int i = 0; i < transformedPoints.size(); i++)
            floatTransformedPoints[i] = transformedPoints.get(i);
        Drawer.getConvertedArrayWMatrix(floatTransformedPoints, matrix);

        path.moveTo(floatTransformedPoints[0], floatTransformedPoints[1]);
        for (int i = 2; i < transformedPoints.size(); i += 2)
            path.lineTo(floatTransformedPoints[i], floatTransformedPoints[i + 1]);
        path.close();
        mPaint.setStyle(Paint.Style.FILL);

        // Keeps the RGB bits and sets alpha to 0x55. For example, 0xFFFF0000 becomes "#55FF0000",
        // which is red at about a third opacity.
        String hexColor = "#55" + String.format("%06X", (0xFFFFFF & polygon.color));
        mPaint.setColor(Color.parseColor(hexColor));
        canvas.drawPath(path, mPaint);
        // Style goes back to STROKE so later calls that never set it still draw outlines.
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setColor(polygon.color);
        canvas.drawPath(path, mPaint);
        mPaint.setStrokeWidth(default_stroke_width);

        if (!polygon.text.equals("") && polygon.showText){
            float xSum = 0;
            float ySum = 0;
            int count = 0;
            // This is a plain vertex average, not the area centroid.
            for (int i = 0; i < floatTransformedPoints.length; i += 2){
                count++;
                xSum += floatTransformedPoints[i];
                ySum += floatTransformedPoints[i + 1];
            }
            paintTxt.setColor(polygon.color);
            canvas.drawText(polygon.text, (xSum/count) - ((polygon.text.length() * 19) / 2), ySum/count, paintTxt);
        }
    }

    /**
     * Only the center is mapped; the radius stays r screen pixels whatever the matrix scale.
     */
    static void drawCircle(Canvas canvas, float centerX, float centerY, int r, Matrix matrix){
        float[] points = new float[]{centerX, centerY};
        matrix.mapPoints(points);
        canvas.drawCircle(points[0], points[1], r, paintCircle);
    }

    static float[] getConvertedArrayWMatrix(float x, float y, Matrix matrix) {
        float[] points = new float[]{x, y};
        matrix.mapPoints(points);
        return points;
    }

    private static void getConvertedArrayWMatrix(float[] array, Matrix matrix) {
        matrix.mapPoints(array);}

    /**
     * Turns screen coordinates back into model coordinates in place. When the matrix cannot be
     * inverted, the array is left as it was.
     */
    static void getConvertedArrayWInverseMatrix(float[] array, Matrix matrix) {
        Matrix inverse = new Matrix();
        if (matrix.invert(inverse))
            inverse.mapPoints(array);
    }
}
