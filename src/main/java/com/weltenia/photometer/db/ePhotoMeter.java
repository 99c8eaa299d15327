/*
 * Stores photo drawings in a local SQLite database, with the lines, angles, polygons and text
 * labels drawn on each one, plus a separate table of unique names. DatabaseHelper creates all six
 * tables on first use and drops and rebuilds them on upgrade or Reset. Nearly every insert, get
 * and delete method takes its own connection from the helper, runs one statement and closes it
 * again, so no two calls share a transaction. Shape rows refer to their drawing only through the
 * plain drawingid column, with no foreign key. The readers pick columns by position, so each
 * getter depends on the column order in its CREATE statement.
 */
package com.weltenia.photometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.weltenia.photometer.Utility;

import java.util.ArrayList;

public class ePhotoMeter {

    private static final String KEY_ID = "id";
    private static final String GRID_NAME = "name";
    /**
     * The name column is unique, so inserting a name already present makes db.insert return -1
     * instead of adding a second row.
     */
    private static final String GRID_TABLE = "albums";
    private static final String CREATE_GRID_TABLE =
            "create table " + GRID_TABLE + " (" + KEY_ID + " integer primary key autoincrement, "
                    + GRID_NAME + " text not null unique" + ");";

    /**
     * changed_tm is text, so getDrawingAll's ORDER BY compares strings and the order follows the
     * text format that Utility.getDateTimeStr writes.
     */
    private static final String CREATE_DRAWING_TABLE =
            "create table DRAWING (id integer primary key autoincrement, "
                    + "imagename text, title text, changed_tm TEXT" + ");";
    
    /**
     * Column positions 0 to 9 here are the indices getLines reads. showtext and width are text
     * columns, so they come back as strings that are compared with "1" or parsed as floats.
     */
    private static final String CREATE_LINE_TABLE =
            "create table LINE (id integer primary key autoincrement, "
                    + "x1 integer, y1 integer, x2 integer, y2 integer, drawingid integer, color integer, text_dsc text, showtext text, width text" + ");";
    
    /**
     * Unlike LINE, this table has no showtext column, so getTexts reads width at index 8 and not
     * 9.
     */
    private static final String CREATE_TEXT_TABLE =
            "create table TEXTT (id integer primary key autoincrement, "
                    + "x1 integer, y1 integer, x2 integer, y2 integer, drawingid integer, color integer, text_dsc text, width text" + ");";
    
    /**
     * Holds three points, so drawingid sits at index 7 and width at index 10 when getAngles reads
     * a row.
     */
    private static final String CREATE_ANGLE_TABLE =
            "create table ANGLE (id integer primary key autoincrement, "
                    + "x1 integer, y1 integer, x2 integer, y2 integer, x3 integer, y3 integer, drawingid integer, color integer, showtext text, width text" + ");";
    
    /**
     * A polygon's vertices are kept as one text value in points, and getPolygons returns that
     * string unparsed.
     */
    private static final String CREATE_POLYGON_TABLE =
            "create table POLYGON (id integer primary key autoincrement, "
                    + "points text, drawingid integer, color integer, text_dsc text, showtext text, width text" + ");";

    
    // Drops and recreates all tables.
    public void Reset(){
    	// mDb is assigned only by open(), so open() must run before Reset. onUpgrade ignores the
    	// version arguments and always drops and recreates every table, which loses all rows.
    	mDbHelper.onUpgrade(mDb, 1, 1);
    }
    
