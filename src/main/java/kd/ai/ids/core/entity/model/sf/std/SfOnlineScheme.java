/*
 * Carries an online forecast scheme's numeric id, name and config tag, the config_tag that
 * SchemeConfig describes.
 */
package kd.ai.ids.core.entity.model.sf.std;

/** An online sales-forecast scheme. */
public class SfOnlineScheme {
    /**
     * Boxed Integer, so it stays null until an id is set.
     */
    private Integer fschemeid;
    private String fname;
    private String fconfigTag;

    public Integer getFschemeid() {
        return fschemeid;
    }

    public void setFschemeid(Integer fschemeid) {
        this.fschemeid = fschemeid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFconfigTag() {
        return fconfigTag;
    }

    public void setFconfigTag(String fconfigTag) {
        this.fconfigTag = fconfigTag;
    }
}
