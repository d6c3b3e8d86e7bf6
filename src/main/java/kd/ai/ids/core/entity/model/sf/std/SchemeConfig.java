/*
 * Holds one sales-forecast scheme's selections: data source, template, the chosen type fids per
 * dimension, value types, time granularities, and prediction length and stride. It resolves those
 * selections into display names and filtered fid lists against an AppConfig. The resolving methods
 * find the scheme's template through SfAppConfigUtils.findSchemeTemplate using fdatasource and
 * fschemetemplate, so those two fields must be set before any lookup means anything.
 * getFidFTypeMap is the shared type lookup that the dimension methods build on, and it is rebuilt
 * on every call. A missing template or a null selection gives an empty string or an empty list,
 * not an exception.
 */
package kd.ai.ids.core.entity.model.sf.std;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.ai.ids.core.enumtype.DimEnum;
import kd.ai.ids.core.utils.SfAppConfigUtils;

/** Configuration of a standard sales-forecast scheme (config_tag). */
public class SchemeConfig {
    /**
     * Data source id; together with fschemetemplate it picks the template that every name and type
     * lookup below reads.
     */
    private String fdatasource;
    private String ftimefield;
    private String fpricefield;
    private String fschemetemplate;
    /**
     * Selected type fids of the org dimension; getFidListByDim keeps only the ones the template
     * defines, in this list's order.
     */
    private List<String> org;
    /**
     * Plays the same role as org, for the customer dimension.
     */
    private List<String> cust;
    /**
     * Plays the same role as org, for the product dimension.
     */
    private List<String> product;
    /**
     * Shaped as {ftypeFid: [id]} and read through getStandardId; productstandard has the same
     * shape.
     */
    private JSONObject custstandard;
    private JSONObject productstandard;
    /**
     * Selected value-type fids, matched against the template's value types to build names.
     */
    private List<String> fvaluetype;
    /**
     * Selected granularity fids, matched against the app config rather than the template.
     */
    private List<String> ftimegranularity;
    /**
     * Primitive, so it reads 0 until set; the same holds for fpredictstride.
     */
    private int fpredictlength;
    private int fpredictstride;

    public String getFdatasource() {
        return fdatasource;
    }

    public void setFdatasource(String fdatasource) {
        this.fdatasource = fdatasource;
    }

    public String getFtimefield() {
        return ftimefield;
    }

    public void setFtimefield(String ftimefield) {
        this.ftimefield = ftimefield;
    }

    public String getFpricefield() {
        return fpricefield;
    }

    public void setFpricefield(String fpricefield) {
        this.fpricefield = fpricefield;
    }

    public String getFschemetemplate() {
        return fschemetemplate;
    }

    public void setFschemetemplate(String fschemetemplate) {
        this.fschemetemplate = fschemetemplate;
    }

    public List<String> getOrg() {
        return org;
    }

    public void setOrg(List<String> org) {
        this.org = org;
    }

    public List<String> getCust() {
        return cust;
    }

    public void setCust(List<String> cust) {
        this.cust = cust;
    }

    public List<String> getProduct() {
        return product;
    }

    public void setProduct(List<String> product) {
        this.product = product;
    }

    public JSONObject getCuststandard() {
        return custstandard;
    }

    public void setCuststandard(JSONObject custstandard) {
        this.custstandard = custstandard;
    }

    public JSONObject getProductstandard() {
        return productstandard;
    }

    public void setProductstandard(JSONObject productstandard) {
        this.productstandard = productstandard;
    }

    public List<String> getFvaluetype() {
        return fvaluetype;
    }

    public void setFvaluetype(List<String> fvaluetype) {
        this.fvaluetype = fvaluetype;
    }

    public List<String> getFtimegranularity() {
        return ftimegranularity;
    }

    public void setFtimegranularity(List<String> ftimegranularity) {
        this.ftimegranularity = ftimegranularity;
    }

    public int getFpredictlength() {
        return fpredictlength;
    }

    public void setFpredictlength(int fpredictlength) {
        this.fpredictlength = fpredictlength;
    }

    public int getFpredictstride() {
        return fpredictstride;
    }

    public void setFpredictstride(int fpredictstride) {
        this.fpredictstride = fpredictstride;
    }

    /** The names of the types selected for a dimension, or the name of one type. */
    public String getDimName(AppConfig appConfig, DimEnum dim) {
        // Delegates with the dimension's id (org, cust or product), so the result is normally that
        // dimension's '/'-joined selection.
        return getDimName(appConfig, dim.getId());
    }

