/*
 * Shows a bitmap under a pan-and-zoom matrix and lets the user draw, select and edit texts, lines,
 * angles and polygons over it. onTouchEvent sends each gesture through downTouch, moveTouch and
 * upTouch. These collect screen-space samples in allPts and build a preview shape for onDraw, and
 * on release they map the finished shape through the inverse matrix into image space before
 * storing it in one of the all* lists. A short tap instead selects a stored shape into one of the
 * edit* fields and switches currentDrawing to Edit, so its vertices can be dragged and it can be
 * restyled, recoloured or deleted. The magnifier and the bottom buttons follow the same touch
 * cycle, and isChangedDrawing is raised whenever the drawing may have changed.
 */
package com.weltenia.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    /**
     * Screen-space touch samples of the gesture in progress, emptied at the end of upTouch; in
     * drawing modes downTouch adds the first sample, so index 0 is the stroke's start.
     */
    public List<Point> allPts = new ArrayList<Point>();
    /**
     * Finished shapes are kept in image coordinates, and onDraw maps them through matrix every
     * frame, so panning or zooming moves them with the picture.
     */
    public List<Line> allLines = new ArrayList<Line>();
    public List<Angle> allAngles = new ArrayList<Angle>();
    public List<Polygon> allPolygons = new ArrayList<Polygon>();
    public List<Text> allTexts = new ArrayList<>();
    Bitmap pBitmap;
    /**
     * A vertex of the selected shape, held by reference so that writing its X and Y moves the
     * shape itself; set on touch down in Edit mode and cleared on touch up.
     */
    Point draggingPoint;
    /**
     * Corner detection state for a polygon stroke: the reference edge direction, whether the first
     * 200 pixel stretch has been seen, and the allPts index from which the next corner search
     * starts. upTouch resets all three.
     */
    double prevDrawingPolyAngle = 0;
    boolean isDrawingPolygonGrown = false;
    int indexOfLastCorner = 0;
    private Paint paintText;
    private Context context;
    /**
     * for drawing
     */
    private Path mPath;
    /**
     * Translation that centres the bitmap, set by setMatrixForImage; elsewhere in this class it is
     * only logged.
     */
    int offsetX = 0, offsetY = 0;
    /**
     * determine the start image matrix
     */
    private Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix at the start of a drag or pinch; each move rebuilds matrix from it, so
     * the changes do not compound from one move event to the next.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Gesture states held in mode: NONE for point work such as drawing or vertex dragging, DRAG
     * for a one-finger pan, ZOOM for a pinch.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * start is the finger position when a pan began, mid is the pinch centre used as the zoom
     * pivot, and oldDist is the finger spacing when the second pointer went down.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    /**
     * Only ever set to true in this class.
     */
    boolean isChangedDrawing = false;
    /**
     * 1 means the magnifier is anchored to the parent's left edge, 2 to its right edge, matching
     * the constraints drawMagnify applies.
     */
    int roundViewPosition = 1;
    MagnifyView magnifyView;
    RoundedView roundedView;
    GradientDrawable colorShape;

    /**
     * Prepares the shared Drawer paint and a separate anti-aliased paint used for the degree
     * labels of angles.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        mPath = new Path();
        Drawer.initmPaint();
        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setColor(Drawer.selectedColor);
        paintText.setStrokeJoin(Paint.Join.ROUND);
        paintText.setStrokeWidth(5f);
        paintText.setTextSize(38f);
    }

    /**
     * True from touch down to touch up; moveTouch records samples and shows the magnifier only
     * while it is set.
     */
    boolean isDrawing = false;
    /**
     * The active tool. Drawing tools fall back to None after one shape is finished in upTouch, and
     * Edit is entered only through obtainTouchedShape.
     */
    DrawingMode currentDrawing = DrawingMode.None;
    Line currentDrawingLine;
    Text currentDrawingText;
    Polygon currentDrawingPolygon;
    Angle currentDrawingAngle;
    /**
     * obtainTouchedShape leaves at most one of these four set. onDraw and obtainTouchedCircle
     * check them in the order text, line, angle, polygon.
     */
    Line editLine;
    Angle editAngle;
    Text editText;
    Polygon editPolygon;

    /**
     * Moves the magnifier out from under the finger, then passes the bitmap, every stored and
     * in-progress shape and the matrix to magnifyView to render around (x, y).
     */
    void drawMagnify(int x, int y) {
        Log.d("pmlog", "draw Magnify ");
        int magnifierWidth = roundedView.getWidth();

        // Moves the magnifier to the opposite top corner when the finger enters its square. For
        // magnifierWidth = 300, a touch at (100,100) while it sits left moves it right.
        if (x < magnifierWidth && y < magnifierWidth && roundViewPosition == 1) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) roundedView.getLayoutParams();
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;


            roundedView.setLayoutParams(params);
            roundViewPosition = 2;
        } else if (x > (this.getWidth() - magnifierWidth) && y < magnifierWidth && roundViewPosition == 2) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) roundedView.getLayoutParams();
            params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;

            roundedView.setLayoutParams(params);
            roundViewPosition = 1;
        }

        Point position = new Point(x, y);
        magnifyView.drawBitmap(pBitmap, x, y, allLines, allAngles, allPolygons, allTexts, currentDrawingText, currentDrawingLine, currentDrawingAngle, currentDrawingPolygon, position, matrix);
        roundedView.invalidate(); //very IMP
    }

    public void setpBitmap(Bitmap pBitmap) {
        this.pBitmap = pBitmap;
        setMatrixForImage();
    }

    /**
     * Compares the aspect ratios of image and view and centres the image without scaling. An image
     * wider in proportion than the view is centred vertically, otherwise horizontally.
     * postTranslate adds to whatever matrix already holds instead of replacing it.
     */
    void setMatrixForImage() {
        int dw = getWidth();
        int dh = getHeight();
        int iw = pBitmap.getWidth();
        int ih = pBitmap.getHeight();
        float wr = (float) iw / ih;
        float dr = (float) dw / dh;
        if (wr > dr) {//place picture in middle of canvas considering drawing canvas as measured by screen
            // Integer arithmetic. For a 1080x1920 view and a 1080x800 image, wr 1.35 exceeds dr
            // 0.5625, so shift is (1920-800)/2 = 560 and offsetY is 560. Math.abs turns a negative
            // shift, from an image taller than the view, into a positive one.
            float shift = (dh - ih) / 2;
            this.offsetX = 0;
            this.offsetY = (int) Math.abs(shift);
            this.matrix.postTranslate(offsetX, offsetY);
        } else {
            // For a 600x1600 image in the same view, wr 0.375 is below dr 0.5625, so offsetX is
            // (1080-600)/2 = 240.
            this.offsetX = Math.abs((dw - iw) / 2);
            this.offsetY = 0;
            this.matrix.postTranslate(offsetX, offsetY);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws in layers: the bitmap first, then the preview of the gesture in progress in raw
        // screen coordinates, then every stored shape mapped through matrix, and last the polygon
        // being drawn.
        super.onDraw(canvas);

        if (pBitmap != null) {
            canvas.drawBitmap(pBitmap, matrix, null);
        }

        //draw current shapes here, here matrix in canvas has not been reset!
        if (currentDrawing == DrawingMode.Text) {
            // A preview appears only after more than five samples. upTouch treats a stroke of
            // fewer than five samples as a tap, so taps never show a text preview.
            if (allPts.size() > 5) {
                Drawer.drawText(canvas, currentDrawingText, null);
                isChangedDrawing = true;
                Log.d("pmlog", "currentDrawingText");
            }
        } else if (currentDrawing == DrawingMode.Line) {
            // The line preview runs from the down point to the latest sample.
            if (allPts.size() > 1) {
                Drawer.drawLineNoMatrix(canvas, allPts.get(0), allPts.get(allPts.size() - 1));
                Drawer.drawLineArrowsNoMatrix(currentDrawingLine, canvas);
                isChangedDrawing = true;
            }
        } else if (currentDrawing == DrawingMode.Angle) {
            int size = allPts.size();
            // The raw stroke is drawn as a polyline; the loop stops at index size-2, so the newest
            // sample is not yet joined.
            if (size > 3) {
                for (int i = 0; i < (size - 2); i++) {
                    Drawer.drawLineNoMatrix(canvas, allPts.get(i), allPts.get(i + 1));
                    isChangedDrawing = true;
                }
            }

            // After more than 12 samples, the index Geometry.sliceQuad returns over the whole
            // stroke is taken as the vertex. Two legs are drawn, and currentDrawingAngle is kept
            // for the magnifier.
            if (size > 12) {
                int indexCorner = Geometry.sliceQuad(0, allPts.size() - 1, allPts);
                Drawer.drawLineNoMatrix(canvas, allPts.get(0), allPts.get(indexCorner));
                Drawer.drawLineNoMatrix(canvas, allPts.get(indexCorner), allPts.get(allPts.size() - 1));

                currentDrawingAngle = new Angle(allPts.get(0), allPts.get(indexCorner), allPts.get(allPts.size() - 1));
                isChangedDrawing = true;
            }
        } else if (currentDrawing == DrawingMode.Polygon) {
            // Corners are found here rather than in moveTouch, so detection runs once per redraw,
            // and each move event triggers one redraw through invalidate.
            if (isDrawing) {
                int size = allPts.size();
                if (size > 3) {
                    for (int i = 0; i < (size - 2); i++) {
                        Drawer.drawLineNoMatrix(canvas, allPts.get(i), allPts.get(i + 1));
                    }
                    isChangedDrawing = true;
                }
                Point currentVertex = currentDrawingPolygon.corners.get(currentDrawingPolygon.corners.size() - 1);
                Point latestPoint = allPts.get(allPts.size() - 1); //drawn pt not added yet

                // Nothing happens until the stroke is more than 200 pixels from the last corner.
                // The first time, the direction from the first corner is stored as the reference.
                // Later, a change of more than 10 from that reference starts a corner search.
                // Example: reference 0 and current slope 15 give a difference of 15, so sliceQuad
                // proposes a sample between indexOfLastCorner and the latest one.
                if (Geometry.distanceTwoPoint(currentVertex, latestPoint) > 200) {
                    if (!isDrawingPolygonGrown) {
                        prevDrawingPolyAngle = Geometry.slopeAngleOfLine(currentDrawingPolygon.corners.get(0), latestPoint);
                        isDrawingPolygonGrown = true;
                        isChangedDrawing = true;
                    } else if ((Math.abs(Geometry.slopeAngleOfLine(currentVertex, latestPoint) - prevDrawingPolyAngle)) > 10) {
                        int indexQuad = Geometry.sliceQuad(indexOfLastCorner, allPts.size() - 1, allPts);
                        //check for vertex distance

                        if (Geometry.distanceTwoPoint(currentDrawingPolygon.corners.get(currentDrawingPolygon.corners.size() - 1), allPts.get(indexQuad)) > 200) {
                            indexOfLastCorner = indexQuad;
                            currentDrawingPolygon.corners.add(allPts.get(indexQuad));
                            prevDrawingPolyAngle = Geometry.slopeAngleOfLine(currentDrawingPolygon.corners.get(currentDrawingPolygon.corners.size() - 1),
                                    allPts.get(allPts.size() - 1));
                        }

                        isChangedDrawing = true;
                    }
                }
            }
        } else if (currentDrawing == DrawingMode.Edit) {
            if (editText != null) { //edit text
                // CIRCLE_R handle circles at each editable vertex. They are mapped through the
                // matrix because the vertices are in image space.
                Drawer.drawCircle(canvas, editText.p1.X, editText.p1.Y, Const.CIRCLE_R, matrix);
                Drawer.drawCircle(canvas, editText.p2.X, editText.p2.Y, Const.CIRCLE_R, matrix);
                isChangedDrawing = true;
            } else if (editLine != null) {
                Drawer.drawCircle(canvas, editLine.p1.X, editLine.p1.Y, Const.CIRCLE_R, matrix);
                Drawer.drawCircle(canvas, editLine.p2.X, editLine.p2.Y, Const.CIRCLE_R, matrix);

                // Arrow positions and the arc are recomputed every frame because a vertex of the
                // selected shape may be moving under the finger.
                editLine.setArrowsPoints(matrix);
                isChangedDrawing = true;
            } else if (editAngle != null) {
                Drawer.drawCircle(canvas, editAngle.p1.X, editAngle.p1.Y, Const.CIRCLE_R, matrix);
                Drawer.drawCircle(canvas, editAngle.p2.X, editAngle.p2.Y, Const.CIRCLE_R, matrix);
                Drawer.drawCircle(canvas, editAngle.p3.X, editAngle.p3.Y, Const.CIRCLE_R, matrix);

                editAngle.setStartSweepAngle();
                isChangedDrawing = true;
            } else if (editPolygon != null) {
                for (Point pt : editPolygon.corners) {
                    Drawer.drawCircle(canvas, pt.X, pt.Y, Const.CIRCLE_R, matrix);
                }
                isChangedDrawing = true;
            }
        }
        // All text
        for (Text text : allTexts) {
            Log.d("pmlog", "draw text");
            Drawer.drawText(canvas, text, matrix);
        }

        // All Lines
        for (Line line : allLines) {
            // Drawer.mPaint is shared by every shape, so its colour is set again before each shape
            // is drawn.
            Drawer.mPaint.setColor(line.color);
            Drawer.drawLine(canvas, line, matrix);
            Drawer.drawLineArrows(line, canvas, matrix);
        }

        // All Angles
        for (Angle angle : allAngles) {
            Drawer.mPaint.setColor(angle.color);
            paintText.setColor(angle.color);
            Drawer.drawAngle(canvas, angle, matrix);

            // The arc is drawn around the vertex: a zero-size rectangle at the vertex is mapped to
            // screen space and then grown by 50 on each side, so its radius stays 50 screen pixels
            // at any zoom.
            RectF rectCurr = new RectF(angle.p2.X, angle.p2.Y, angle.p2.X, angle.p2.Y);
            matrix.mapRect(rectCurr);
            rectCurr.left -= 50;
            rectCurr.right += 50;
            rectCurr.top -= 50;
            rectCurr.bottom += 50;
            canvas.drawArc(rectCurr, angle.startAngle, angle.sweepAngle, false, Drawer.mPaint);

            // The degrees label is drawn only when shown, as Drawer does for line and area labels.
            if (!angle.showText) {
                continue;
            }
            // Label position is converted from image space to screen space, because the canvas
            // here carries no matrix.
            float[] tpointf = getConvertedArrayWMatrix(angle.textPoint.X, angle.textPoint.Y);
            canvas.save();
            float midA = angle.midAngle;
            if (angle.midAngle > 90 && angle.midAngle < 270) {
                midA = angle.midAngle - 180;//correcting to ensure text direction is never down side up //complement angle
            }
            // Example: a midAngle of 120 becomes -60, so the label is turned the other way and
            // still reads left to right.
            canvas.rotate(midA, tpointf[0], tpointf[1]);
            // The label shows the whole-degree magnitude of the sweep: a sweep of -45.7 truncates
            // to -45 and prints as 45°.
            canvas.drawText(Math.abs((int) angle.sweepAngle) + "°", tpointf[0], tpointf[1], paintText);
            canvas.restore();
        }

        // All Polygons
        for (Polygon poly : allPolygons) {
            Drawer.mPaint.setColor(poly.color);
            Drawer.drawPolygon(canvas, poly, matrix);
        }

        //for current polygon new
        if (currentDrawingPolygon != null) {
            int size = currentDrawingPolygon.corners.size();
            for (int i = 0; i < (size - 1); i++) {
                Drawer.drawLineNoMatrix(canvas, currentDrawingPolygon.corners.get(i), currentDrawingPolygon.corners.get(i + 1));
            }
            Drawer.drawLineNoMatrix(canvas, currentDrawingPolygon.corners.get(size - 1), allPts.get(allPts.size() - 1));
        }
    }

    /**
     * do calculations to set matrix for moves and zooms, not here in draw
     */
    void setMoveDrag(float x, float y) {
        matrix.set(savedMatrix);
        float dx = x - start.x;
        float dy = y - start.y;
        matrix.postTranslate(dx, dy);
    }

    /**
     * scale is the current finger spacing over the spacing at pointer down, applied around mid to
     * the snapshot. Zooming out is allowed only while the current x scale is above 0.5, and
     * zooming in only while it is below 5; otherwise the matrix keeps its last value. Example:
     * oldDist 200 and newDist 300 give 1.5. Spacings of 10 pixels or less are ignored.
     */
    void setMoveZoom(MotionEvent event) {
        float newDist = spacing(event);
        if (newDist > 10f) {
            float[] values = new float[9];
            matrix.getValues(values);
            float scaleCurr = values[Matrix.MSCALE_X];
            float scale = newDist / oldDist;
            if (scaleCurr > 0.5f && scale < 1.0f) {
                matrix.set(savedMatrix);
                matrix.postScale(scale, scale, mid.x, mid.y);
            } else if (scaleCurr < 5.0f && scale > 1.0f) {
                matrix.set(savedMatrix);
                matrix.postScale(scale, scale, mid.x, mid.y);
            }
        }
    }

    /**
     * Touch handlers
     */
    private void downTouchPointer(float x, float y, MotionEvent event) {
        if (currentDrawing == DrawingMode.None || currentDrawing == DrawingMode.Edit) {
            oldDist = spacing(event);
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
        }
    }

    private void downTouch(float x, float y) {
        isDrawing = true;

        //make new
        if (currentDrawing == DrawingMode.None) {
            // With no tool selected, the touch starts a pan from the current matrix.
            savedMatrix.set(matrix);
            start.set(x, y);
            mode = DRAG;
            return; //don't add touched point to all points list
        } else {
            allPts.add(new Point(x, y));

            if (currentDrawing == DrawingMode.Line) {
                // With one sample, p1 and p2 are the same Point object; moveTouch gives p2 a new
                // Point, so the ends separate without touching p1.
                currentDrawingLine = new Line(allPts.get(0), allPts.get(allPts.size() - 1));
            } else if (currentDrawing == DrawingMode.Polygon) {
                // The polygon gets its own copy of the down point as its first corner, separate
                // from the sample in allPts.
                currentDrawingPolygon = new Polygon();
                currentDrawingPolygon.corners.add(new Point(x, y));
            } else if (currentDrawing == DrawingMode.Text) {
                currentDrawingText = new Text(allPts.get(0), allPts.get(allPts.size() - 1));
            } else if (currentDrawing == DrawingMode.Edit) {
                // A touch on a vertex handle of the selected shape starts a vertex drag. Anywhere
                // else, the touch pans the view while the selection stays.
                draggingPoint = obtainTouchedCircle((int) x, (int) y);
                if (draggingPoint != null) {
                    Log.d("pmlog", "draggingPoint is NOT null");

                    //set the point within key points before anything else
                    float[] pp = getConvertedArrayWInverseMatrix(x, y);
                    draggingPoint.X = pp[0];
                    draggingPoint.Y = pp[1];
                    mode = NONE;
                } else { //not dragging
                    Log.d("pmlog", "draggingPoint is null");

                    savedMatrix.set(matrix);
                    start.set(x, y);
                    mode = DRAG;
                }
            }
        }

        //show magnify view, only for point drawings or current vertex switch or key point drag, not for matrix move or zoom
        if (mode == NONE) {
            roundedView.setVisibility(View.VISIBLE);
            drawMagnify((int) x, (int) y);
        }
    }

    private void moveTouch(float x, float y, MotionEvent event) {
        if (currentDrawing == DrawingMode.None) {
            if (mode == DRAG) {
                setMoveDrag(x, y);
            } else if (mode == ZOOM) {
                setMoveZoom(event);
            }
            return; //don't need to do anything else
        }

        // Unlike the None branch, Edit does not return here, so edit gestures also record samples
        // and move a dragged vertex below.
        if (currentDrawing == DrawingMode.Edit) {
            if (mode == DRAG) {
                setMoveDrag(x, y);
            } else if (mode == ZOOM) {
                setMoveZoom(event);
            }
        }

        if (isDrawing) {
            roundedView.setVisibility(View.VISIBLE);
            drawMagnify((int) x, (int) y);
            // Samples within 10 pixels of the previous one are dropped. Example: after (100,100),
            // a move to (106,107) is about 9.2 pixels away and is ignored.
            if (allPts.size() > 0) {
                Point p1 = new Point(x, y);
                double distnc = Geometry.distanceTwoPoint(allPts.get(allPts.size() - 1), p1); //there should not be repetition, minor jitters
                if (distnc > 10) {
                    allPts.add(p1);
                }
            }
        }

        // The end of the line or text preview follows the finger. The line arrows are refreshed
        // for the new end.
        if (currentDrawing == DrawingMode.Line) {
            currentDrawingLine.p2 = new Point(x, y);
            currentDrawingLine.setArrowsPoints(matrix);
        } else if (currentDrawing == DrawingMode.Text) {
            currentDrawingText.p2 = new Point(x, y);
        }

        if (currentDrawing == DrawingMode.Edit) {
            if (draggingPoint != null) {
                // The finger position is converted to image space, because the vertex belongs to a
                // stored shape.
                float[] pp = getConvertedArrayWInverseMatrix(x, y);
                draggingPoint.X = pp[0];
                draggingPoint.Y = pp[1];
            }
        }
    }

    private void upTouch(float x, float y) {
        roundedView.setVisibility(View.INVISIBLE);
        isDrawing = false;
        // The release point is always added, so allPts holds at least one sample for the get(0)
        // calls below. In None mode moveTouch records nothing, so a pan of any length ends with a
        // single sample.
        allPts.add(new Point(x, y));

        //draggingPoint
        if (draggingPoint != null) {
            float[] pp = getConvertedArrayWInverseMatrix(x, y);
            draggingPoint.X = pp[0];
            draggingPoint.Y = pp[1];
            draggingPoint = null;
        }

        Log.d("pmlog", "mode " + mode);

        //a short touch selects a shape for editing
        if (allPts.size() < 5) {
            obtainTouchedShape((int) x, (int) y);
        }

        //Final steps for respective shapes
        if (currentDrawing == DrawingMode.Text) {
            Text t1 = new Text(allPts.get(0), allPts.get(allPts.size() - 1));
            if (Geometry.distanceTwoPoint(t1.p1, t1.p2) > 80) {//only when satisfies good length
                float[] pts = new float[]{t1.p1.X, t1.p1.Y, t1.p2.X, t1.p2.Y};
                getConvertedArrayWInverseMatrix(pts);
                t1 = new Text(new Point(pts[0], pts[1]), new Point(pts[2], pts[3]));

                allTexts.add(t1);
                Log.d("pmlog", "text added");
                isChangedDrawing = true;
            }
            currentDrawingText = null;
            currentDrawing = DrawingMode.None; //immediately stop
        }

        if (currentDrawing == DrawingMode.Line) {
            Line l1 = new Line(allPts.get(0), allPts.get(allPts.size() - 1));
            if (Geometry.distanceTwoPoint(l1.p1, l1.p2) > 80) {//only when satisfies good length
                float[] pts = new float[]{l1.p1.X, l1.p1.Y, l1.p2.X, l1.p2.Y};
                getConvertedArrayWInverseMatrix(pts);
                l1 = new Line(new Point(pts[0], pts[1]), new Point(pts[2], pts[3]));
                // Arrows are computed after the ends are stored in image space, using the current
                // matrix.
                l1.setArrowsPoints(matrix);

                allLines.add(l1);
                isChangedDrawing = true;
            }
            currentDrawingLine = null;
            currentDrawing = DrawingMode.None; //immediately stop
        }

        // The whole stroke is passed to sliceQuad to find the vertex. Both legs must exceed 100
        // screen pixels, otherwise no angle is stored.
        if (currentDrawing == DrawingMode.Angle) {
            int indexCorner = Geometry.sliceQuad(0, allPts.size() - 1, allPts);

            Angle a1 = new Angle(allPts.get(0), allPts.get(indexCorner), allPts.get(allPts.size() - 1));
            double distnc1 = Geometry.distanceTwoPoint(a1.p1, a1.p2);//distnc of this line
            double distnc2 = Geometry.distanceTwoPoint(a1.p2, a1.p3);//distnc of this line
            if (distnc1 > 100 && distnc2 > 100) {
                float[] pts = new float[]{a1.p1.X, a1.p1.Y, a1.p2.X, a1.p2.Y, a1.p3.X, a1.p3.Y};
                getConvertedArrayWInverseMatrix(pts);
                a1 = new Angle(new Point(pts[0], pts[1]), new Point(pts[2], pts[3]), new Point(pts[4], pts[5]));
                allAngles.add(a1);
                // Refreshes, from the image-space vertices, the startAngle, sweepAngle, midAngle
                // and textPoint values that onDraw reads.
                a1.setStartSweepAngle();
                isChangedDrawing = true;
            }
            currentDrawingAngle = null;
            currentDrawing = DrawingMode.None; //immediately stop
        }

        // A polygon needs at least three corners. Corners are flattened into x,y pairs so a single
        // inverse mapping converts them all; four corners give eight floats, and that count is
        // what the Polygon constructor receives.
        if (currentDrawing == DrawingMode.Polygon) {
            if (currentDrawingPolygon.corners.size() > 2) {
                List<Float> pts = new ArrayList<>();
                for (Point pt : currentDrawingPolygon.corners) {
                    pts.add(pt.X);
                    pts.add(pt.Y);
                }
                float[] plist = new float[pts.size()];
                for (int i = 0; i < pts.size(); i++) {
                    plist[i] = pts.get(i);
                }

                getConvertedArrayWInverseMatrix(plist);
                Polygon poly = new Polygon(plist, pts.size());
                allPolygons.add(poly);
                isChangedDrawing = true;
            }
            // Resets corner detection so the next polygon starts fresh.
            currentDrawingPolygon = null;
            prevDrawingPolyAngle = 0;
            isDrawingPolygonGrown = false;
            indexOfLastCorner = 0;

            currentDrawing = DrawingMode.None;
        }

        Log.d("pmlog", "currentDrawing " + currentDrawing);
        // After a vertex drag, the arrows and arc are refreshed from the moved vertices. The
        // bottom buttons are enabled only while a shape is selected.
        if (currentDrawing == DrawingMode.Edit) {
            if (editLine != null) {
                editLine.setArrowsPoints(matrix);

                isChangedDrawing = true;
            }

            if (editAngle != null) {
                editAngle.setStartSweepAngle();

                isChangedDrawing = true;
            }

            enableBottomButtons();
        } else {
            disableBottomButtons();
        }

        // Samples belong to one gesture only.
        allPts.clear();
    }

    /**
     * x and y are taken from the first pointer. Masking with ACTION_MASK removes the pointer index
     * bits, so second-finger down and up events match their cases. Returning true keeps the rest
     * of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downTouch(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                downTouchPointer(x, y, event);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                moveTouch(x, y, event);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                upTouch(x, y);
                invalidate();
                break;

            // Lifting one finger of a pinch ends the zoom only in None or Edit mode, and no redraw
            // is requested.
            case MotionEvent.ACTION_POINTER_UP:
                //if only allow when no drawing mode
                if (currentDrawing == DrawingMode.None || currentDrawing == DrawingMode.Edit) {
                    mode = NONE;
                }
                break;
        }
        return true;
    }

    /**
     * Requires two pointers in the event. Euclidean distance between them: offsets of 3 and 4 give
     * 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The touch is compared in image space against only the selected shape's vertices, and the
     * first hit in vertex order wins. The stored Point itself is returned, so the caller's writes
     * reshape the shape.
     */
    Point obtainTouchedCircle(int x, int y) {
        float[] pp = getConvertedArrayWInverseMatrix(x, y);
        x = (int) pp[0];
        y = (int) pp[1];

        if (editText != null) {
            Point p1 = editText.p1;
            Point p2 = editText.p2;
            if (Geometry.isPointOverCircle(p1, x, y)) {
                return p1;
            }
            if (Geometry.isPointOverCircle(p2, x, y)) {
                return p2;
            }
        } else if (editLine != null) {
            Point p1 = editLine.p1;
            Point p2 = editLine.p2;
            if (Geometry.isPointOverCircle(p1, x, y)) {
                return p1;
            }
            if (Geometry.isPointOverCircle(p2, x, y)) {
                return p2;
            }
        } else if (editAngle != null) {
            if (Geometry.isPointOverCircle(editAngle.p1, x, y)) {
                return editAngle.p1;
            }
            if (Geometry.isPointOverCircle(editAngle.p2, x, y)) {
                return editAngle.p2;
            }
            if (Geometry.isPointOverCircle(editAngle.p3, x, y)) {
                return editAngle.p3;
            }
        } else if (editPolygon != null) {
            for (Point pt : editPolygon.corners) {
                if (Geometry.isPointOverCircle(pt, x, y)) {
                    return pt;
                }
            }
        }

        return null;
    }

    /**
     * Hit tests in image space in the order texts, lines, angles, polygons. Within a list, the
     * earliest added shape wins. Each kind's edit field is cleared before the next kind is tried,
     * so a miss everywhere leaves mode None and nothing selected.
     */
    void obtainTouchedShape(int x, int y) {
        currentDrawing = DrawingMode.None;
        // A tap ends an area being drawn, so onDraw stops previewing it whatever the tap selects.
        currentDrawingPolygon = null;

        float[] pp = getConvertedArrayWInverseMatrix(x, y);
        x = (int) pp[0];
        y = (int) pp[1];

        //texts
        Text text1;
        if ((text1 = getTouchedText(x, y)) != null) {
            editText = text1;

            //nulls
            editLine = null;
            editPolygon = null;
            editAngle = null;
            currentDrawing = DrawingMode.Edit;

            colorShape.setColor(editText.color);
            return;
        }

        editText = null;
        Line line;
        if ((line = getTouchedLine(x, y)) != null) {
            editLine = line;

            //nulls
            editText = null;
            editPolygon = null;
            editAngle = null;
            currentDrawing = DrawingMode.Edit;

            colorShape.setColor(editLine.color);
            return;
        }

        editLine = null;
        Angle angle;
        if ((angle = getTouchedAngle(x, y)) != null) {
            editAngle = angle;

            //nulls
            editText = null;
            editLine = null;
            editPolygon = null;
            currentDrawing = DrawingMode.Edit;

            colorShape.setColor(editAngle.color);
            return;
        }

        editAngle = null;
        Polygon poly;
        if ((poly = getTouchedPolygon(x, y)) != null) {
            editPolygon = poly;

            //nulls
            editText = null;
            editLine = null;
            editAngle = null;

            currentDrawing = DrawingMode.Edit;
            currentDrawingPolygon = null; //very important

            colorShape.setColor(editPolygon.color);
            return;
        }

        editPolygon = null;
    }

    private Text getTouchedText(int x, int y) {
        for (Text text : allTexts) {
            if (Geometry.isPointOverLine(text.p1, text.p2, x, y)) {
                return text;
            }
        }
        return null;
    }

    private Line getTouchedLine(int x, int y) {
        for (Line line : allLines) {
            if (Geometry.isPointOverLine(line.p1, line.p2, x, y)) {
                return line;
            }
        }
        return null;
    }

    private Angle getTouchedAngle(int x, int y) {
        for (Angle angle : allAngles) {
            if (Geometry.isPointOverLine(angle.p1, angle.p2, x, y)) {
                return angle;
            }
            if (Geometry.isPointOverLine(angle.p2, angle.p3, x, y)) {
                return angle;
            }
        }
        return null;
    }

    /**
     * When the loop ends, i is the last corner's index, which closes the outline. For four corners
     * the edges tested are 0-1, 1-2, 2-3 and then 3-0.
     */
    private Polygon getTouchedPolygon(int x, int y) {
        for (Polygon poly : allPolygons) {
            int i = 0;
            for (; i < (poly.corners.size() - 1); i++) {
                if (Geometry.isPointOverLine(poly.corners.get(i), poly.corners.get(i + 1), x, y)) {
                    return poly;
                }
            }
            //closing edge from the last corner back to the first
            if (Geometry.isPointOverLine(poly.corners.get(i), poly.corners.get(0), x, y)) {
                return poly;
            }
        }
        return null;
    }

    /**
     * Maps an image-space point to screen space.
     */
    float[] getConvertedArrayWMatrix(float x, float y) {
        float[] pp = new float[]{x, y};
        matrix.mapPoints(pp);
        return pp;
    }

    /**
     * Maps in place from screen space to image space. If the matrix cannot be inverted, the values
     * are left unchanged.
     */
    void getConvertedArrayWInverseMatrix(float[] pp) {
        Matrix inverse = new Matrix();
        if (matrix.invert(inverse)) {
            inverse.mapPoints(pp);
        }
    }

    /**
     * Same as above, for a single point returned in a new array.
     */
    float[] getConvertedArrayWInverseMatrix(float x, float y) {
        float[] pp = new float[]{x, y};
        Matrix inverse = new Matrix();
        if (matrix.invert(inverse)) {
            inverse.mapPoints(pp);
        }
        return pp;
    }

    //returns the view's drawing rendered onto a bitmap of the image size
    public Bitmap getCanvasAsBitmap() {
        // Renders the whole view, bitmap plus shapes, into a bitmap the size of the image. Content
        // outside that size is cut off.
        int iw = pBitmap.getWidth();
        int ih = pBitmap.getHeight();

        Bitmap drawImage = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawImage);
        // Drawn without the centring, pan and zoom of the screen, so the image's pixel 0,0 lands
        // at 0,0 at its own scale; the screen's matrix is put back afterwards.
        Matrix shown = new Matrix(matrix);
        // The matrix is restored right after drawing, so the view on screen keeps its pan and
        // zoom.
        matrix.reset();
        this.draw(canvas);
        matrix.set(shown);

        Log.d("pmlog", drawImage.getWidth() + " " + drawImage.getHeight());
        Log.d("pmlog", offsetX + " " + offsetY + " " + iw + " " + ih);

        drawImage = Bitmap.createBitmap(drawImage, 0, 0, iw, ih);
        return drawImage;
    }

    /**
     * Removes every stored shape and the selection; currentDrawing and any gesture in progress are
     * left as they are.
     */
    public void clearCanvas() {
        mPath.reset();
        allTexts.clear();
        allLines.clear();
        allAngles.clear();
        allPolygons.clear();

        editText = null;
        editLine = null;
        editAngle = null;
        editPolygon = null;

        invalidate();
    }

    /**
     * Recomputes each stored line's arrow positions with the current matrix.
     */
    public void initLinesForReuse() {
        for (Line line : allLines) {
            line.setArrowsPoints(matrix);
        }
    }

    /**
     * Recomputes each stored angle's arc and label values from its vertices.
     */
    public void initAnglesForReuse() {
        for (Angle angle : allAngles) {
            angle.setStartSweepAngle();
        }
    }

    /**
     * Stores the colour in Drawer.selectedColor and recolours the selected shape, if any.
     */
    public void colorSelected(int color) {
        Drawer.selectedColor = color;

        if (editText != null) {
            editText.color = color;
        }

        if (editLine != null) {
            editLine.color = color;
        }

        if (editAngle != null) {
            editAngle.color = color;
        }

        if (editPolygon != null) {
            editPolygon.color = color;
        }

        invalidate(); //important
    }


    /**
     * Acts only in Edit mode. It removes the selected shape from its list and returns to None with
     * nothing of that kind selected.
     */
    void deleteShape() {
        if (currentDrawing == DrawingMode.Edit) {
            if (editText != null) {
                allTexts.remove(editText);
                editText = null;
            } else if (editLine != null) {
                allLines.remove(editLine);
                editLine = null;
            } else if (editAngle != null) {
                allAngles.remove(editAngle);
                editAngle = null;
            } else if (editPolygon != null) {
                allPolygons.remove(editPolygon);
                editPolygon = null;
            }

            isChangedDrawing = true;
            currentDrawing = DrawingMode.None;
            invalidate();
        }
    }

    //if edit is selected
    DrawingMode getSelectedMode() {
        if (editText != null) {
            return DrawingMode.Text;
        }

        if (editLine != null) {
            return DrawingMode.Line;
        }

        if (editAngle != null) {
            return DrawingMode.Angle;
        }

        if (editPolygon != null) {
            return DrawingMode.Polygon;
        }

        return DrawingMode.None;
    }

    /**
     * Each style method changes only the matching selected shape and does nothing when no shape of
     * that kind is selected.
     */
    void styleText(float width, String text) {
        if (editText != null) {
            editText.width = width;
            editText.text = text;//updated in class, not view
            invalidate();

            isChangedDrawing = true;
        }
    }

    void styleLine(float width, boolean showText) {
        if (editLine != null) {
            editLine.width = width;
            editLine.showText = showText;
            Log.d("pmlog", showText + "styleline");
            invalidate();

            isChangedDrawing = true;
        }
    }

    void styleAngle(float width, boolean showText) { //always update
        if (editAngle != null) {
            editAngle.width = width;
            editAngle.showText = showText;
            Log.d("pmlog", showText + "styleangle");
            invalidate();

            isChangedDrawing = true;
        }
    }

    void styleArea(float width, boolean showText) { //always update
        if (editPolygon != null) {
            editPolygon.width = width;
            editPolygon.showText = showText;
            Log.d("pmlog", showText + "stylepoly");
            invalidate();

            isChangedDrawing = true;
        }
    }

    //separate settext methods for showing real time on screen
    void textText(String text) {
        if (editText != null) {
            editText.text = text;
            invalidate();
            isChangedDrawing = true;//even if text compeletely erased make it true - because we may want to delete it later
        }
    }

    /**
     * Updates the selected line's text as it is typed so the screen shows it at once; ignored when
     * no line is selected.
     */
    void textLine(String text) {
        if (editLine != null) {
            editLine.text = text;
            invalidate();
            isChangedDrawing = true;
        }
    }

    void textPoly(String text) {
        if (editPolygon != null) {
            editPolygon.text = text;
            invalidate();
            isChangedDrawing = true;
        }
    }

    /**
     * Assumes the view's context is a DrawingActivity, since findViewById is reached through that
     * cast. The delete, style and text buttons are turned on together.
     */
    void enableBottomButtons() {
        ImageView delButton = ((DrawingActivity) context).findViewById(R.id.bottom_img_del);
        delButton.setClickable(true);
        delButton.setEnabled(true);
        ImageView styleButton = ((DrawingActivity) context).findViewById(R.id.bottom_img_style);
        styleButton.setClickable(true);
        styleButton.setEnabled(true);
        ImageView textButton = ((DrawingActivity) context).findViewById(R.id.bottom_img_text);
        textButton.setClickable(true);
        textButton.setEnabled(true);
    }

    /**
     * The mirror of enableBottomButtons; upTouch calls it whenever a gesture ends outside Edit
     * mode.
     */
    void disableBottomButtons() {
        ImageView delButton = ((DrawingActivity) context).findViewById(R.id.bottom_img_del);
        delButton.setClickable(false);
        delButton.setEnabled(false);
        ImageView styleButton = ((DrawingActivity) context).findViewById(R.id.bottom_img_style);
        styleButton.setClickable(false);
        styleButton.setEnabled(false);
        ImageView textButton = ((DrawingActivity) context).findViewById(R.id.bottom_img_text);
        textButton.setClickable(false);
        textButton.setEnabled(false);
    }

    void showToastMethod(String note) {
        Toast.makeText(context, note, Toast.LENGTH_SHORT).show();
    }
}
