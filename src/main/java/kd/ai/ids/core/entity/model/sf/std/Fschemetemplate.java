/*
 * A scheme template option: fid, fname and fisdefault from Fpricefield, plus its dimensions and
 * value types; each Fdim in turn lists its own Ftype entries.
 */
package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

public class Fschemetemplate extends Fpricefield {
    private List<Fdim> fdim;
    private List<Fvaluetype> fvaluetype;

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
