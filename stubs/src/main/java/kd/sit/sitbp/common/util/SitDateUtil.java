// Stand-in for the shared tax library's date helpers.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SitDateUtil {

    /** Whether the date lies within [start, end]. */
    public static boolean isCover(Date date, Date start, Date end) {
        return !date.before(start) && !date.after(end);
    }

    /** The day written yyyy-MM-dd, at midnight. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
