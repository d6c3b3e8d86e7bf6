package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

public class Fschemetemplate {
    private String fid;
    private String fname;
    private Boolean fisdefault;
    private List<Fdim> fdim;
    private List<Fvaluetype> fvaluetype;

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

    public Boolean getFisdefault() {
        return fisdefault;
    }

    public void setFisdefault(Boolean fisdefault) {
        this.fisdefault = fisdefault;
    }

    public List<Fdim> getFdim() {
        return fdim;
    }

    public void setFdim(List<Fdim> fdim) {
        this.fdim = fdim;
    }

    public List<Fvaluetype> getFvaluetype() {
        return fvaluetype;
    }

    public void setFvaluetype(List<Fvaluetype> fvaluetype) {
        this.fvaluetype = fvaluetype;
    }
}
