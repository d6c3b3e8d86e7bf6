package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

/** A dimension (org, cust, product) of a scheme template; its fid is a DimEnum id. */
public class Fdim extends Ftype {
    private List<Ftype> ftype;

    public List<Ftype> getFtype() {
        return ftype;
    }

    public void setFtype(List<Ftype> ftype) {
        this.ftype = ftype;
    }
}
