/*
 * Robolectric tests of the drawing store. One test takes a drawing with one line, angle, area and
 * text through create, read back, update, delete and clear on fPhotoMeter, checking which fields
 * survive. The other writes an area through ePhotoMeter from its points alone and checks the
 * defaults it loads with.
 */
package com.weltenia.photometer.db;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class fPhotoMeterTest {

    /**
     * Every field is fixed except x1 and text, so x1 tells rows apart after a read.
     */
    private static LineBean line(int x1, String text) {
        LineBean line = new LineBean();
        line.x1 = x1; line.y1 = 2; line.x2 = 300; line.y2 = 4;
        line.color = 0xFF112233; line.text = text; line.width = 2.5f;
        return line;
    }

    // Job 19: drawings are created, read back whole, updated, deleted and cleared.
    @Test
    public void storesReadsUpdatesAndDeletesDrawings() {
        fPhotoMeter db = new fPhotoMeter(RuntimeEnvironment.getApplication());
        DrawingBean drawing = new DrawingBean();
        drawing.title = "Drawing 001";
        drawing.imagename = "0101";
        AngleBean angle = new AngleBean();
        angle.x3 = 7; angle.y3 = 8; angle.showtext = true; angle.width = 6;
        PolygonBean polygon = new PolygonBean();
        polygon.points = "(1,2);(3,4);(5,6);"; polygon.text = ""; polygon.width = 3;
        TextBean text = new TextBean();
        text.x2 = 9; text.text = "Hall"; text.width = 6; text.color = -1;
        drawing.id = db.createDrawing(drawing, Collections.singletonList(line(1, "3 m")),
                Collections.singletonList(angle), Collections.singletonList(polygon), Collections.singletonList(text));

        DrawingBean read = db.getDrawing(drawing.id);
        assertEquals("Drawing 001", read.title);
        assertEquals("0101", read.imagename);
        assertNotNull(read.changed_tm);
        LineBean line = read.lines.get(0);
        assertEquals(1, line.x1);
        assertEquals(0xFF112233, line.color);
        assertEquals("3 m", line.text);
        // showtext is never set on the line, so it reads back false.
        assertFalse(line.showtext);
        assertEquals(2.5f, line.width, 0f);
        assertEquals(8, read.angles.get(0).y3);
        assertTrue(read.angles.get(0).showtext);
        // The stored points string comes back as flat x,y coordinates: three pairs give six
        // floats.
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, read.polygons.get(0).string2Array(), 0f);
        // This area never sets showtext and reads back false, unlike the points-only area in the
        // next test.
        assertFalse(read.polygons.get(0).showtext);
        assertEquals("Hall", read.texts.get(0).text);
        assertEquals(-1, read.texts.get(0).color);

        // Saving under the same id replaces each list: two lines take the place of one, and empty
        // angle and area lists clear them.
        db.saveDrawing(drawing, Arrays.asList(line(5, ""), line(6, "")), Collections.<AngleBean>emptyList(),
                Collections.<PolygonBean>emptyList(), Collections.singletonList(text));
        read = db.getDrawing(drawing.id);
        assertEquals(2, read.lines.size());
        // Lines read back in the order they were saved, so x1 5 comes first.
        assertEquals(5, read.lines.get(0).x1);
        assertTrue(read.angles.isEmpty());
        assertTrue(read.polygons.isEmpty());
        assertEquals(1, read.texts.size());

        // Creating from the same bean again yields a second id, so deleting the first leaves
        // exactly that one.
        int other = db.createDrawing(drawing, Collections.<LineBean>emptyList(), Collections.<AngleBean>emptyList(),
                Collections.<PolygonBean>emptyList(), Collections.<TextBean>emptyList());
        db.deleteDrawing(drawing.id);
        assertEquals(1, db.getDrawings().size());
        assertEquals(other, db.getDrawings().get(0).id);

        db.deleteAllRecords();
        assertTrue(db.getDrawings().isEmpty());
    }

    // An area stored from its points alone loads with a new area's label settings and width.
    @Test
    public void areaStoredFromPointsAloneLoads() {
        ePhotoMeter entity = new ePhotoMeter(RuntimeEnvironment.getApplication());
        // The 7 passed here is the key that getPolygons(7) reads the area back by.
        entity.insertPolygon("(1,2);(3,4);(5,6);", 7, 0xFF112233);

        PolygonBean polygon = entity.getPolygons(7).get(0);
        // Loading supplies an empty label, a shown label and a width of 6.
        assertEquals("", polygon.text);
        assertTrue(polygon.showtext);
        assertEquals(6f, polygon.width, 0f);
    }
}
