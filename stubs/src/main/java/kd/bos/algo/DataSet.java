// Stand-in for the platform's data set: rows read one after another.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    DataSet copy();

    int count(String field, boolean distinct);

    @Override
    void close();
}
