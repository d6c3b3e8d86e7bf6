// Stand-in for the host platform's bill view (kd.bos), written from this repo's callers.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

/** The view of a bill form; everything comes from the form view. */
public class BillView extends FormView {
}
