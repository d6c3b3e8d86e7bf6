// Stand-in for the host platform's combo field property (kd.bos.entity.property).
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        super("combo");
    }
}
