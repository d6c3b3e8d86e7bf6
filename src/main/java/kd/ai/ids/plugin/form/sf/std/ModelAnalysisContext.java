/*
 * Keeps a model-analysis form's selection state in an IdsPageCache so that it survives between
 * requests. The state covers the sub-service id, the current model type and prediction time type,
 * the current and default filter queries, three trend-data strings and the paging values. Each
 * value is stored as a string under a fixed key. The two filter queries are written as fastjson
 * JSON and read back through the cache's getAsObject. The cache passed to the constructor is the
 * only state, so two contexts built on one cache see the same values.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.sf.std.StandardFilterItemQuery;

public class ModelAnalysisContext {

    /**
     * Backing store for every getter and setter; the class keeps no other copy of any value.
     */
    private final IdsPageCache cache;

    private static final String KEY_CACHE_CURRENT_FMODELTYPEID = "currentFmodeltypeid";


    private static final String KEY_CACHE_CURRENT_FPRETIMETYPE = "currentFpretimetype";

    /**
     * This key text matches the one PredictDetailEntryGrid reads from its view's page cache, so
     * renaming one side alone would stop them matching.
     */
    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";

    private static final String KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY = "defaultFilterItemQuery";
    private static final String KEY_CURRENT_ANA_YEAR_TREND_DATA = "CurrentAnaYearTrendData";
    private static final String KEY_CURRENT_ANA_LAST_TREND_DATA = "CurrentAnaLastTrendData";
    private static final String KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA = "CurrentAnaLastTrendDetailData";


    private static final String KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT = "currentLastDetailBaseResult";

    private static final String KEY_PAGE_SIZE = "pageSize";
    private static final String KEY_PAGE_INDEX = "pageIndex";

    public ModelAnalysisContext(IdsPageCache cache) {
        this.cache = cache;
    }

    public IdsPageCache getCache() {
        return cache;
    }

    public String getSubServiceId() {
        // Unlike the other entries, this key is written inline, so the getter and setter must keep
        // the same literal.
        return this.getCache().get("subServiceId");
    }
    public void setSubServiceId(String subServiceId) {
        this.getCache().put("subServiceId", subServiceId);
    }
    public String getCurModelTypeId() {
        return this.getCache().get(KEY_CACHE_CURRENT_FMODELTYPEID);
    }

    public void setCurModelTypeId(String currentFmodeltypeid) {
        this.getCache().put(KEY_CACHE_CURRENT_FMODELTYPEID, currentFmodeltypeid);
    }


    public String getCurPreTimeType() {
        return this.getCache().get(KEY_CACHE_CURRENT_FPRETIMETYPE);
    }

    public void setCurPreTimeType(String currentFpretimetype) {
        this.getCache().put(KEY_CACHE_CURRENT_FPRETIMETYPE, currentFpretimetype);
    }
    public StandardFilterItemQuery getCurFilterItemQuery() {
        // Rebuilds the query from the JSON text that the matching setter stored.
        return this.getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, StandardFilterItemQuery.class);
    }

    public void setCurFilterItemQuery(StandardFilterItemQuery filterItemQuery) {
        // Stores a JSON snapshot, so later changes to the passed object are not seen until this
        // setter is called again.
        this.getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSON.toJSONString(filterItemQuery));
    }


    public StandardFilterItemQuery getDefaultFilterItemQuery() {
        return this.getCache().getAsObject(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY, StandardFilterItemQuery.class);
    }

    public void setDefaultFilterItemQuery(StandardFilterItemQuery filterItemQuery) {
        this.getCache().put(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY, JSON.toJSONString(filterItemQuery));
    }

    public String getCurAnaYearTrendData() {
        return this.getCache().get(KEY_CURRENT_ANA_YEAR_TREND_DATA);
    }

    public void setCurAnaYearTrendData(String yearTrendData) {
        this.getCache().put(KEY_CURRENT_ANA_YEAR_TREND_DATA, yearTrendData);
    }

    public String getCurAnaLastTrendData() {
        return this.getCache().get(KEY_CURRENT_ANA_LAST_TREND_DATA);
    }

    public void setCurAnaLastTrendData(String lastTrendData) {
        this.getCache().put(KEY_CURRENT_ANA_LAST_TREND_DATA, lastTrendData);
    }

    public String getCurAnaLastTrendDetailData() {
        return this.getCache().get(KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA);
    }

    public void setCurAnaLastTrendDetailData(String lastTrendDetailData) {
        this.getCache().put(KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA, lastTrendDetailData);
    }


    public void setPageSize(int pageSize){
        // Stored as decimal text, so 20 becomes "20", which getPageSize parses back.
        this.getCache().put(KEY_PAGE_SIZE, String.valueOf(pageSize));
    }
    public int getPageSize(){
        // The only writer is setPageSize, which stores String.valueOf of an int, so a stored value
        // parses cleanly.
        String pageSizeStr = this.getCache().get(KEY_PAGE_SIZE);
        if (pageSizeStr != null) {
            return Integer.parseInt(pageSizeStr);
        }
        // Zero means no page size has been stored yet.
        return 0;
    }

    public void setPageIndex(int pageIndex){
        this.getCache().put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    }

}
