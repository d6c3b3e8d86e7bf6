package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

public class Fdatasources {
    private String fid;
    private String fname;
    private Boolean fisdefault;
    private List<Fschemetemplate> fschemetemplate;
    private List<Ftimefield> ftimefield;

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

    public List<Fschemetemplate> getFschemetemplate() {
        return fschemetemplate;
    }

    public void setFschemetemplate(List<Fschemetemplate> fschemetemplate) {
        this.fschemetemplate = fschemetemplate;
    }

    public List<Ftimefield> getFtimefield() {
        return ftimefield;
    }

    public void setFtimefield(List<Ftimefield> ftimefield) {
        this.ftimefield = ftimefield;
    }
}
