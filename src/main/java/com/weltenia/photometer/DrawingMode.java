/*
 * Lists six modes: none, line, angle, polygon, text and edit.
 */
package com.weltenia.photometer;

public enum DrawingMode { None, Line, Angle, Polygon, Text, Edit }
