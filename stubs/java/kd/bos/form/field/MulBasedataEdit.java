// Stand-in for the host platform's multi base-data edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

public class MulBasedataEdit extends FieldEdit {
}
