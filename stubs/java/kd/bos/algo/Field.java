// Stand-in for the host platform's data set column (kd.bos.algo).
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType type) {
        this(name, type, true);
    }

    public Field(String name, DataType type, boolean nullable) {
        this.name = name;
        this.dataType = type == null ? DataType.StringType : type;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }
}
