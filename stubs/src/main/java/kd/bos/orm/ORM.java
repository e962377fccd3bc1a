// Stand-in for the platform's ORM entry: ids for new rows from the store's sequence.
package kd.bos.orm;

import kd.bos.db.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return Store.genLongIds(count);
    }
}
