/*
 * A data source option: fid, fname and fisdefault inherited from Fpricefield, plus its lists of
 * scheme templates and time fields, each null until set.
 */
package kd.ai.ids.core.entity.model.sf.std;

import java.util.List;

public class Fdatasources extends Fpricefield {
    private List<Fschemetemplate> fschemetemplate;
    private List<Ftimefield> ftimefield;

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
