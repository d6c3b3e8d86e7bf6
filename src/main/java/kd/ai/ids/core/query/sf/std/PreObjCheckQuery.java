/*
 * Carries subServiceId, fschemeid and the String list fpreobjcodeList to
 * ISfStandardService.predictObjCheck; PreObjConfigQuery extends it, so the same fields also reach
 * predictObjConfig.
 */
package kd.ai.ids.core.query.sf.std;

import java.util.List;

public class PreObjCheckQuery {
    private String subServiceId;
    private String fschemeid;
    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show
     * here.
     */
    private List<String> fpreobjcodeList;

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

    public List<String> getFpreobjcodeList() {
        return fpreobjcodeList;
    }

    public void setFpreobjcodeList(List<String> fpreobjcodeList) {
        this.fpreobjcodeList = fpreobjcodeList;
    }
}