    /**
     * Checks the type map first, so a dimFid that is itself a type fid yields that one type's
     * name. Otherwise dimFid is read as a dimension id and the selected types' names are joined
     * with "/". For example, cust ["c1","c2"] with names A and B gives "A/B". An id that is
     * neither a type fid nor a dimension gives "".
     */
    public String getDimName(AppConfig appConfig, String dimFid) {
        Map<String, Ftype> ftypeMap = getFidFTypeMap(appConfig);
        if (ftypeMap.containsKey(dimFid)) {
            return ftypeMap.get(dimFid).getFname();
        }
        List<String> names = new ArrayList<>();
        for (String fid : getFidListByDim(dimFid, appConfig)) {
            // get cannot return null here, because getFidListByDim has already dropped any fid the
            // map lacks.
            names.add(ftypeMap.get(fid).getFname());
        }
        return String.join("/", names);
    }

    /**
     * Walks the app config's list, so names follow its order, not the selection order. For
     * example, config [day, week, month] with selection [month, day] gives "day、month". Any null
     * input yields "", and selected fids the config does not contain are dropped.
     */
    public String getFtimegranularityName(AppConfig appConfig) {
        List<String> names = new ArrayList<>();
        if (appConfig != null && appConfig.getFtimegranularity() != null && ftimegranularity != null) {
            for (Ftimegranularity item : appConfig.getFtimegranularity()) {
                if (ftimegranularity.contains(item.getFid())) {
                    names.add(item.getFname());
                }
            }
        }
        return String.join("、", names);
    }

    /**
     * Uses the same matching as getFtimegranularityName, but against the template's value types;
     * if no template is found the result is "".
     */
    public String getFvaluetypeName(AppConfig appConfig) {
        List<String> names = new ArrayList<>();
        Fschemetemplate template = SfAppConfigUtils.findSchemeTemplate(appConfig, fdatasource, fschemetemplate);
        if (template != null && template.getFvaluetype() != null && fvaluetype != null) {
            for (Fvaluetype item : template.getFvaluetype()) {
                if (fvaluetype.contains(item.getFid())) {
                    names.add(item.getFname());
                }
            }
        }
        return String.join("、", names);
    }

    /** All types of the scheme template's dimensions by fid. */
    public Map<String, Ftype> getFidFTypeMap(AppConfig appConfig) {
        // Insertion-ordered by dimension, then by type. If two dimensions share a fid, the later
        // Ftype replaces the value but keeps the first position.
        Map<String, Ftype> map = new LinkedHashMap<>();
        Fschemetemplate template = SfAppConfigUtils.findSchemeTemplate(appConfig, fdatasource, fschemetemplate);
        if (template != null && template.getFdim() != null) {
            for (Fdim dim : template.getFdim()) {
                if (dim.getFtype() != null) {
                    for (Ftype ftype : dim.getFtype()) {
                        map.put(ftype.getFid(), ftype);
                    }
                }
            }
        }
        return map;
    }

    /** The selected type fids of a dimension (org, cust or product) that the template knows. */
    public List<String> getFidListByDim(String dimId, AppConfig appConfig) {
        List<String> selected = null;
        if (DimEnum.ORG.getId().equalsIgnoreCase(dimId)) {
            selected = org;
        } else if (DimEnum.CUST.getId().equalsIgnoreCase(dimId)) {
            selected = cust;
        } else if (DimEnum.PRODUCT.getId().equalsIgnoreCase(dimId)) {
            selected = product;
        }
        List<String> result = new ArrayList<>();
        if (selected != null) {
            Map<String, Ftype> ftypeMap = getFidFTypeMap(appConfig);
            for (String fid : selected) {
                if (ftypeMap.containsKey(fid)) {
                    result.add(fid);
                }
            }
        }
        return result;
    }

    /** The selected type fids of all dimensions, in the order org, cust, product. */
    public List<String> getAllFtypeidList(AppConfig appConfig) {
        // Walks DimEnum in declaration order, so org fids come first; each step rebuilds the type
        // map.
        List<String> result = new ArrayList<>();
        for (DimEnum dim : DimEnum.values()) {
            result.addAll(getFidListByDim(dim.getId(), appConfig));
        }
        return result;
    }

    /** The standard record id of {ftypeFid: [id]}, or null. */
    public String getStandardId(JSONObject standardJo) {
        if (standardJo != null) {
            for (Object value : standardJo.values()) {
                if (value instanceof List && !((List<?>) value).isEmpty()) {
                    return String.valueOf(((List<?>) value).get(0));
                }
            }
        }
        return null;
    }
}
