/*
 * An option within a dimension: Fpricefield's id, name and default flag, plus entity ids, a group
 * flag and a list of value-type ids. Fdim extends it and keeps a list of these.
 */
package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

public class Ftype extends Fpricefield {
    private String fentityid;
    private String forgfuncid;
    /**
     * A primitive boolean, unlike the inherited boxed fisdefault, so it reads false when unset;
     * isFisgroup is its getter.
     */
    private boolean fisgroup;
    private String fstandardentityid;
    /**
     * Holds ids only, as strings; no Fvaluetype objects are held here, and the list is null until
     * set.
     */
    private List<String> fvaluetypeid;

    public String getFentityid() {
        return fentityid;
    }

    public void setFentityid(String fentityid) {
        this.fentityid = fentityid;
    }

    public String getForgfuncid() {
        return forgfuncid;
    }

    public void setForgfuncid(String forgfuncid) {
        this.forgfuncid = forgfuncid;
    }

    public boolean isFisgroup() {
        return fisgroup;
    }

    public void setFisgroup(boolean fisgroup) {
        this.fisgroup = fisgroup;
    }

    public String getFstandardentityid() {
        return fstandardentityid;
    }

    public void setFstandardentityid(String fstandardentityid) {
        this.fstandardentityid = fstandardentityid;
    }

    public List<String> getFvaluetypeid() {
        return fvaluetypeid;
    }

    public void setFvaluetypeid(List<String> fvaluetypeid) {
        this.fvaluetypeid = fvaluetypeid;
    }
}
