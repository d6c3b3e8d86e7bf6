// Stand-in for the host platform's entry column layout metadata (kd.bos), written from this repo's callers.
package kd.bos.metadata.form.control;

/** Layout of one entry column. */
public class EntryFieldAp extends FieldAp {
}
