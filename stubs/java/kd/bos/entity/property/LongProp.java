// Stand-in for the host platform's long field property (kd.bos.entity.property).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super("long");
    }
}
