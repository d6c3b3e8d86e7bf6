/*
 * A paged entry grid that fetches each page of predict objects from the forecast service rather
 * than from the model. The query filter and the current tab come from the page cache, which the
 * owning form fills. The tab chooses between the config list and the current list. The field list
 * returned with each page decides which columns are written, and each record goes into the rows of
 * the requested page.
 */
package kd.ai.ids.plugin.form.sf.std;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.ids.core.entity.model.sf.std.ListCol;
import kd.ai.ids.core.query.sf.std.PreObjListQuery;
import kd.ai.ids.core.service.ISfStandardService;
import kd.ai.ids.core.service.Services;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;

import org.apache.commons.lang3.StringUtils;

/**
 * 当前预测对象列表
 */
public class CurrPredictObjEntryGrid extends EntryGrid {

    private static final String KEY_ENTRYENTITY = "entryentity";

    // 缓存当前已选中筛选条件的查询参数
    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";
    // 缓存当前选中的tab
    private static final String CACHE_KEY_CURRENT_TAB = "currentTab";
    // tabpage标识
    private static final String KEY_TABPAGE_CONFIG = "tabpage_config";

    public ISfStandardService sfStandardService() {
        return Services.get(ISfStandardService.class);
    }

    /**
     * Fetches only when the entity already has entry rows; otherwise nothing is loaded, yet true
     * is still returned. A cached reset flag forces page 1 once and is then removed, so the next
     * fetch uses the page that was asked for.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        IPageCache pageCache = getView().getPageCache();
        String reset = pageCache.get("resetCurrentPageIndex");
        if (StringUtils.equals(Boolean.TRUE.toString(), reset)) {
            pageIndex = 1;
            pageCache.remove("resetCurrentPageIndex");
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection doc = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        if (doc != null && doc.size() > 0) {
            DynamicObjectCollection entryEntities = getModel().getEntryEntity(getKey());
            entryEntities.clear();
            // Rows are addressed by absolute index: with page 3 and 20 rows per page, the first
            // record goes to row 40.
            int startRowIndex = (pageIndex - 1) * pageRows;
            dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(getKey(), pageRows);

            PreObjListQuery preObjListQuery = new PreObjListQuery();

            // 当前选中的tab
            String currentTab = getView().getPageCache().get(CACHE_KEY_CURRENT_TAB);

            // 查询条件
            String currFilterItemQueryStr = getView().getPageCache().get(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY);
            JSONObject dataJo = null;
            if (StringUtils.isNotEmpty(currFilterItemQueryStr)) {
                preObjListQuery = JSONObject.parseObject(currFilterItemQueryStr, PreObjListQuery.class);
            }

            // Only the page number is set on the query; the page size is not set here.
            preObjListQuery.setCurrent(Long.parseLong(String.valueOf(pageIndex)));
            preObjListQuery.setNeedRecord(Boolean.TRUE);
            if(StringUtils.equalsIgnoreCase(currentTab, KEY_TABPAGE_CONFIG)){
                dataJo = sfStandardService().getPredictObjConfigList(preObjListQuery);
            }else {
                dataJo = sfStandardService().getCurrPredictObjList(preObjListQuery);
            }

            JSONObject resultJo = dataJo.getJSONObject("result");

            JSONArray fields = dataJo.getJSONArray("fields");
            JSONArray records = resultJo.getJSONArray("records");

            if (fields != null && fields.size() > 0) {
                List<ListCol> listColList = fields.toJavaList(ListCol.class);
                for (int i = 0; i < records.size(); i++) {
                    entryEntities.addNew();
                    JSONObject jo = records.getJSONObject(i);
                    for (ListCol listCol : listColList) {
                        // Column ids carry a _lc suffix that is stripped to find the record key,
                        // so column name_lc reads record field name. A missing key gives null.
                        String key = listCol.getId().replace("_lc", "");
                        Object value = jo.getOrDefault(key, null);
                        getModel().setValue(listCol.getId(), value, startRowIndex + i);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = this.getEntryState();
        // Changing rows per page sets the reset flag so the fetch restarts at page 1. The base
        // setter runs only after the fetch returns true.
        getView().getPageCache().put("resetCurrentPageIndex", Boolean.TRUE.toString());
        if (onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            super.setPageRows(rows);
        }
    }
}
