/*
 * Carries subServiceId, fschemeid, current, needRecord and a list of DimValuesDTO to
 * ISfStandardService.getCurrPredictObjList and getPredictObjConfigList; StandardFilterItemQuery
 * extends it with more filter fields.
 */
package kd.ai.ids.core.query.sf.std;

import java.util.List;

public class PreObjListQuery {
    private String subServiceId;
    private String fschemeid;
    /**
     * Boxed, so an unset current or needRecord reads as null rather than 0 or false, and unboxing
     * it then throws NullPointerException.
     */
    private Long current;
    private Boolean needRecord;
    private List<DimValuesDTO> fdimvaluesList;

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getFschemeid() {
        return fschemeid;
    }

    public void setFschemeid(String fschemeid) {
        this.fschemeid = fschemeid;
    }

    public Long getCurrent() {
        return current;
    }

    public void setCurrent(Long current) {
        this.current = current;
    }

    public Boolean getNeedRecord() {
        return needRecord;
    }

    public void setNeedRecord(Boolean needRecord) {
        this.needRecord = needRecord;
    }

    public List<DimValuesDTO> getFdimvaluesList() {
        return fdimvaluesList;
    }

    public void setFdimvaluesList(List<DimValuesDTO> fdimvaluesList) {
        this.fdimvaluesList = fdimvaluesList;
    }
}
