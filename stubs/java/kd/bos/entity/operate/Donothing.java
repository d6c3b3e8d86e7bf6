// Stand-in for the host platform's do-nothing operation (kd.bos.entity.operate): the operation source handed to the plug-ins.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class Donothing {
    private String operateKey;
    private ListSelectedRowCollection listSelectedData;
    private ListSelectedRow listFocusRow;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
