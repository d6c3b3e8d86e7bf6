// Stand-in for the host platform's multi-select combo property (kd.bos.entity.property): values ",a,b,".
package kd.bos.entity.property;

public class MulComboProp extends FieldProp {
    public MulComboProp() {
        super("mulcombo");
    }
}
