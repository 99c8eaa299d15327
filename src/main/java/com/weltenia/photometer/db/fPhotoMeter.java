/*
 * Wraps ePhotoMeter so callers handle a drawing and its shapes as one unit. getDrawing loads the
 * drawing row and attaches its four shape lists by id. createDrawing inserts the drawing first to
 * obtain its id, then stamps that id on every shape before inserting it. saveDrawing replaces a
 * drawing's shapes by deleting all of them and inserting the given lists again. Each step opens
 * its own connection, so a failure partway leaves the earlier steps written.
 */
package com.weltenia.photometer.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class fPhotoMeter {

	private ePhotoMeter entity;

	public fPhotoMeter(Context context) {
		// A new object's field is still null here, so every fPhotoMeter creates its own
		// ePhotoMeter.
		if (entity == null) {
			entity = new ePhotoMeter(context);
		}

	}

	public List<DrawingBean> getDrawings() {
		return entity.getDrawingAll();
	}

	public DrawingBean getDrawing(int id) {
		DrawingBean dr = entity.getDrawingById(id);
		ArrayList<TextBean> texts = entity.getTexts(id);
		ArrayList<LineBean> lines = entity.getLines(id);
		ArrayList<AngleBean> angles = entity.getAngles(id);
		ArrayList<PolygonBean> pols = entity.getPolygons(id);
		
		dr.lines = lines;
		dr.angles = angles;
		dr.polygons = pols;
		dr.texts = texts;

		return dr;
	}

	public int createDrawing(DrawingBean b, List<LineBean> lines,
			List<AngleBean> angles, List<PolygonBean> polygons,
			List<TextBean> texts) {
		// Shapes need this id before they can be inserted. If the insert fails, id is -1 and every
		// shape is stored with drawingid -1.
		int id = entity.insertDrawing(b.imagename, b.title);

		for (TextBean txt : texts) {
			txt.drawingid = id;
			entity.insertText(txt);
		}
		
		for (LineBean line : lines) {
			line.drawingid = id;
			entity.insertLine(line);
		}

		for (AngleBean a : angles) {
			a.drawingid = id;
			entity.insertAngle(a);
		}

		for (PolygonBean p : polygons) {
			p.drawingid = id;
			entity.insertPolygon(p);
		}

		return id;
	}

	public void saveDrawing(DrawingBean b, List<LineBean> lines,
			List<AngleBean> angles, List<PolygonBean> polygons,
			List<TextBean> texts) {
		// The existing shapes are removed before the new lists are inserted. Each saved shape gets
		// a new autoincrement id, and the DRAWING row's title and changed_tm are not updated.
		entity.deleteLinesByDraw(b.id);
		entity.deleteAnglesByDraw(b.id);
		entity.deletePolygonsByDraw(b.id);
		entity.deleteTextsByDraw(b.id);

		for (TextBean txt : texts) {
			txt.drawingid = b.id;
			entity.insertText(txt);
		}
		
		for (LineBean line : lines) {
			line.drawingid = b.id;
			entity.insertLine(line);
		}

		for (AngleBean a : angles) {
			a.drawingid = b.id;
			entity.insertAngle(a);
		}

		for (PolygonBean p : polygons) {
			p.drawingid = b.id;
			entity.insertPolygon(p);
		}
	}
	
	public void deleteDrawing(int id)
	{
		// Removes only the DRAWING row, not its shape rows.
		entity.deleteDrawing(id);
	}
	
	public void deleteAllRecords()
	{
		entity.deleteAllRecords();
	}

}
