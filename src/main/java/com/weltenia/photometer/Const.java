/*
 * Keeps one shared static integer constant, CIRCLE_R, set to 40.
 */
package com.weltenia.photometer;

class Const {
    static final int CIRCLE_R = 40;
}
