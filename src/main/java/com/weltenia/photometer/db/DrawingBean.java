/*
 * Plain record of one drawing: id, title, image name and change time, its line, angle, text and
 * polygon lists, and a selected flag that starts false.
 */
package com.weltenia.photometer.db;

import java.util.Date;
import java.util.List;

public class DrawingBean {

    public int id;
    public String title;
    public String imagename;
    public Date changed_tm;
    public List<LineBean> lines;
    public List<AngleBean> angles;
    public List<TextBean> texts;
    public List<PolygonBean> polygons;

    public boolean selected = false;

}
