package kd.ai.ids.core.constants;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** Constants of the IDS app. */
public final class AppConstants {
    /** User id of the platform administrator, who runs the scheduled tasks. */
    public static final long ADMINISTRATOR_FID = 1L;

    /** Algorithm error metrics of a model (keys of the algorithm error rows). */
    public static final String[] ALGORITHM_ERROR_ARR = {"mape", "wmape", "wmape_amt", "rmse"};

    /** java.sql.Types codes by kind of business-object field. */
    public static final Collection<Integer> INT_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.INTEGER, Types.SMALLINT, Types.TINYINT));
    public static final Collection<Integer> LONG_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.BIGINT));
    public static final Collection<Integer> FLOAT_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.DECIMAL, Types.NUMERIC, Types.FLOAT, Types.DOUBLE, Types.REAL));
    public static final Collection<Integer> CHAR_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB));
    public static final Collection<Integer> DATE_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.DATE));
    public static final Collection<Integer> DATETIME_LIST = Collections.unmodifiableList(
            Arrays.asList(Types.TIMESTAMP, Types.TIME));

    private AppConstants() {
    }
}
