// Stand-in for the platform's query service: flat rows of an entity, one per row or, when a field
// lies in an entry, one per entry row; each column is named by its select string (or its alias),
// a reference gives its id.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new ListDataSet(ObjectStore.flatRows(entityName, selectFields, filters, orderBy));
    }
}