    private static final String DATABASE_NAME = "PhotoMeter.db";
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    /**
     * SQLiteOpenHelper calls onCreate the first time a connection is requested and no database
     * file exists yet. It calls onUpgrade only when the stored version is lower than
     * DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {            
            db.execSQL(CREATE_GRID_TABLE);
            db.execSQL(CREATE_DRAWING_TABLE);
            db.execSQL(CREATE_LINE_TABLE);
            db.execSQL(CREATE_ANGLE_TABLE);
            db.execSQL(CREATE_POLYGON_TABLE);
            db.execSQL(CREATE_TEXT_TABLE);
            
            Log.d("pmlog", "Database created --" + db.getPath());
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping each table before onCreate is required because the CREATE statements have
            // no IF NOT EXISTS and would fail on a table that still exists.
            db.execSQL("DROP TABLE IF EXISTS " + GRID_TABLE);
            db.execSQL("DROP TABLE IF EXISTS DRAWING");
            db.execSQL("DROP TABLE IF EXISTS LINE");
            db.execSQL("DROP TABLE IF EXISTS ANGLE");
            db.execSQL("DROP TABLE IF EXISTS POLYGON");
            db.execSQL("DROP TABLE IF EXISTS TEXTT");
            onCreate(db);
        }
    }

    private DatabaseHelper mDbHelper;
    /**
     * Set only by open() and read only by Reset; every other method takes its own connection from
     * mDbHelper.
     */
    private SQLiteDatabase mDb;

    ePhotoMeter(Context ctx) {
        this.mCtx = ctx;
        mDbHelper = new DatabaseHelper(mCtx);
    }

    public ePhotoMeter open() throws SQLException {
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }
    
    int insertDrawing(String imagename, String name)
    {    	
    	// If the helper's connection was closed by an earlier call, getWritableDatabase opens it
    	// again. Closing it at the end leaves the next call to do the same.
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("imagename", imagename);
        cv.put("title", name);
        cv.put("changed_tm", Utility.getDateTimeStr());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. Casting to int
        // keeps -1 as -1, and fPhotoMeter then writes that value into every child shape.
        long ret = db.insert("DRAWING", null, cv);
        Log.d("pmlog", "ePhotoMeter - insert drawing" );
        db.close();        
        return (int)ret;
    }
    
    void insertText(TextBean b)
    {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("x1", b.x1);
        cv.put("y1", b.y1);
        cv.put("x2", b.x2);
        cv.put("y2", b.y2);
        cv.put("drawingid", b.drawingid);
        cv.put("color", b.color);
        // The bean's text field is written to the text_dsc column, which is the column getTexts
        // reads back into text.
        cv.put("text_dsc", b.text);
        cv.put("width", b.width);
        db.insert("TEXTT", null, cv);
        Log.d("pmlog", "ePhotoMeter - insert text" );
        db.close();        
    }
    
    void insertLine(LineBean b)
    {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("x1", b.x1);
        cv.put("y1", b.y1);
        cv.put("x2", b.x2);
        cv.put("y2", b.y2);
        cv.put("drawingid", b.drawingid);
        cv.put("color", b.color);
        cv.put("text_dsc", b.text);
        // A Java boolean is bound as 1 or 0, and the text column stores it as "1" or "0", which is
        // what getLines compares with "1".
        cv.put("showtext", b.showtext);
        cv.put("width", b.width);
        db.insert("LINE", null, cv);
        Log.d("pmlog", "ePhotoMeter - insert line" );
        db.close();        
    }
    
    void insertAngle(AngleBean b)
    {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("x1", b.x1);
        cv.put("y1", b.y1);
        cv.put("x2", b.x2);
        cv.put("y2", b.y2);
        cv.put("x3", b.x3);
        cv.put("y3", b.y3);
        cv.put("drawingid", b.drawingid);
        cv.put("color", b.color);
        cv.put("showtext", b.showtext);
        cv.put("width", b.width);
        db.insert("ANGLE", null, cv);
        Log.d("pmlog", "ePhotoMeter - insert angle" );
        db.close();        
    }
    
