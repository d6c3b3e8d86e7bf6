// Stand-in for the host platform's text field property (kd.bos.entity.property).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super("text");
    }
}
