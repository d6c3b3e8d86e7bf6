// Stand-in for the host platform's decimal field property (kd.bos.entity.property).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        super("decimal");
    }
}