    /**
     * Writes a new area's defaults for text_dsc, showtext and width: getPolygons calls equals on
     * showtext and parses width, and the area's label must not be null.
     */
    void insertPolygon(String points, int drawingid, int color)
    {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("points", points);
        cv.put("drawingid", drawingid);
        cv.put("color", color);
        cv.put("text_dsc", "");
        // true is stored as 1, which the text column keeps as "1", so getPolygons reads it back as
        // showtext = true. The float 6f likewise comes back as a string that Float.parseFloat
        // accepts.
        cv.put("showtext", true);
        cv.put("width", 6f);
        db.insert("POLYGON", null, cv);
        Log.d("pmlog", "ePhotoMeter - insert polygon" );
        db.close();        
    }
    
    void insertPolygon(PolygonBean b)
    {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("points", b.points);
        cv.put("drawingid", b.drawingid);
        cv.put("color", b.color);
        cv.put("text_dsc", b.text);
        cv.put("showtext", b.showtext);
        cv.put("width", b.width);
        db.insert("POLYGON", null, cv);
        Log.d("pmlog", "ePhotoMeter - insert polygon" );
        db.close();        
    }
    
    public void insertGrid(String name) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(GRID_NAME, name);
        Log.d("pmlog", name + "" );
        // Because the name is unique, a duplicate makes insert return -1 and no row is added; the
        // return value is discarded here.
        db.insert(GRID_TABLE, null, cv);
        db.close();        
    }
    
    ArrayList<DrawingBean> getDrawingAll() {
    	ArrayList<DrawingBean> list = new ArrayList<DrawingBean>();          
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String query = "SELECT * FROM DRAWING ORDER BY changed_tm desc";
        try
        {
	        Cursor cursor = db.rawQuery(query, null);	        
	        // An empty table makes moveToFirst return false, so the method returns an empty list,
	        // not null.
	        if (cursor.moveToFirst()) {    
	            do {
	            	DrawingBean b = new DrawingBean();
	            	// Columns are read by index in the CREATE_DRAWING_TABLE order: id, imagename,
	            	// title, changed_tm.
	            	b.id = cursor.getInt(0);
	            	b.imagename = cursor.getString(1);
	            	b.title = cursor.getString(2);
	            	b.changed_tm = Utility.getDateTime(cursor.getString(3));
	            	Log.d("pmlog", cursor.getString(3));
	                list.add(b);                
	            } while (cursor.moveToNext());
	        }    	        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	// Only SQLException is caught. The rows read so far are still returned, but the
        	// cursor.close and db.close calls inside the try are skipped.
        	e.printStackTrace();
        }
        Log.d("pmlog", "ePhotoMeter - getDrawingAll: " + list.size());
        return list;
    }
    
    DrawingBean getDrawingById(int id) {
    	DrawingBean b = null;          
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The id is an int, so concatenating it into the SQL text produces a plain number.
        String query = "SELECT * FROM DRAWING WHERE id = " + id;
        try
        {
	        Cursor cursor = db.rawQuery(query, null);
	        cursor.moveToFirst();
	        // When no drawing has this id, b stays null and the method returns null.
	        if (cursor.getCount() > 0)
	        {	        
	        	b = new DrawingBean();
	        	b.id = cursor.getInt(0);
	        	b.imagename = cursor.getString(1);
	        	b.title = cursor.getString(2);
	        	b.changed_tm = Utility.getDateTime(cursor.getString(3));	        
	        }	        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        Log.d("pmlog", "ePhotoMeter - getDrawingById ");
        return b;
    }
        
    ArrayList<TextBean> getTexts(int drawingId) 
    {
    	ArrayList<TextBean> list = new ArrayList<TextBean>();   
    	// All text labels of one drawing are returned, in no stated order since the query has no
    	// ORDER BY.
    	String query = "SELECT * FROM TEXTT WHERE drawingid = " + drawingId;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();        
        try
        {
	        Cursor cursor = db.rawQuery(query, null);	        
	        if (cursor.moveToFirst()) {    
	            do {
	            	TextBean b = new TextBean();
	            	b.id = cursor.getInt(0);
	            	b.x1 = cursor.getInt(1);
	            	b.y1 = cursor.getInt(2);
	            	b.x2 = cursor.getInt(3);
	            	b.y2 = cursor.getInt(4);
	            	b.drawingid = cursor.getInt(5);
	            	b.color = cursor.getInt(6);
	            	b.text = cursor.getString(7);
	            	// A null or non-numeric width throws NullPointerException or
	            	// NumberFormatException. Neither is an SQLException, so the exception leaves
	            	// this method uncaught.
	            	b.width = Float.parseFloat(cursor.getString(8));
	                list.add(b);                
	            } while (cursor.moveToNext());
	        }        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        	Log.d("pmlog", "error ePhotoMeter - getTexts: " + e.getMessage());
        }
        Log.d("pmlog", "ePhotoMeter - getTexts: " + list.size());
        return list;
    }
    
    ArrayList<LineBean> getLines(int drawingId) 
    {
    	ArrayList<LineBean> list = new ArrayList<LineBean>();   
    	String query = "SELECT * FROM LINE WHERE drawingid = " + drawingId;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();        
        try
        {
	        Cursor cursor = db.rawQuery(query, null);	        
	        if (cursor.moveToFirst()) {    
	            do {
	            	LineBean b = new LineBean();
	            	b.id = cursor.getInt(0);
	            	b.x1 = cursor.getInt(1);
	            	b.y1 = cursor.getInt(2);
	            	b.x2 = cursor.getInt(3);
	            	b.y2 = cursor.getInt(4);
	            	b.drawingid = cursor.getInt(5);
	            	b.color = cursor.getInt(6);
	            	b.text = cursor.getString(7);
	            	// Only the exact string "1" gives true; "0" or any other value gives false,
	            	// and a null showtext throws NullPointerException.
	            	b.showtext = cursor.getString(8).equals("1");
	            	b.width = Float.parseFloat(cursor.getString(9));
	                list.add(b);                
	            } while (cursor.moveToNext());
	        }        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        	Log.d("pmlog", "error ePhotoMeter - getLines: " + e.getMessage());
        }
        Log.d("pmlog", "ePhotoMeter - getLines: " + list.size());
        return list;
    }
    
    ArrayList<AngleBean> getAngles(int drawingId) 
    {
    	ArrayList<AngleBean> list = new ArrayList<AngleBean>();
    	String query = "SELECT * FROM ANGLE WHERE drawingid = " + drawingId;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();        
        try
        {
	        Cursor cursor = db.rawQuery(query, null);	        
	        if (cursor.moveToFirst()) {    
	            do {
	            	AngleBean b = new AngleBean();
	            	b.id = cursor.getInt(0);
	            	b.x1 = cursor.getInt(1);
	            	b.y1 = cursor.getInt(2);
	            	b.x2 = cursor.getInt(3);
	            	b.y2 = cursor.getInt(4);
	            	b.x3 = cursor.getInt(5);
	            	b.y3 = cursor.getInt(6);
	            	b.drawingid = cursor.getInt(7);
	            	b.color = cursor.getInt(8);
	            	// Index 9 is showtext because ANGLE has x3 and y3 before drawingid. For
	            	// example, a row (5, 10, 10, 20, 20, 30, 10, 2, -16777216, "1", "6.0") gives
	            	// showtext true and width 6.0.
	            	b.showtext = cursor.getString(9).equals("1");
	            	b.width = Float.parseFloat(cursor.getString(10));
	                list.add(b);
	            } while (cursor.moveToNext());
	        }        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        Log.d("pmlog", "ePhotoMeter - getAngles: " + list.size());
        return list;
    }
    
    ArrayList<PolygonBean> getPolygons(int drawingId) 
    {
    	ArrayList<PolygonBean> list = new ArrayList<PolygonBean>();
    	String query = "SELECT * FROM POLYGON WHERE drawingid = " + drawingId;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();        
        try
        {
	        Cursor cursor = db.rawQuery(query, null);	        
	        if (cursor.moveToFirst()) {    
	            do {
	            	PolygonBean b = new PolygonBean();
	            	b.id = cursor.getInt(0);
	            	b.points = cursor.getString(1);
	            	b.drawingid = cursor.getInt(2);
	            	b.color = cursor.getInt(3);
	            	b.text = cursor.getString(4);
	            	// POLYGON has only one text column before showtext, so showtext is at index 5
	            	// and width at index 6.
	            	b.showtext = cursor.getString(5).equals("1");
	            	b.width = Float.parseFloat(cursor.getString(6));
	                list.add(b);
	            } while (cursor.moveToNext());
	        }        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        Log.d("pmlog", "ePhotoMeter - getPolygons: " + list.size());
        return list;
    }
    
    ArrayList<String> getGrid() {
    	Log.d("pmlog ", "getGrid");
        ArrayList<String> mGridArray = new ArrayList<String>();          
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String query = "SELECT * FROM " + GRID_TABLE;
        try
        {
	        Cursor cursor = db.rawQuery(query, null);	        
	        if (cursor.moveToFirst()) {    
	            do {
	                // Only column 1, the name, is collected; the ids in column 0 are dropped.
	                mGridArray.add(cursor.getString(1));                
	            } while (cursor.moveToNext());
	        }    	        
	        cursor.close();
	        db.close();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        Log.d("pmlog", "size : " + mGridArray.size());
        return mGridArray;
    }
    
    void deleteDrawing(int drawingId)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	// Removes the DRAWING row only. Its lines, angles, polygons and texts stay in their tables
    	// unless the matching ByDraw delete is also called.
    	db.delete("DRAWING", KEY_ID + " = ?", new String[] { String.valueOf(drawingId) });
        db.close();
    }
    
    void deleteDrawing(DrawingBean b)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.delete("DRAWING", KEY_ID + " = ?", new String[] { String.valueOf(b.id) });
        db.close();
    }
    
    void deleteTextsByDraw(int drawingId)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	// Deletes every label whose drawingid matches; if none match, nothing changes and no error
    	// is raised.
    	db.delete("TEXTT", "drawingid" + " = ?", new String[] { String.valueOf(drawingId) });
        db.close();
    }
    
    void deleteLine(LineBean b)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	// Deletes by the bean's row id, so the bean must come from getLines; a bean built in
    	// memory still has whatever id it was given.
    	db.delete("LINE", KEY_ID + " = ?", new String[] { String.valueOf(b.id) });
        db.close();
    }
    
    void deleteLinesByDraw(int drawingId)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.delete("LINE", "drawingid" + " = ?", new String[] { String.valueOf(drawingId) });
        db.close();
    }
    
    void deleteAngle(AngleBean b)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.delete("ANGLE", KEY_ID + " = ?", new String[] { String.valueOf(b.id) });
        db.close();
    }
    
    void deleteAnglesByDraw(int drawingId)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.delete("ANGLE", "drawingid" + " = ?", new String[] { String.valueOf(drawingId) });
        db.close();
    }
    
    void deletePolygon(PolygonBean b)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.delete("POLYGON", KEY_ID + " = ?", new String[] { String.valueOf(b.id) });
        db.close();
    }
    
    void deletePolygonsByDraw(int drawingId)
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.delete("POLYGON", "drawingid" + " = ?", new String[] { String.valueOf(drawingId) });
        db.close();
    }
       
    void deleteAllRecords()
    {    	
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	// Clears drawings and all four shape tables but leaves the albums table untouched. The
    	// tables themselves remain, unlike after Reset.
    	db.delete("DRAWING", null, null);
    	db.delete("LINE", null, null);
    	db.delete("ANGLE", null, null);
    	db.delete("POLYGON", null, null);
    	db.delete("TEXTT", null, null);
        db.close();
    }
}
