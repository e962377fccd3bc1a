// Stand-in for the platform's data set row.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Long getLong(String field);
}
