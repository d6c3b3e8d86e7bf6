package kd.ai.ids.core.query.sf.std;

import java.util.List;

public class PreObjConfigQuery {
    private String subServiceId;
    private String fschemeid;
    private String fuserid;
    private String fusername;
    private List<String> fpreobjcodeList;
    private String faction;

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

    public String getFuserid() {
        return fuserid;
    }

    public void setFuserid(String fuserid) {
        this.fuserid = fuserid;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public List<String> getFpreobjcodeList() {
        return fpreobjcodeList;
    }

    public void setFpreobjcodeList(List<String> fpreobjcodeList) {
        this.fpreobjcodeList = fpreobjcodeList;
    }

    public String getFaction() {
        return faction;
    }

    public void setFaction(String faction) {
        this.faction = faction;
    }
}
