/*
 * Static helpers for the app's files, dates and name counters. Image helpers read, write and
 * delete JPEGs in the app-specific external files directory, and getSquaredThumb centre-crops a
 * bitmap to a 640-pixel square. Date helpers share one "yyyy-MM-dd HH:mm:ss" pattern, so formatted
 * times parse back. Two counters kept in default shared preferences produce three-digit name
 * parts: one runs across all drawings and one restarts each day.
 */
package com.weltenia.photometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

    static String getUniqueFileName() {
        // The pattern is day, month, two-digit year, 12-hour hour, minutes, seconds and
        // milliseconds, with no separators or AM/PM marker.
        SimpleDateFormat imgDateFormat = new SimpleDateFormat("ddMMyyhhmmssSSS");
        return imgDateFormat.format(Calendar.getInstance().getTime());
    }

    static void saveImageToExternalFiles(Bitmap image, String filename, Context context) {

        File rootPath = context.getExternalFilesDir(null);
        File savedPhotoFile = new File(rootPath,filename);
        // Any existing file is removed first, so the name is overwritten.
        if (savedPhotoFile.exists()) {
            savedPhotoFile.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(savedPhotoFile);
            // Writes at JPEG quality 100; any exception is logged and swallowed, so callers get no
            // signal of failure.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Log.d("pmlog", "image saved - " + filename);
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("pmlog", "image could not saved! - " + filename);
            Log.d("pmlog", e.getMessage(), e);
        }

    }

    static void deleteImageFromExternalFiles(String s, Context context) {

        File rootPath = context.getExternalFilesDir(null);
        // A name s maps to up to three files: the image, its -anno copy and its -thumb copy;
        // missing ones are skipped.
        File savedPhotoFile = new File(rootPath,"img-"+s+".jpg");
        File savedPhotoFileAnno = new File(rootPath,"img-"+s+"-anno"+".jpg");
        File savedPhotoFileThumb = new File(rootPath,"img-"+s+"-thumb"+".jpg");
        if (savedPhotoFile.exists()) {savedPhotoFile.delete();}
        if (savedPhotoFileAnno.exists()) {savedPhotoFileAnno.delete();}
        if (savedPhotoFileThumb.exists()) {savedPhotoFileThumb.delete();}

        Log.d("pmlog", "images deleted");
    }

    static Bitmap getImageFromExternalFiles(Context context, String filename) {
        File rootPath = context.getExternalFilesDir(null);
        File savedPhotoFile = new File(rootPath,filename);
        if (savedPhotoFile.exists()) {
            // Returns null when the file is absent, and decodeFile also yields null when the bytes
            // cannot be decoded.
            return BitmapFactory.decodeFile(savedPhotoFile.getAbsolutePath());
        } else {
            Log.d("pmlog", "file not exist (DrawingItemGridAdapter)");
            return null;
        }
    }

    static Bitmap getSquaredThumb(Bitmap source) {
        Bitmap newImage = null;
        // Crops the centred square whose side is the shorter dimension. For example, 1920 by 1080
        // starts at x = 960 - 540 = 420 and takes 1080 by 1080.
        if (source.getWidth() >= source.getHeight()){

            newImage = Bitmap.createBitmap(
                    source,
                    source.getWidth()/2 - source.getHeight()/2,
                    0,
                    source.getHeight(),
                    source.getHeight()
            );

        }else{

            newImage = Bitmap.createBitmap(
                    source,
                    0,
                    source.getHeight()/2 - source.getWidth()/2,
                    source.getWidth(),
                    source.getWidth()
            );
        }
        // Scales the square to 640 by 640 without filtering.
        return Bitmap.createScaledBitmap(newImage, 640, 640, false);
    }

    // Date Time

    public static Date getDateTime(String s) {

        // Uses the default locale and returns null instead of throwing when s does not match the
        // pattern.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            return df.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getDateTimeStr() {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(new Date());

    }

    // Count shared preferences

    static String getDateStr() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return dateFormat.format(new Date());

    }

    static String getDrawingNameCount(Context context) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = myPrefs.edit();

        int defCount = 1;
        int count = myPrefs.getInt("drawingCount", defCount);

        // Returns the stored value before incrementing: the first call gives "001" and stores 2,
        // and past 999 the padding no longer applies, so the result widens to four digits.
        String result = String.format("%03d", count );
        count++;
        editor.putInt("drawingCount", count);
        // commit writes synchronously, so the next call sees the new count.
        editor.commit();
        return result;
    }

    static String getImageNameCount(Context context) {

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = myPrefs.edit();

        String dateNow = getDateStr();
        String defLastDate = dateNow;
        // A missing date defaults to today, so a first run lands in the same-day branch with count
        // 0.
        String lastDate = myPrefs.getString("lastDate", defLastDate);

        int defCount = 0;
        int count;
        String result;

        if (lastDate.equals(dateNow)) { // Same day
            count = myPrefs.getInt("imgNameCount", defCount);
            // Trace: on the same day with 4 stored, this stores 5 and returns "005"; a fresh
            // install stores 1 and today's date; a new day resets to "001".
            if (count != 0) { // Not new installation
                count++;
                editor.putInt("imgNameCount", count);
                editor.commit();
            } else {
                count = 1;
                editor.putString("lastDate", dateNow);
                editor.putInt("imgNameCount", count);
                editor.commit();
            }
        } else { // New day
            count = 1;
            editor.putString("lastDate", dateNow);
            editor.putInt("imgNameCount", count);
            editor.commit();
        }

        result = String.format("%03d", count );
        return result;

    }

}
