// Stand-in for the platform's data set (this stand-in's own class): rows already read from the
// store; field names are matched without regard to case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ListDataSet implements DataSet {

    private final List<String> fields;
    private final List<Object[]> rows;
    private int position;

    /** rows: the first element holds the field names. */
    public ListDataSet(List<Object[]> rows) {
        this.fields = Arrays.asList(Arrays.stream(rows.get(0)).map(name -> name.toString().toLowerCase()).toArray(String[]::new));
        this.rows = rows.subList(1, rows.size());
    }

    private ListDataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(position++);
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

            @Override
            public String getString(String field) {
                Object value = get(field);
                return value == null ? null : value.toString();
            }

            @Override
            public Date getDate(String field) {
                return (Date) get(field);
            }

            @Override
            public BigDecimal getBigDecimal(String field) {
                Object value = get(field);
                return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A data set of the rows not yet read. */
    @Override
    public DataSet copy() {
        return new ListDataSet(fields, rows.subList(position, rows.size()));
    }

    /** The number of rows not yet read, or of their distinct values of the field. */
    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - position;
        }
        int index = fields.indexOf(field.toLowerCase());
        Set<Object> values = new HashSet<>();
        rows.subList(position, rows.size()).forEach(row -> values.add(row[index]));
        return values.size();
    }

    @Override
    public void close() {
        // the rows are in memory
    }
}
