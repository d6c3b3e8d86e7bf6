package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

public class Ftype {
    private String fid;
    private String fname;
    private String fentityid;
    private String forgfuncid;
    private Boolean fisdefault;
    private boolean fisgroup;
    private String fstandardentityid;
    private List<String> fvaluetypeid;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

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

    public Boolean getFisdefault() {
        return fisdefault;
    }

    public void setFisdefault(Boolean fisdefault) {
        this.fisdefault = fisdefault;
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
