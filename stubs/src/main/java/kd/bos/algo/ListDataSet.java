// Stand-in for the platform's data set (this stand-in's own class): rows already read from the
// store; field names are matched without regard to case.
package kd.bos.algo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListDataSet implements DataSet {

    private final List<String> fields;
    private final Iterator<Object[]> rows;

    /** rows: the first element holds the field names. */
    public ListDataSet(List<Object[]> rows) {
        this.fields = Arrays.asList(Arrays.stream(rows.get(0)).map(name -> name.toString().toLowerCase()).toArray(String[]::new));
        this.rows = rows.subList(1, rows.size()).iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Object[] values = rows.next();
        return new Row() {
            @Override
            public Object get(String field) {
                int index = fields.indexOf(field.toLowerCase());
                if (index < 0) {
                    throw new IllegalArgumentException("No field " + field);
                }
                return values[index];
            }

            @Override
            public Long getLong(String field) {
                Object value = get(field);
                return value == null ? null : ((Number) value).longValue();
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        // the rows are in memory
    }
}
