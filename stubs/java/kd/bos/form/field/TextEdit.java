// Stand-in for the host platform's text edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
