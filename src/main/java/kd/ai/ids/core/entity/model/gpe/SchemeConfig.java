/*
 * Holds a prediction scheme's configuration as a mutable bean. A field that takes one column name
 * is a single string, and one that takes several is a list: ftargetfield, fpreobjfield and
 * fdimfield, plus six lists whose names combine static, time_vary_known or time_vary_unknown with
 * cats or reals. Lengths are ints, while the start date and granularity are text. falgorithmconfig
 * stays a raw JSONObject, so any algorithm's settings pass through without a typed class.
 */
package kd.ai.ids.core.entity.model.gpe;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/** Configuration of a GPE prediction scheme (config_tag). */
public class SchemeConfig {
    private String ftimefield;
    /**
     * The list fields are null until set, so an absent list differs from an empty one.
     */
    private List<String> ftargetfield;
    private List<String> fpreobjfield;
    private List<String> fdimfield;
    /**
     * The primitive int fields read 0 when unset, so a length of 0 cannot be told apart from a
     * missing one.
     */
    private int fvalidationlength;
    /**
     * Kept as text, not an enum, so any string is accepted.
     */
    private String ftimegranularity;
    private int fpredictlength;
    /**
     * A date kept as text; its format is not checked here.
     */
    private String fpredictstartdate;
    /**
     * Getter and setter names keep the underscore, as in getFstatic_cats, so the bean property is
     * fstatic_cats; renaming them changes that property name.
     */
    private List<String> fstatic_cats;
    private List<String> fstatic_reals;
    private List<String> ftime_vary_known_cats;
    private List<String> ftime_vary_known_reals;
    private List<String> ftime_vary_unknown_cats;
    private List<String> ftime_vary_unknown_reals;
    private List<String> falgorithm;
    /**
     * Callers read nested keys themselves; a fastjson JSONObject returns null for a key it lacks.
     */
    private JSONObject falgorithmconfig;

    public String getFtimefield() {
        return ftimefield;
    }

    public void setFtimefield(String ftimefield) {
        this.ftimefield = ftimefield;
    }

    public List<String> getFtargetfield() {
        return ftargetfield;
    }

    public void setFtargetfield(List<String> ftargetfield) {
        this.ftargetfield = ftargetfield;
    }

    public List<String> getFpreobjfield() {
        return fpreobjfield;
    }

    public void setFpreobjfield(List<String> fpreobjfield) {
        this.fpreobjfield = fpreobjfield;
    }

    public List<String> getFdimfield() {
        return fdimfield;
    }

    public void setFdimfield(List<String> fdimfield) {
        this.fdimfield = fdimfield;
    }

    public int getFvalidationlength() {
        return fvalidationlength;
    }

    public void setFvalidationlength(int fvalidationlength) {
        this.fvalidationlength = fvalidationlength;
    }

    public String getFtimegranularity() {
        return ftimegranularity;
    }

    public void setFtimegranularity(String ftimegranularity) {
        this.ftimegranularity = ftimegranularity;
    }

    public int getFpredictlength() {
        return fpredictlength;
    }

    public void setFpredictlength(int fpredictlength) {
        this.fpredictlength = fpredictlength;
    }

    public String getFpredictstartdate() {
        return fpredictstartdate;
    }

    public void setFpredictstartdate(String fpredictstartdate) {
        this.fpredictstartdate = fpredictstartdate;
    }

    public List<String> getFstatic_cats() {
        return fstatic_cats;
    }

    public void setFstatic_cats(List<String> fstatic_cats) {
        this.fstatic_cats = fstatic_cats;
    }

    public List<String> getFstatic_reals() {
        return fstatic_reals;
    }

    public void setFstatic_reals(List<String> fstatic_reals) {
        this.fstatic_reals = fstatic_reals;
    }

    public List<String> getFtime_vary_known_cats() {
        return ftime_vary_known_cats;
    }

    public void setFtime_vary_known_cats(List<String> ftime_vary_known_cats) {
        this.ftime_vary_known_cats = ftime_vary_known_cats;
    }

    public List<String> getFtime_vary_known_reals() {
        return ftime_vary_known_reals;
    }

    public void setFtime_vary_known_reals(List<String> ftime_vary_known_reals) {
        this.ftime_vary_known_reals = ftime_vary_known_reals;
    }

    public List<String> getFtime_vary_unknown_cats() {
        return ftime_vary_unknown_cats;
    }

    public void setFtime_vary_unknown_cats(List<String> ftime_vary_unknown_cats) {
        this.ftime_vary_unknown_cats = ftime_vary_unknown_cats;
    }

    public List<String> getFtime_vary_unknown_reals() {
        return ftime_vary_unknown_reals;
    }

    public void setFtime_vary_unknown_reals(List<String> ftime_vary_unknown_reals) {
        this.ftime_vary_unknown_reals = ftime_vary_unknown_reals;
    }

    public List<String> getFalgorithm() {
        return falgorithm;
    }

    public void setFalgorithm(List<String> falgorithm) {
        this.falgorithm = falgorithm;
    }

    public JSONObject getFalgorithmconfig() {
        return falgorithmconfig;
    }

    public void setFalgorithmconfig(JSONObject falgorithmconfig) {
        this.falgorithmconfig = falgorithmconfig;
    }
}
