// Stand-in for the shared tax library's value converter.
package kd.sit.sitbp.common.util.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseDataConverter {

    /** The date in the pattern, e.g. yyyyMMdd; null for no date. */
    public static String formats(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
