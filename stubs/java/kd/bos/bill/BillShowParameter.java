// Stand-in for the host platform's bill show parameter (kd.bos), written from this repo's callers.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameter of a bill: the record's pk (the open status is not kept). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setStatus(OperationStatus status) {
    }
}
