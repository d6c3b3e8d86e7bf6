// Stand-in for the host platform's form root container (kd.bos), written from this repo's callers.
package kd.bos.form.container;

/** The root container of a form. */
public class FormRoot extends Container {
}
