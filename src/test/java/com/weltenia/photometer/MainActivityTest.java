/*
 * Robolectric tests of the launcher grid activity: each test stores drawings with their image
 * files, starts MainActivity, and checks what the grid shows, which intents camera, gallery and
 * taps start, and what selection and Delete do. launch first registers Media as the media store
 * provider and grants storage write permission, then builds the activity, so menu clicks come
 * after it. store and storeTwo run before launch so the rows are already there for the first list
 * load. Media.path is the state the gallery test shares with the provider.
 */
package com.weltenia.photometer;

import static com.weltenia.photometer.Fixtures.app;
import static com.weltenia.photometer.Fixtures.photo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenia.photometer.db.DrawingBean;
import com.weltenia.photometer.db.fPhotoMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        // Registering Media under the MediaStore authority sends the activity's media store
        // queries and calls to the fake below.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Write permission is granted up front; launcherShowsADrawingSavedMeanwhile skips this and
        // has to drain a started permission request first.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The manifest's launcher intent, so the activity starts as the home screen would start
        // it.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Writes the image under the same three names, img-<imagename>, -anno and -thumb, that the
     * delete test checks. It then creates a row with no lines, angles, areas or texts and returns
     * the id createDrawing gives it.
     */
    private static int store(String title, String imagename) {
        DrawingBean drawing = new DrawingBean();
        drawing.title = title;
        drawing.imagename = imagename;
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (String suffix : new String[]{"", "-anno", "-thumb"}) {
            Utility.saveImageToExternalFiles(image, "img-" + imagename + suffix + ".jpg", app());
        }
        return new fPhotoMeter(app()).createDrawing(drawing, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /** Two stored drawings, the second a second newer. */
    private static int[] storeTwo() throws Exception {
        int older = store("Kitchen", "older");
        // Sleeping just over a second keeps the two change times apart, even if they are kept to
        // whole seconds, so newest-first order is decided.
        Thread.sleep(1100);
        return new int[]{older, store("Garden", "newer")};
    }

    /**
     * A null convertView makes the adapter build a new view each call, so the view reflects the
     * current selection state.
     */
    private static View item(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    // Job 1: the launcher shows the saved drawings, newest first, with title, time ago and thumbnail.
    @Test
    public void launcherListsSavedDrawingsNewestFirst() throws Exception {
        storeTwo();
        GridView grid = launch().findViewById(R.id.grid);

        // Newest first puts Garden, stored second, at position 0 and Kitchen at 1.
        assertEquals(2, grid.getCount());
        View first = item(grid, 0);
        assertEquals("Garden", ((TextView) first.findViewById(R.id.grid_item_label)).getText().toString());
        assertEquals("Kitchen", ((TextView) item(grid, 1).findViewById(R.id.grid_item_label)).getText().toString());
        DrawingBean newest = (DrawingBean) grid.getItemAtPosition(0);
        // The info line is expected to match the "tr" rendering of that row's changed time.
        assertEquals(TimeAgo.getTimeAgoLocalized("tr", newest.changed_tm),
                ((TextView) first.findViewById(R.id.grid_item_info)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.grid_item_image)).getDrawable());
    }

    @Test
    public void launcherShowsADrawingSavedMeanwhile() {
        // Built without the launcher intent and without granting the permission.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).getNextStartedActivity(); // the storage permission request
        GridView grid = controller.get().findViewById(R.id.grid);
        // Nothing is stored yet, so the first load is empty.
        assertEquals(0, grid.getCount());

        store("Porch", "porch");
        // The row stored while the activity was in the background shows up after the restart path,
        // so the list is reloaded there and not only in onCreate.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, grid.getCount());
    }

    // Job 2: the camera writes to a file, and its result opens that file in DrawingActivity.
    @Test
    public void cameraResultOpensNewDrawing() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_camera);

        // The camera is started for a result with an EXTRA_OUTPUT target, so the photo arrives as
        // a file rather than in the result data.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // An empty result Intent is enough, because the path comes from the file the activity
        // handed the camera, not from the data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Intent drawing = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), drawing.getComponent().getClassName());
        File photo = new File(drawing.getStringExtra("picpath"));
        // The photo lives directly in the app's external files directory.
        assertEquals(app().getExternalFilesDir(null), photo.getParentFile());
        assertEquals("cam", drawing.getStringExtra("cam_gallery"));
    }

    @Test
    public void cancelledCameraOpensNothing() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_camera);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A null data Intent with RESULT_CANCELED must not start DrawingActivity.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // The last activity started is still the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The device's media store: a picture's DATA column is its file path, and a file handed to the
     * camera is scanned into a content Uri, as Android does for apps that target below 30.
     */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets this
         * before launch, and every query returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the requested columns and gets one row holding only path.
            // MatrixCursor rejects a row whose length differs from the column count, so this only
            // answers a one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are no-ops: insert gives no Uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Job 3: a picture picked in the gallery opens as a new drawing from its file path.
    @Test
    public void galleryResultOpensNewDrawing() throws Exception {
        // Set before launch so the query made for the picked Uri returns this file. The query
        // ignores the Uri, so the id 7 below is arbitrary.
        Media.path = photo("picked.jpg", 200, 100);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_gallery);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick is aimed at external images, the same table the fake provider stands for.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent drawing = shadowOf(activity).getNextStartedActivity();
        // picpath equal to Media.path shows the activity turned the content Uri into the DATA file
        // path.
        assertEquals(Media.path, drawing.getStringExtra("picpath"));
        assertEquals("gallery", drawing.getStringExtra("cam_gallery"));
    }

    // Job 4: a tap on a drawing opens it.
    @Test
    public void tapOpensSavedDrawing() throws Exception {
        int[] ids = storeTwo();
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.grid);
        // Position 1 holds the older drawing, so the tap must open ids[0].
        grid.performItemClick(item(grid, 1), 1, 1);

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("old", open.getStringExtra("new_old"));
        // The default of -1 makes a missing extra fail instead of matching an id.
        assertEquals(ids[0], open.getIntExtra("drawingid", -1));
    }

    // Job 5: a long press selects a drawing, and Delete removes its row and its files.
    @Test
    public void selectedDrawingIsDeletedWithItsFiles() throws Exception {
        int[] ids = storeTwo();
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.grid);
        // The listener is called directly rather than through a simulated long press.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item(grid, 0), 0, 0);
        // Only the long-pressed item shows the selection mark.
        assertEquals(View.VISIBLE, item(grid, 0).findViewById(R.id.grid_item_selection).getVisibility());
        assertEquals(View.GONE, item(grid, 1).findViewById(R.id.grid_item_selection).getVisibility());

        // Delete removes Garden, the selected newer drawing; the remaining row must be the older
        // one.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(1, grid.getCount());
        assertEquals(ids[0], new fPhotoMeter(app()).getDrawings().get(0).id);
        File dir = app().getExternalFilesDir(null);
        // Each of the three files goes with its row, and the other drawing's files stay.
        for (String suffix : new String[]{"", "-anno", "-thumb"}) {
            assertFalse(new File(dir, "img-newer" + suffix + ".jpg").exists());
            assertTrue(new File(dir, "img-older" + suffix + ".jpg").exists());
        }
    }

    // While something is selected a tap toggles selection; with nothing selected it opens.
    @Test
    public void tapTogglesSelectionWhileAnyIsSelected() throws Exception {
        storeTwo();
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, item(grid, 0), 0, 0);

        // With position 0 selected, a tap on 1 adds it to the selection instead of opening it.
        grid.performItemClick(item(grid, 1), 1, 1);
        assertTrue(activity.adapter.isChecked(1));
        grid.performItemClick(item(grid, 1), 1, 1);
        // Tapping 1 again and then 0 unselects both, and none of these taps starts an activity.
        grid.performItemClick(item(grid, 0), 0, 0);
        assertFalse(activity.adapter.isChecked(0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With nothing selected, the same tap opens the drawing.
        grid.performItemClick(item(grid, 0), 0, 0);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
