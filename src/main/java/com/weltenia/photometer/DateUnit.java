/*
 * Lists six calendar and clock units, from years down to seconds.
 */
package com.weltenia.photometer;

enum DateUnit {
        YEAR,
        MONTH,
        DAY,
        HOUR,
        MINUTE,
        SECOND
    }
