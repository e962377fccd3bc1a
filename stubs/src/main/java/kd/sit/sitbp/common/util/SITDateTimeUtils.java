// Stand-in for the shared tax library's date helpers.
package kd.sit.sitbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SITDateTimeUtils {

    public static Date addSecond(Date date, long seconds) {
        return new Date(date.getTime() + TimeUnit.SECONDS.toMillis(seconds));
    }

    /** Whole days from the first date to the second (negative when the second is earlier). */
    public static long dateDiff(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
