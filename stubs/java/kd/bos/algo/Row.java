// Stand-in for the host platform's data set row (kd.bos.algo).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
