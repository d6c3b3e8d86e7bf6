// Stand-in for the host platform's decimal edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
