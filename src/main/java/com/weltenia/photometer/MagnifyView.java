/*
 * Shows a magnified part of a bitmap with its measurement overlays of lines, angles, polygons and
 * texts. A caller passes drawBitmap the bitmap, its own transform, a center point, the saved shape
 * lists and any shape still being drawn. drawBitmap converts that shape, rebuilds this view's
 * matrix from the caller's scale and translation, stores the lists and invalidates. onDraw then
 * paints everything through that matrix, so drawBitmap must run before the first draw, because the
 * list loops need non-null lists.
 */
package com.weltenia.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

public class MagnifyView extends View {
	private Context context;
	Bitmap pBitmap;
	Matrix matrix;
	List<Line> allLines;
	Line currentDrawingLine;
	Angle currentDrawingAngle;
	List<Angle> allAngles;
	Polygon currentDrawingPolygon;
	Text currentDrawingText;
	Point currentPoint;
	List<Polygon> allPolygons;
	List<Text> allTexts;
	
	public MagnifyView(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		matrix = new Matrix();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("pmlog", "ondraw magnify");
		if (pBitmap != null) {
			
			canvas.drawBitmap(pBitmap, matrix, null);
		}
		
		// At most one in-progress shape is drawn, checked in the order line, text, angle, polygon,
		// and it uses whatever color Drawer.mPaint last held.
		if (currentDrawingLine != null) {
			Drawer.drawLine(canvas, currentDrawingLine, matrix);
			Drawer.drawLineArrows(currentDrawingLine, canvas, matrix);
		} else if (currentDrawingText != null) {
			Drawer.drawText(canvas, currentDrawingText, matrix);
		} else if (currentDrawingAngle != null) {
			Drawer.drawAngle(canvas, currentDrawingAngle, matrix);
		} else if (currentDrawingPolygon != null) {
			// With n corners this draws n-1 edges between consecutive corners, and a further edge
			// joins the last corner to currentPoint when one is set.
			for (int q = 0; q < currentDrawingPolygon.corners.size()-1; q++) {
				Drawer.drawLine(canvas, currentDrawingPolygon.corners.get(q),
						currentDrawingPolygon.corners.get(q+1), matrix);
			}
			if (currentPoint != null) {
				Drawer.drawLine(canvas,
						currentDrawingPolygon.corners.get(currentDrawingPolygon.corners.size()-1),
						currentPoint, matrix);
			}
		}
		for (Text x : allTexts) {
			Drawer.drawText(canvas, x, matrix);
		}
	
		for (Line line : allLines) {
			// Drawer.mPaint is shared, so each saved shape sets its own color before drawing.
			Drawer.mPaint.setColor(line.color);
			Drawer.drawLine(canvas, line, matrix);
			Drawer.drawLineArrows(line, canvas, matrix);
		}
		for (Angle angle : allAngles) {
			Drawer.mPaint.setColor(angle.color);
			Drawer.drawAngle(canvas, angle, matrix);
			// A zero-size rect at the vertex is mapped to view pixels and then grown by 50 on each
			// side, so the arc radius stays 50 pixels at any zoom; a vertex mapped to (120, 80)
			// gives the rect (70, 30, 170, 130).
			RectF rect = new RectF(angle.p2.X, angle.p2.Y, angle.p2.X, angle.p2.Y);
			matrix.mapRect(rect);
			float radius = 50;
			rect.left -= radius;
			rect.right += radius;
			rect.top -= radius;
			rect.bottom += radius;
			
			canvas.drawArc(rect, angle.startAngle, angle.sweepAngle,
					false, Drawer.mPaint);
		}
		for (Polygon polygon : allPolygons) {
			Drawer.mPaint.setColor(polygon.color);
			Drawer.drawPolygon(canvas, polygon, matrix);
			
		}
	}
	// Copies the current drawing object into view coordinates and centers the magnified view on (cX, cY)
	public void drawBitmap(Bitmap bitmap, float cX, float cY,
			List<Line> allLines, List<Angle> allAngles, List<Polygon> allPolygons,
			List<Text> allTexts, Text text, Line line, Angle angle, Polygon polygon, Point p,
			Matrix matrix) {
		
		if (line != null) {
			// The points are converted in place with the caller's matrix and kept in a new blue
			// line, leaving the caller's line untouched.
			float[] points = new float[] {line.p1.X, line.p1.Y, line.p2.X, line.p2.Y};
			Drawer.getConvertedArrayWInverseMatrix(points, matrix);
			currentDrawingLine = new Line(new Point(points[0], points[1]),
					new Point(points[2], points[3]), Color.BLUE);
			if (line.arrow1Points != null && line.arrow2Points != null) {
				// Arrow arrays are copied first because the conversion writes into the array it is
				// given, which would otherwise alter the caller's line.
				currentDrawingLine.arrow1Points  = new float[6]; 
				currentDrawingLine.arrow2Points  = new float[6]; 
				System.arraycopy(line.arrow1Points, 0, currentDrawingLine.arrow1Points, 0, 6);
				System.arraycopy(line.arrow2Points, 0, currentDrawingLine.arrow2Points, 0, 6);
				Drawer.getConvertedArrayWInverseMatrix(currentDrawingLine.arrow1Points, matrix);
				Drawer.getConvertedArrayWInverseMatrix(currentDrawingLine.arrow2Points, matrix);
			}
		} else {
			currentDrawingLine = null;
		}
		
		if (text != null) {
			float[] points = new float[] {text.p1.X, text.p1.Y, text.p2.X, text.p2.Y};
			Drawer.getConvertedArrayWInverseMatrix(points, matrix);
			currentDrawingText = new Text(new Point(points[0], points[1]),
					new Point(points[2], points[3]));
		} else {
			currentDrawingText = null;
		}
		
		if (angle != null) {
			float[] points = new float[] {angle.p1.X, angle.p1.Y,
					angle.p2.X, angle.p2.Y, angle.p3.X, angle.p3.Y};
			Drawer.getConvertedArrayWInverseMatrix(points, matrix);
			currentDrawingAngle = new Angle(new Point(points[0], points[1]),
					new Point(points[2], points[3]),
					new Point(points[4], points[5]), Color.BLUE);
		} else {
			currentDrawingAngle = null;
		}
		
		if (polygon != null) {
			Log.d("pmlog","poly not null");
			// Corners are flattened to x,y pairs so one conversion call handles them all.
			float[] points = new float[polygon.corners.size()*2];
			for (int q = 0; q < polygon.corners.size(); q++) {
				points[q*2] = polygon.corners.get(q).X;
				points[q*2+1] = polygon.corners.get(q).Y;
			}
			Drawer.getConvertedArrayWInverseMatrix(points, matrix);
			currentDrawingPolygon = new Polygon(points, points.length, Color.BLUE);
		} else {
			currentDrawingPolygon = null;
		}
		
		
		currentPoint = p;
		// Only the scale and translation entries are read, so any rotation or skew in the caller's
		// matrix is not carried over.
		float[] values = new float[9];
		matrix.getValues(values);
		
		float oX = values[Matrix.MTRANS_X];
		float oY = values[Matrix.MTRANS_Y];
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		
		pBitmap = bitmap;
		this.matrix.reset();
		// Translating center of image to center of view
		float halfWidth = this.getWidth() / 2;
		// Scaling and then translating maps x to scaleX*x + oX - cX + halfWidth, its position
		// under the caller's matrix shifted so cX lands on the view center; with cX 300 and
		// halfWidth 100, a point the caller shows at 300 ends up at 100. halfWidth is also used
		// vertically, so cY lands that same distance from the top.
		this.matrix.postScale(scaleX,
				scaleY);
		this.matrix.postTranslate(-cX + halfWidth + oX,
				-cY + halfWidth + oY);
		
		// The lists are kept by reference, so the caller's later changes show on the next draw.
		this.allLines = allLines;
		this.allAngles = allAngles;
		this.allPolygons = allPolygons;
		this.allTexts = allTexts;
		// invalidate schedules onDraw rather than drawing at once.
		this.invalidate();
	}
	
	
}
