/*
 * Turns a past Date into a relative phrase such as "3 days ago" in English or Turkish. toDuration
 * finds the largest unit that fits the elapsed time and stores the count, unit and index in static
 * fields. getTimeAgoLocalized calls it first and then builds the phrase from those fields, so the
 * two share state across all callers.
 */
package com.weltenia.photometer;

import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
   TimeAgo
   Description: Android for time conversion
   Usage : TimeAgo.getTimeAgoLocalized("en", new Date());
 */

class TimeAgo
{

    /**
     * Unit lengths in milliseconds, largest first, with a month taken as 30 days and a year as
     * 365; the order must match both word lists.
     */
    private static final List<Long> times = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1) );

    private static final List<String> timesString = Arrays.asList(
            "year","month","day","hour","minute","second" );

    private static final List<String> timesString_tr = Arrays.asList(
            "yıl","ay","gün","saat","dakika","saniye" );

    private static DateUnit m_unit;

    private static long m_count;

    private static int m_index;

    /*
     * param d (Date)
    */
    private static String toDuration(Date d)
    {
        long duration = new Date().getTime() - d.getTime();

        StringBuilder res = new StringBuilder();
        for(int i=0;i< times.size(); i++)
        {
            Long current = times.get(i);
            // Integer division: 90 minutes is 5,400,000 ms, which gives 0 for year, month and day
            // and 1 for hour, so the result is "1 hour ago".
            long temp = duration/current;
            if(temp>0)
            {
                m_count = temp;
                // Indexes DateUnit by position, so that enum's order must follow the times list.
                m_unit = DateUnit.values()[i];
                m_index = i;
                res.append(temp).append(" ").append( timesString.get(i)).append( temp != 1 ? "s" : "").append(" ago");
                break;
            }
        }
        // Nothing matches when under one second has elapsed or the date lies in the future, since
        // a negative duration divides to zero or below.
        if("".equals(res.toString()))
        {
            m_count=0;
            m_index=5;
            m_unit = DateUnit.SECOND;
            return "0 seconds ago";
        }
        else
        {
            return res.toString();
        }
    }

    /*
     * param lang (String)
     * param d (Date) (convert in local time)
    */
    static String getTimeAgoLocalized(String lang, Date d)
    {
        StringBuilder res = new StringBuilder();
        toDuration(d);

        // Turkish output takes no plural ending; any other language code gets the English words.
        if(lang.equals("tr")) {
            res.append(m_count).append(" ").append(timesString_tr.get(m_index)).append(" önce");
        }
        else
            res.append(m_count).append(" ").append( timesString.get(m_index)).append( m_count != 1 ? "s" : "").append(" ago");

        return res.toString();
    }

    /**
     * Logs phrases for fixed sample dates in both languages.
     */
    static void main() {

        Log.d("pmlog", getTimeAgoLocalized("tr",Utility.getDateTime("2016-10-19 19:00:00")));
        Log.d("pmlog", getTimeAgoLocalized("tr",Utility.getDateTime("2017-05-19 19:00:00")));
        Log.d("pmlog", getTimeAgoLocalized("tr",Utility.getDateTime("2017-06-19 03:54:12")));
        Log.d("pmlog", getTimeAgoLocalized("tr",Utility.getDateTime("2017-06-11 21:00:00")));
        Log.d("pmlog", getTimeAgoLocalized("en",Utility.getDateTime("2016-10-19 19:00:00")));
        Log.d("pmlog", getTimeAgoLocalized("en",Utility.getDateTime("2017-05-19 19:00:00")));
        Log.d("pmlog", getTimeAgoLocalized("en",Utility.getDateTime("2017-06-19 03:54:12")));
        Log.d("pmlog", getTimeAgoLocalized("en",Utility.getDateTime("2017-06-11 21:00:00")));

    }

}
