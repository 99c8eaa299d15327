/*
 * Static plane-geometry helpers on Point: midpoint, distance, slope, line direction, the angle at
 * a vertex, hit tests for segments and circles, and a search for the sharpest bend in a point
 * sequence.
 */
package com.weltenia.photometer;

import java.util.List;

class Geometry {
    static Point midPoint(Point p1, Point p2) {
        return new Point((p1.X + p2.X) / 2f, (p1.Y + p2.Y) / 2f);
    }

        static double distanceTwoPoint(Point p1, Point p2) {
        return Math.sqrt((p1.X - p2.X) * (p1.X - p2.X) + (p1.Y - p2.Y) * (p1.Y - p2.Y));
    }

        /**
         * Returns whichever of dy/dx and dx/dy is smaller in size, so distinct points stay within
         * [-1,1]. For example, (0,0) to (2,4) gives 0.5, and a vertical segment gives 0.
         */
        static double slope(Point p1, Point p2) {
        double slope1 = (double) (p2.Y - p1.Y) / (double) (p2.X - p1.X);
        double slope2 = (double) (p2.X - p1.X) / (double) (p2.Y - p1.Y);
        if (Math.abs(slope1) < Math.abs(slope2))
            return slope1;
        else
            return slope2;
    }

    /**
     * The result lies in [0,180), measured counterclockwise on screen because Y grows down. For
     * example, (0,0) to (10,-10) gives 45, and vertical segments give 90.
     */
    static double slopeAngleOfLine(Point a, Point b) {
        double deltaY = b.Y - a.Y;
        double deltaX = b.X - a.X;
        double angleInRadian = Math.atan(deltaY / deltaX);
        double angleInDegrees = -Math.toDegrees(angleInRadian);
        if (angleInDegrees < 0)
            angleInDegrees += 180;
        return angleInDegrees;
    }

    /**
     * Below 12 indices it returns the middle index. Otherwise it compares the slopes of four
     * quarter chords and recurses into the half around the largest change between neighbours,
     * preferring the middle half on ties. For example, start 0 and end 40 split at 10, 20 and 30.
     */
    static int sliceQuad(int start, int end, List<Point> aPoints) {
        if (end - start < 12)
            return (start + (end - start) / 2);

        int q1 = start + (end - start) / 4;
        int q2 = start + (end - start) / 2;
        int q3 = start + 3 * (end - start) / 4;

        double d0 = slope(aPoints.get(start), aPoints.get(q1));
        double d1 = slope(aPoints.get(q1), aPoints.get(q2));
        double d2 = slope(aPoints.get(q2), aPoints.get(q3));
        double d3 = slope(aPoints.get(q3), aPoints.get(end));

        double diff1 = Math.abs(d1 - d0);
        double diff2 = Math.abs(d2 - d1);
        double diff3 = Math.abs(d3 - d2);

        if (diff2 >= diff1 && diff2 >= diff3)
            return sliceQuad(q1, q3, aPoints);
        else if (diff1 >= diff2 && diff1 >= diff3)
            return sliceQuad(start, q2, aPoints);
        else
            return sliceQuad(q2, end, aPoints);
    }

    /**
     * Returns the angle at vertex p1 between the rays to center and to p2, in [0,180]. A
     * zero-length ray gives NaN.
     */
    public static double calculateAngleWith3Points(Point center, Point p1, Point p2) {
        // Vector components relative to p1:
        final float centerDx = center.X - p1.X;
        final float centerDy = center.Y - p1.Y;
        final float p2Dx = p2.X - p1.X;
        final float p2Dy = p2.Y - p1.Y;

        // Calculate vector lengths:
        final double centerLength = Math.sqrt(centerDx * centerDx + centerDy * centerDy);
        final double p2Length = Math.sqrt(p2Dx * p2Dx + p2Dy * p2Dy);

        // Calculate angles:
        final double angleInRadian = Math.acos((centerDx * p2Dx + centerDy * p2Dy) / (centerLength * p2Length));
        return Math.toDegrees(angleInRadian);
    }

    /**
     * A hit needs the point within 50 px of the infinite line and each endpoint product at most
     * 300. A product is negative between the endpoints, so 300 allows a small overshoot: with X
     * from 0 to 100, x = 102 passes (204) but 103 fails (309).
     */
    static boolean isPointOverLine(Point p1, Point p2, int x, int y){
        boolean result = false;
        double A = p2.Y - p1.Y;
        double B = p1.X - p2.X;
        double C = p1.Y * p2.X - p1.X * p2.Y;
        double dist = Math.abs(A * x + B * y + C) / Math.sqrt(A * A + B * B);

        if (dist < 50){
            if ((double) (p1.X - x) * (p2.X - x) <= 300)
                if ((double) (p1.Y - y) * (p2.Y - y) <= 300)
                    result = true;
        }
        return result;
    }

    /**
     * 2500 is 50 squared, so a hit means within 50 px of the center.
     */
    static boolean isPointOverCircle(Point circlePoint, int x, int y){
        float dist = (circlePoint.X - x) * (circlePoint.X - x) + (circlePoint.Y - y) * (circlePoint.Y - y);
        return dist <= 2500;
    }
}
