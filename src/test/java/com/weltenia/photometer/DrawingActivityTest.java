package com.weltenia.photometer;

import static com.weltenia.photometer.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weltenia.photometer.db.AngleBean;
import com.weltenia.photometer.db.DrawingBean;
import com.weltenia.photometer.db.LineBean;
import com.weltenia.photometer.db.PolygonBean;
import com.weltenia.photometer.db.TextBean;
import com.weltenia.photometer.db.fPhotoMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {

    // Job 2: a camera photo is scaled to the view and its temporary file deleted.
    @Test
    public void cameraPhotoIsScaledToTheViewAndDeleted() throws Exception {
        Intent intent = new Intent(app(), DrawingActivity.class);
        String path = photo("cam.jpg", 640, 480);
        intent.putExtra("picpath", path);
        intent.putExtra("cam_gallery", "cam");
        DrawingView view = canvas(open(intent));

        assertEquals(view.getWidth(), view.pBitmap.getWidth());
        assertEquals(view.getWidth() * 3 / 4, view.pBitmap.getHeight());
        assertFalse(new File(path).exists());
    }

    // Job 3: a gallery picture is shown and its file stays.
    @Test
    public void galleryPictureStays() throws Exception {
        String path = photo("pick.jpg", 300, 600);
        DrawingView view = canvas(openPicture(path));

        assertEquals(view.getHeight(), view.pBitmap.getHeight());
        assertTrue(new File(path).exists());
    }

    // Jobs 2 and 3: a picture that can't be read closes the screen with a message.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureClosesTheScreen() {
        DrawingActivity activity = openPicture(new File(app().getCacheDir(), "gone.jpg").getPath());

        assertTrue(activity.isFinishing());
        assertEquals(app().getString(R.string.went_wrong), ShadowToast.getTextOfLatestToast());
    }

    // Jobs 2 and 3: a picture that needs no scaling is shown, not recycled.
    @Test
    public void pictureAsWideAsTheViewStaysUsable() throws Exception {
        DrawingView view = canvas(openPicture(photo("fit.jpg", 320, 160)));

        assertEquals(view.getWidth(), view.pBitmap.getWidth());
        assertFalse(view.pBitmap.isRecycled());
    }

    // Job 4: a saved drawing comes back with its background and every shape.
    @Test
    public void savedDrawingOpensWithItsShapes() {
        int id = storeDrawing("Drawing 007", "kept", 200, 100);
        DrawingView view = canvas(openSaved(id));

        assertEquals(200, view.pBitmap.getWidth());
        Line line = view.allLines.get(0);
        assertEquals(10f, line.p1.X, 0f);
        assertEquals(90f, line.p2.X, 0f);
        assertEquals("3 m", line.text);
        assertEquals(4f, line.width, 0f);
        assertFalse(line.showText);
        assertEquals(Color.RED, line.color);
        assertNotNull(line.arrow1Points);
        Angle angle = view.allAngles.get(0);
        assertEquals(90f, Math.abs(angle.sweepAngle), 0.01f);
        assertNotNull(angle.textPoint);
        Polygon polygon = view.allPolygons.get(0);
        assertEquals(3, polygon.corners.size());
        assertEquals(60f, polygon.corners.get(2).Y, 0f);
        assertEquals("2 m²", polygon.text);
        assertEquals("Hall", view.allTexts.get(0).text);
        assertEquals(8f, view.allTexts.get(0).width, 0f);
    }

    // Job 4: the example drawing alone is rescaled to the view.
    @Test
    public void exampleFloorPlanIsRescaled() {
        DrawingView view = canvas(openSaved(storeDrawing("Example floor plan", "plan", 200, 100)));

        assertEquals(view.getWidth(), view.pBitmap.getWidth());
    }

    // Job 6: a stroke over 80 px becomes a line with arrowheads at both ends.
    @Test
    public void strokeBecomesLineWithArrowheads() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 40, 150, 280, 150);

        assertEquals(1, view.allLines.size());
        Line line = view.allLines.get(0);
        assertEquals(40f, line.p1.X, 0.5f);
        assertEquals(99f, line.p1.Y, 0.5f);
        assertEquals(280f, line.p2.X, 0.5f);
        assertEquals(line.p2.X, line.arrow1Points[2], 0.01f);
        assertEquals(line.p1.X, line.arrow2Points[2], 0.01f);
        assertEquals(DrawingMode.None, view.currentDrawing);
    }

    @Test
    public void shortStrokesAreDropped() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 100, 150, 170, 150);
        draw(activity, R.id.fab4, 100, 150, 170, 150);
        draw(activity, R.id.fab2, 100, 100, 100, 180, 180, 180);

        assertTrue(view.allLines.isEmpty());
        assertTrue(view.allTexts.isEmpty());
        assertTrue(view.allAngles.isEmpty());
        assertEquals(DrawingMode.None, view.currentDrawing);
    }

    // Job 7: a bent stroke becomes an angle with its arc and degrees label.
    @Test
    public void bentStrokeBecomesAngleWithLabel() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab2, 40, 60, 40, 300, 290, 300);

        assertEquals(1, view.allAngles.size());
        Angle angle = view.allAngles.get(0);
        assertEquals(40f, angle.p2.X, 25f);
        assertEquals(249f, angle.p2.Y, 25f);
        assertEquals(90f, Math.abs(angle.sweepAngle), 10f);
        assertEquals(Collections.singletonList(Math.abs((int) angle.sweepAngle) + "°"), frame(view));
    }

    // Job 7 and 14: the degrees label obeys the angle's show-label setting.
    @Test
    public void angleLabelIsDrawnOnlyWhenShown() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab2, 40, 60, 40, 300, 290, 300);
        Angle angle = view.allAngles.get(0);

        angle.showText = false;
        assertTrue(frame(view).isEmpty());
        angle.showText = true;
        assertEquals(1, frame(view).size());
    }

    // Job 8: corners are found along the stroke and three or more make a polygon.
    @Test
    public void strokeWithCornersBecomesArea() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab3, 20, 20, 300, 20, 300, 320, 20, 320);

        assertEquals(1, view.allPolygons.size());
        List<Point> corners = view.allPolygons.get(0).corners;
        assertTrue(corners.size() >= 3);
        assertEquals(20f, corners.get(0).X, 0.5f);
        assertEquals(-31f, corners.get(0).Y, 0.5f);
        assertEquals(300f, corners.get(2).X, 25f);
        assertEquals(DrawingMode.None, view.currentDrawing);
    }

    @Test
    public void areaNeedsThreeCornersAndATapEndsIt() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab3, 20, 100, 300, 100);
        assertTrue(view.allPolygons.isEmpty());

        draw(activity, R.id.fab3, 150, 150, 151, 151);
        assertNull(view.currentDrawingPolygon);
        frame(view);
        assertTrue(view.allPolygons.isEmpty());
    }

    // Job 9: a stroke over 80 px becomes a text box.
    @Test
    public void strokeBecomesTextBox() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab4, 60, 200, 260, 200);

        assertEquals(1, view.allTexts.size());
        Text text = view.allTexts.get(0);
        assertEquals(60f, text.p1.X, 0.5f);
        assertEquals(149f, text.p2.Y, 0.5f);
        assertTrue(frame(view).contains("Photo Meter"));
    }

    // Job 10: with no tool a finger pans the photo and two fingers zoom it.
    @Test
    public void fingersPanAndZoomThePhoto() throws Exception {
        DrawingView view = canvas(openPhoto());
        stroke(view, 100, 100, 150, 130);
        float[] origin = view.getConvertedArrayWMatrix(0, 0);
        assertEquals(50f, origin[0], 0.01f);
        assertEquals(81f, origin[1], 0.01f);

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        view.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        float[] a = view.getConvertedArrayWMatrix(0, 0);
        float[] b = view.getConvertedArrayWMatrix(10, 0);
        assertEquals(20f, b[0] - a[0], 0.01f);
    }

    private static MotionEvent pinch(int action, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -half : half);
            coords[i].y = 150;
        }
        return MotionEvent.obtain(0, 1, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // Job 10: the magnifier shows while drawing, follows the finger and leaves its corner.
    @Test
    public void magnifierFollowsTheFinger() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        RoundedView rounded = activity.findViewById(R.id.rounded);
        MagnifyView magnify = activity.findViewById(R.id.magnify_canvas);
        activity.findViewById(R.id.fab1).performClick();

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 60, 60, 0));
        assertEquals(View.VISIBLE, rounded.getVisibility());
        assertEquals(60f, magnify.currentPoint.X, 0f);
        assertEquals(60f, magnify.currentPoint.Y, 0f);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID,
                ((ConstraintLayout.LayoutParams) rounded.getLayoutParams()).rightToRight);

        view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 60, 60, 0));
        assertEquals(View.INVISIBLE, rounded.getVisibility());
    }

    // Job 11: a tap selects a shape, shows its colour and handles, enables the buttons; a handle drags.
    @Test
    public void tapSelectsShapeAndHandleDrags() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        Line line = view.allLines.get(0);
        line.color = Color.BLUE;
        assertFalse(activity.findViewById(R.id.bottom_img_del).isEnabled());

        stroke(view, 160, 160);
        assertEquals(DrawingMode.Edit, view.currentDrawing);
        assertSame(line, view.editLine);
        assertEquals(Color.BLUE, view.colorShape.getColor().getDefaultColor());
        assertTrue(activity.findViewById(R.id.bottom_img_del).isEnabled());
        assertTrue(activity.findViewById(R.id.bottom_img_style).isEnabled());
        assertTrue(activity.findViewById(R.id.bottom_img_text).isEnabled());

        stroke(view, 40, 150, 40, 250);
        assertEquals(40f, line.p1.X, 0.5f);
        assertEquals(199f, line.p1.Y, 0.5f);
        assertEquals(DrawingMode.Edit, view.currentDrawing);

        stroke(view, 160, 320);
        assertNull(view.editLine);
        assertFalse(activity.findViewById(R.id.bottom_img_del).isEnabled());
    }

    @Test
    public void tapPrefersTextThenLineThenAngleThenArea() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab3, 20, 300, 300, 300, 300, 20, 20, 20);
        draw(activity, R.id.fab2, 20, 60, 20, 300, 290, 300);
        draw(activity, R.id.fab1, 20, 300, 280, 300);
        draw(activity, R.id.fab4, 20, 300, 280, 300);

        stroke(view, 150, 300);
        assertEquals(DrawingMode.Text, view.getSelectedMode());
        view.allTexts.clear();
        stroke(view, 150, 300);
        assertEquals(DrawingMode.Line, view.getSelectedMode());
        view.allLines.clear();
        stroke(view, 150, 300);
        assertEquals(DrawingMode.Angle, view.getSelectedMode());
        view.allAngles.clear();
        stroke(view, 150, 300);
        assertEquals(DrawingMode.Polygon, view.getSelectedMode());
    }

    // Job 12: the delete button removes the selected shape.
    @Test
    public void deleteButtonRemovesSelectedShape() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        draw(activity, R.id.fab4, 40, 250, 280, 250);
        stroke(view, 160, 150);

        activity.findViewById(R.id.bottom_img_del).performClick();
        assertTrue(view.allLines.isEmpty());
        assertEquals(1, view.allTexts.size());
        assertEquals(DrawingMode.None, view.currentDrawing);
    }

    // Job 13: the text button labels a text box, a line or an area.
    @Test
    public void textButtonLabelsTheSelectedShape() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        stroke(view, 160, 150);

        activity.findViewById(R.id.bottom_img_text).performClick();
        label(dialog(), "3.5", "m");
        assertEquals("3.5 m", view.allLines.get(0).text);
        assertTrue(frame(view).contains("3.5 m"));

        draw(activity, R.id.fab3, 20, 300, 300, 300, 300, 20, 20, 20);
        stroke(view, 150, 300);
        activity.findViewById(R.id.bottom_img_text).performClick();
        label(dialog(), "12", "m²");
        assertEquals("12 m²", view.allPolygons.get(0).text);

        draw(activity, R.id.fab4, 40, 250, 280, 250);
        stroke(view, 160, 250);
        activity.findViewById(R.id.bottom_img_text).performClick();
        MaterialDialog dialog = dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.text_edittext)).setText("Kitchen");
        press(dialog, DialogAction.POSITIVE);
        assertEquals("Kitchen", view.allTexts.get(0).text);
    }

    private static void label(MaterialDialog dialog, String value, String unit) {
        View custom = dialog.getCustomView();
        ((EditText) custom.findViewById(R.id.text_edittext)).setText(value);
        select(custom.findViewById(R.id.text_units), unit);
        press(dialog, DialogAction.POSITIVE);
    }

    private static void select(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(entry)) {
                spinner.setSelection(i);
                return;
            }
        }
        fail("no entry " + entry);
    }

    // Job 14: the style button sets width and label for a line, width and text for a text box.
    @Test
    public void styleButtonStylesTheSelectedShape() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        stroke(view, 160, 150);

        activity.findViewById(R.id.bottom_img_style).performClick();
        MaterialDialog dialog = dialog();
        Spinner width = dialog.getCustomView().findViewById(R.id.style_linewidth);
        CheckBox show = dialog.getCustomView().findViewById(R.id.style_line_showtext);
        assertEquals("6", width.getSelectedItem().toString());
        assertTrue(show.isChecked());
        select(width, "10");
        show.setChecked(false);
        press(dialog, DialogAction.POSITIVE);
        assertEquals(10f, view.allLines.get(0).width, 0f);
        assertFalse(view.allLines.get(0).showText);

        draw(activity, R.id.fab4, 40, 250, 280, 250);
        stroke(view, 160, 250);
        activity.findViewById(R.id.bottom_img_style).performClick();
        dialog = dialog();
        EditText text = dialog.getCustomView().findViewById(R.id.style_text_text);
        assertEquals("Photo Meter", text.getText().toString());
        select(dialog.getCustomView().findViewById(R.id.style_linewidth), "2");
        text.setText("Door");
        press(dialog, DialogAction.POSITIVE);
        assertEquals(2f, view.allTexts.get(0).width, 0f);
        assertEquals("Door", view.allTexts.get(0).text);
    }

    // Job 14: unticking show-label in the angle style dialog hides the degrees label.
    @Test
    public void angleStyleDialogHidesTheLabel() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab2, 40, 60, 40, 300, 290, 300);
        stroke(view, 40, 180);

        activity.findViewById(R.id.bottom_img_style).performClick();
        MaterialDialog dialog = dialog();
        select(dialog.getCustomView().findViewById(R.id.style_anglewidth), "12");
        ((CheckBox) dialog.getCustomView().findViewById(R.id.style_angle_showtext)).setChecked(false);
        press(dialog, DialogAction.POSITIVE);

        assertEquals(12f, view.allAngles.get(0).width, 0f);
        assertFalse(view.allAngles.get(0).showText);
        assertTrue(frame(view).isEmpty());
    }

    // Job 15: a colour picked from the palette recolours the selection and later shapes.
    @Test
    public void pickedColourRecoloursSelectionAndLaterShapes() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        stroke(view, 160, 150);

        activity.findViewById(R.id.colorChooserBtn).performClick();
        idle(0);
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("[MD_COLOR_CHOOSER]")).getDialog();
        GridView palette = dialog.getCustomView().findViewById(com.afollestad.materialdialogs.commons.R.id.md_grid);
        palette.getChildAt(4).performClick();
        press(dialog, DialogAction.POSITIVE);

        int green = Color.parseColor("#4CAF50");
        assertEquals(green, view.allLines.get(0).color);
        assertEquals(green, view.colorShape.getColor().getDefaultColor());
        draw(activity, R.id.fab4, 40, 250, 280, 250);
        assertEquals(green, view.allTexts.get(0).color);
    }

    // Job 16: Save writes the three images and the rows; a later save updates the same drawing.
    @Test
    public void saveStoresImagesAndRowsThenUpdatesTheSameDrawing() throws Exception {
        DrawingActivity activity = openPhoto();
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        save(activity);

        fPhotoMeter db = new fPhotoMeter(app());
        List<DrawingBean> drawings = db.getDrawings();
        assertEquals(1, drawings.size());
        DrawingBean drawing = drawings.get(0);
        assertEquals("Drawing 001", drawing.title);
        File dir = app().getExternalFilesDir(null);
        for (String suffix : Arrays.asList("", "-anno", "-thumb")) {
            assertTrue(suffix, new File(dir, "img-" + drawing.imagename + suffix + ".jpg").exists());
        }
        assertEquals(1, db.getDrawing(drawing.id).lines.size());

        draw(activity, R.id.fab1, 40, 250, 280, 250);
        save(activity);
        assertEquals(1, db.getDrawings().size());
        assertEquals(2, db.getDrawing(drawing.id).lines.size());
    }

    // Job 16: the annotated image holds the picture from its first row, shapes where drawn on it.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void annotatedImageMatchesThePicture() throws Exception {
        DrawingActivity activity = openPicture(photo("blue.jpg", 640, 480, Color.BLUE));
        draw(activity, R.id.fab1, 40, 150, 280, 150); // the picture's y 99, as it is shown at y 51
        stroke(canvas(activity), 100, 100, 150, 130); // then panned on screen
        save(activity);

        String name = new fPhotoMeter(app()).getDrawings().get(0).imagename;
        Bitmap anno = BitmapFactory.decodeFile(
                new File(app().getExternalFilesDir(null), "img-" + name + "-anno.jpg").getPath());
        assertEquals(240, anno.getHeight());
        assertTrue(Color.blue(anno.getPixel(160, 0)) > 200);
        assertTrue(Color.red(anno.getPixel(160, 99)) > 200);
    }

    private static void save(DrawingActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle(800);
    }

    @Test
    public void backSavesOnlyAChangedDrawing() throws Exception {
        openPhoto().onBackPressed();
        fPhotoMeter db = new fPhotoMeter(app());
        assertTrue(db.getDrawings().isEmpty());

        DrawingActivity activity = openPhoto();
        draw(activity, R.id.fab4, 40, 250, 280, 250);
        activity.onBackPressed();
        assertEquals(1, db.getDrawings().size());
        assertTrue(activity.isFinishing());
    }

    // Job 16 and 4: shapes reopened from a save equal the ones saved.
    @Test
    public void reopenedShapesEqualSavedOnes() throws Exception {
        DrawingActivity activity = openPhoto();
        DrawingView view = canvas(activity);
        draw(activity, R.id.fab3, 20, 20, 300, 20, 300, 320, 20, 320);
        draw(activity, R.id.fab2, 40, 60, 40, 300, 290, 300);
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        draw(activity, R.id.fab4, 40, 250, 280, 250);
        view.allLines.get(0).text = "4 m";
        view.allLines.get(0).showText = false;
        view.allAngles.get(0).width = 10;
        view.allPolygons.get(0).text = "9 m²";
        view.allTexts.get(0).text = "Desk";
        save(activity);

        DrawingView reopened = canvas(openSaved(new fPhotoMeter(app()).getDrawings().get(0).id));
        Line line = reopened.allLines.get(0);
        assertEquals((int) view.allLines.get(0).p2.X, (int) line.p2.X);
        assertEquals("4 m", line.text);
        assertFalse(line.showText);
        Angle angle = reopened.allAngles.get(0);
        assertEquals((int) view.allAngles.get(0).p2.Y, (int) angle.p2.Y);
        assertEquals(10f, angle.width, 0f);
        Polygon polygon = reopened.allPolygons.get(0);
        assertEquals(view.allPolygons.get(0).corners.size(), polygon.corners.size());
        assertEquals((int) view.allPolygons.get(0).corners.get(1).X, (int) polygon.corners.get(1).X);
        assertEquals("9 m²", polygon.text);
        assertEquals("Desk", reopened.allTexts.get(0).text);
        assertEquals(view.allTexts.get(0).color, reopened.allTexts.get(0).color);
    }

    // Job 17: Export writes a JPEG to the PhotoMeter folder and offers to open the gallery.
    @Test
    public void exportWritesJpegAndOpensGallery() throws Exception {
        DrawingActivity activity = openPhoto();
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        shadowOf(activity).clickMenuItem(R.id.action_export);
        idle(800);

        File[] files = new File(Environment.getExternalStorageDirectory(), "PhotoMeter").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("img_\\d{8}_\\d{6}\\.jpg"));
        MaterialDialog dialog = dialog();
        assertEquals(app().getString(R.string.completed), dialog.getTitleView().getText().toString());
        press(dialog, DialogAction.POSITIVE);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals(Uri.parse("content://media/external/images/media"), gallery.getData());
    }

    @Test
    public void exportShowsErrorWhenWritingFails() throws Exception {
        DrawingActivity activity = openPhoto();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PhotoMeter").createNewFile());
        shadowOf(activity).clickMenuItem(R.id.action_export);
        idle(800);

        assertEquals(app().getString(R.string.sorry), dialog().getTitleView().getText().toString());
        assertFalse(activity.exportingDialog.isShowing());
    }

    // Job 18: Share writes a PNG and offers it through a chooser.
    @Test
    public void shareWritesPngAndStartsChooser() throws Exception {
        DrawingActivity activity = openPhoto();
        draw(activity, R.id.fab1, 40, 150, 280, 150);
        shadowOf(activity).clickMenuItem(R.id.action_share);

        File image = new File(Environment.getExternalStorageDirectory(), "Share Image Tutorial/sample_wallpaper.png");
        assertTrue(image.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Stores a drawing with one shape of each kind and its background image; returns its id. */
    private static int storeDrawing(String title, String imagename, int width, int height) {
        Utility.saveImageToExternalFiles(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
                "img-" + imagename + ".jpg", app());
        DrawingBean drawing = new DrawingBean();
        drawing.title = title;
        drawing.imagename = imagename;
        LineBean line = new LineBean();
        line.x1 = 10; line.y1 = 20; line.x2 = 90; line.y2 = 20;
        line.text = "3 m"; line.width = 4; line.color = Color.RED;
        AngleBean angle = new AngleBean();
        angle.x1 = 10; angle.y1 = 10; angle.x2 = 10; angle.y2 = 80; angle.x3 = 80; angle.y3 = 80;
        angle.showtext = true; angle.width = 6;
        PolygonBean polygon = new PolygonBean();
        polygon.points = "(10,10);(60,10);(60,60);";
        polygon.text = "2 m²"; polygon.showtext = true; polygon.width = 6;
        TextBean text = new TextBean();
        text.x1 = 10; text.y1 = 90; text.x2 = 150; text.y2 = 90; text.text = "Hall"; text.width = 8;
        return new fPhotoMeter(app()).createDrawing(drawing, Collections.singletonList(line),
                Collections.singletonList(angle), Collections.singletonList(polygon), Collections.singletonList(text));
    }
}
