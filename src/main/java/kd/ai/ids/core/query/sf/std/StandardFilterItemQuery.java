package kd.ai.ids.core.query.sf.std;

import java.util.List;
import java.util.Map;

public class StandardFilterItemQuery {
    private String subServiceId;
    private String fschemeid;
    private Long current;
    private Long size;
    private Boolean needRecord;
    private String orderByExpr;
    private String filters;
    private String startTime;
    private String endTime;
    private List<DimValuesDTO> fdimvaluesList;
    private String requestId;
    private long total;
    private String fcreator;
    private String fcreatorname;
    private Map<String, Map<String, String>> ftypeFidFnameMap;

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

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Boolean getNeedRecord() {
        return needRecord;
    }

    public void setNeedRecord(Boolean needRecord) {
        this.needRecord = needRecord;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public List<DimValuesDTO> getFdimvaluesList() {
        return fdimvaluesList;
    }

    public void setFdimvaluesList(List<DimValuesDTO> fdimvaluesList) {
        this.fdimvaluesList = fdimvaluesList;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getFcreator() {
        return fcreator;
    }

    public void setFcreator(String fcreator) {
        this.fcreator = fcreator;
    }

    public String getFcreatorname() {
        return fcreatorname;
    }

    public void setFcreatorname(String fcreatorname) {
        this.fcreatorname = fcreatorname;
    }

    public Map<String, Map<String, String>> getFtypeFidFnameMap() {
        return ftypeFidFnameMap;
    }

    public void setFtypeFidFnameMap(Map<String, Map<String, String>> ftypeFidFnameMap) {
        this.ftypeFidFnameMap = ftypeFidFnameMap;
    }
}
