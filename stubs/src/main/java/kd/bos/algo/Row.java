// Stand-in for the platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);
}
