// Stand-in for the shared tax library's constants.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public class SITConstants {

    public static final DBRoute SIT_ROUTE = DBRoute.of("sit");
}
