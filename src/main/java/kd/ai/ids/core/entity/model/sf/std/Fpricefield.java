/*
 * Base option bean for the app's configuration lists, holding an id, a name and a default flag;
 * Ftimefield, Fvaluetype, Ftype and others extend it.
 */
package kd.ai.ids.core.entity.model.sf.std;

public class Fpricefield {
    private String fid;
    private String fname;
    /**
     * A boxed Boolean, so it can be null as well as true or false; unboxing a null throws.
     */
    private Boolean fisdefault;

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
}
