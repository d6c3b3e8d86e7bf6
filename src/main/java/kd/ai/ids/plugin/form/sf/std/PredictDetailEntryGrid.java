/*
 * An entry grid that pages prediction detail rows from the standard forecast service and opens the
 * model-analysis form filtered to a clicked row. onFetchPageData reads the current filter query
 * from the view's page cache and asks the service for one page of records and its column list. It
 * writes each record into the entry rows, caches that page's records as JSON under "records", then
 * fills the floating footer with per-column totals. hyperLinkClick depends on that "records" cache
 * and on a cached list of dimension ids to turn the clicked row into dimension filters.
 * setPageRows leaves a one-shot flag in the page cache so the next fetch restarts at page 1.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.entity.model.sf.std.ListCol;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.sf.std.DimValuesDTO;
import kd.ai.ids.core.query.sf.std.StandardFilterItemQuery;
import kd.ai.ids.core.service.ISfStandardService;
import kd.ai.ids.core.service.Services;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PredictDetailEntryGrid extends EntryGrid {

    private static final String KEY_ENTRYENTITY = "entryentity";

    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";

    /**
     * Cache key for a JSON array of dimension ids; each id is also looked up as a key in a cached
     * record.
     */
    private static final String KEY_MULBD_FILTER_ID_LIST = "mulbdFilterIdList";

    private static final String KEY_FILTER_ITEM_QUERY = "filterItemQuery";

    /**
     * Resolves the service on every call instead of holding it in a field.
     */
    public ISfStandardService sfStandardService() {
        return Services.get(ISfStandardService.class);
    }

    @Override
    public void hyperLinkClick(String fieldName, int rowIndex) {
        super.hyperLinkClick(fieldName, rowIndex);
        // With no cached query, the new tab receives an empty query plus only the clicked row's
        // dimensions.
        StandardFilterItemQuery standardFilterItemQuery = new StandardFilterItemQuery();
        String currFilterItemQueryStr = this.getView().getPageCache().get(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY);
        if (StringUtils.isNotEmpty(currFilterItemQueryStr)) {
            standardFilterItemQuery = JSONObject.parseObject(currFilterItemQueryStr, StandardFilterItemQuery.class);
        }

        String mulbdFilterIdListStr = this.getView().getPageCache().get(KEY_MULBD_FILTER_ID_LIST);
        List<String> mulbdFilterIdList = null;
        if(StringUtils.isNotEmpty(mulbdFilterIdListStr)){
            mulbdFilterIdList = JSONArray.parseArray(mulbdFilterIdListStr, String.class);
        }

        String recordsStr = this.getView().getPageCache().get("records");
        JSONArray records = null;
        if(StringUtils.isNotEmpty(recordsStr)){
            records = JSONArray.parseArray(recordsStr);
            // Only the current page's records are cached, so the grid's row index is reduced
            // modulo the grid's page size to find the record. For example, row 25 with size 10
            // reads record 5.
            Long index = (long) rowIndex % this.getPageRow();
            JSONObject rowJo = records.getJSONObject(index.intValue());

            List<DimValuesDTO> fdimvaluesList = new ArrayList<>();
            //根据点击行的数据构建维度过滤条件
            if(mulbdFilterIdList != null && CollectionUtils.isNotEmpty(mulbdFilterIdList)){
                // Only dimensions with a non-empty value in the row become filters, each holding
                // that single value; for ids ["a","b"] and a row {a:"X", b:""}, only the filter
                // a=[X] is added.
                for(String ftypeid : mulbdFilterIdList){
                    Object value = rowJo.get(ftypeid);
                    if(ObjectUtils.isNotEmpty(value)){
                        DimValuesDTO dimValuesDTO = new DimValuesDTO();
                        dimValuesDTO.setLabelId(ftypeid);
                        dimValuesDTO.setValues(Collections.singletonList(value));
                        fdimvaluesList.add(dimValuesDTO);
                    }
                }
            }
            // Replaces the cached query's dimension filters with the row's filters; when no
            // records are cached, the cached filters pass through unchanged.
            standardFilterItemQuery.setFdimvaluesList(fdimvaluesList);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(IdsFormIdEnum.IDS_SF_STD_MODEL_ANALYSIS.getId());
        Map<String, Object> customParams = new HashMap<>();
        // The query travels as a JSON string, and its scheme id is also passed on its own under
        // "fschemeid".
        customParams.put(KEY_FILTER_ITEM_QUERY, JSON.toJSONString(standardFilterItemQuery));
        customParams.put("fschemeid", standardFilterItemQuery.getFschemeid());
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    /**
     * pageIndex counts from 1, and the method returns true on every path, so callers that check
     * the result always go on.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        String reset = getView().getPageCache().get("resetCurrentPageIndex");
        // The reset flag is removed as soon as it is used, so later page turns keep the index they
        // ask for.
        if (StringUtils.equals(Boolean.TRUE.toString(), reset)) {
            pageIndex = 1;
            getView().getPageCache().remove("resetCurrentPageIndex");
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection doc = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        // Refetches only when the entry already holds rows; otherwise nothing is loaded, but true
        // is still returned.
        if (doc != null && doc.size() > 0) {
            StandardFilterItemQuery standardFilterItemQuery = new StandardFilterItemQuery();
            //获取当前筛选项设置对象
            String currFilterItemQueryStr = this.getView().getPageCache().get(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY);
            if (StringUtils.isNotEmpty(currFilterItemQueryStr)) {
                standardFilterItemQuery = JSONObject.parseObject(currFilterItemQueryStr, StandardFilterItemQuery.class);
            }

            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getKey());
            // Clears the entry rows first so that rows from the previous page don't stay beside
            // the new ones.
            entryEntities.clear();
            // Page 3 with 20 rows gives a start of 40, so values go to rows 40 to 59, and the
            // entity state's start index and page size are set to match.
            int startRowIndex = (pageIndex - 1) * pageRows;
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);

            // Parsing the text of the int only widens it to long for the query's page fields.
            standardFilterItemQuery.setCurrent(Long.parseLong(String.valueOf(pageIndex)));
            standardFilterItemQuery.setSize(Long.parseLong(String.valueOf(pageRows)));
            standardFilterItemQuery.setNeedRecord(Boolean.TRUE);
            // In the response, "fields" sits at the top level and "records" sits inside "result".
            JSONObject dataJo = sfStandardService().getLastDetailList(standardFilterItemQuery);
            JSONObject resultJo = dataJo.getJSONObject("result");
            JSONArray fields = dataJo.getJSONArray("fields");
            JSONArray records = resultJo.getJSONArray("records");

            if (fields != null && fields.size() > 0) {
                List<ListCol> listColList =fields.toJavaList(ListCol.class);
                if (records != null && records.size() > 0) {
                    for (int i = 0; i < records.size(); i++) {
                        entryEntities.addNew();
                        JSONObject jo = records.getJSONObject(i);
                        for(ListCol listCol : listColList) {
                            // Column ids carry an "_lc" suffix that record keys lack, so column
                            // "fqty_lc" reads record key "fqty"; replace removes every occurrence
                            // of the suffix.
                            String key = listCol.getId().replace("_lc", "");
                            // A missing key writes null into that cell.
                            Object value = jo.getOrDefault(key, null);
                            this.getModel().setValue(listCol.getId(), value, startRowIndex + i);
                        }
                    }
                    // Caches only this page's records, which hyperLinkClick indexes by row modulo
                    // page size.
                    this.getView().getPageCache().put("records", JSONObject.toJSONString(records));
                } else {
                    // An empty page stores null, so a later hyperLinkClick skips building row
                    // filters.
                    this.getView().getPageCache().put("records", null);
                }
            }
            // Runs even without fields; in that case the service is still called, but no footer
            // value is written.
            loadSummary(fields, standardFilterItemQuery);
        }
        return true;
    }

    /**
     * Requests totals with the same query, including the page and size just set, and writes one
     * footer entry per column that allows summing; a missing total is shown as an empty string.
     */
    private void loadSummary(JSONArray fields, StandardFilterItemQuery standardFilterItemQuery) {
        JSONObject summaryJo = sfStandardService().getLastDetailSummary(standardFilterItemQuery);
        if (fields != null && fields.size() > 0) {
            List<ListCol> listColList = fields.toJavaList(ListCol.class);
            for (ListCol listCol : listColList) {
                if (listCol.getAllowSum()) {
                    String colId = listCol.getId();
                    BigDecimal value = summaryJo.getBigDecimal(getColIdWithoutLc(colId));
                    Map<String, String> map = new HashMap<>();
                    map.put(colId, value != null ? value.toString() : "");
                    setFloatButtomData(map);
                }
            }
        }
    }
    private String getColIdWithoutLc(String colId){
        return colId.replace("_lc", "");
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = this.getEntryState();
        // The flag is set before the fetch, so onFetchPageData loads page 1 whatever page is
        // current.
        this.getView().getPageCache().put("resetCurrentPageIndex", Boolean.TRUE.toString());
        if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            // Applied only after the fetch succeeds; onFetchPageData currently always returns
            // true.
            super.setPageRows(rows);
        }

    }



}
