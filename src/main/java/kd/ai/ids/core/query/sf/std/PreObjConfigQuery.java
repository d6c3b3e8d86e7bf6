/*
 * Adds the strings fuserid, fusername and faction to the inherited PreObjCheckQuery fields, so
 * ISfStandardService.predictObjConfig gets one object with all six; none of them is checked or
 * defaulted.
 */
package kd.ai.ids.core.query.sf.std;

public class PreObjConfigQuery extends PreObjCheckQuery {
    private String fuserid;
    private String fusername;
    private String faction;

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

    public String getFaction() {
        return faction;
    }

    public void setFaction(String faction) {
        this.faction = faction;
    }
}
