// Stand-in for the host platform's enable/disable operation (kd.bos.entity.operate): the operation source handed to the plug-ins.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class StatusConvert {
    private String type;
    private ListSelectedRowCollection listSelectedData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
