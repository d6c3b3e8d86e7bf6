// Stand-in for the host platform's list show parameter (kd.bos), written from this repo's callers.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Show parameter of a list: the bill form listed and its list filter. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
