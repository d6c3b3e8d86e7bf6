// Stand-in for the host platform's multi-value combo edit control (kd.bos), written from this repo's callers.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
