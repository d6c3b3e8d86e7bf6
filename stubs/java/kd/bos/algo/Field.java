// Stand-in for the host platform's data set column (kd.bos.algo).
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType type) {
        this.name = name;
        this.dataType = type == null ? DataType.StringType : type;
    }

    public Field(String name, DataType type, boolean nullable) {
        this(name, type);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
