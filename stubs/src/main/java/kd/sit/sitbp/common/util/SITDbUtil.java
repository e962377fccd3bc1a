// Stand-in for the shared tax library's SQL helper: the SQL runs as written on the store, in the
// thread's transaction when one is open.
package kd.sit.sitbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;

public class SITDbUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new ListDataSet(Store.query(sql, params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Store.executeBatch(sql, paramsList);
    }
}
