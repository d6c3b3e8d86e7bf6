// Stand-in for the host platform's bill show parameter (kd.bos), written from this repo's callers.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameter of a bill: the record's pk and the open status. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status;

    public BillShowParameter() {
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
