/*
 * Wraps one IdsPageCache and reads or writes four fixed keys on it. Objects are stored as fastjson
 * text and read back through the cache's typed getters. A setter serializes the whole object at
 * the time of the call, so later changes to that object are not stored until it is set again.
 */
package kd.ai.ids.plugin.form;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;

/** Typed accessors over the page cache of the prediction-object list; values are kept as JSON text. */
public class PredictObjConfigContext {
    private static final String KEY_PREDICT_DETAIL_FIELD_LIST = "predictDetailFieldList";
    private static final String KEY_CUR_FILTER_ITEM_QUERY = "curPredictObjListQuery";
    private static final String KEY_CURR_DETAIL_LIST_BASE_RESULT = "currDetailListBaseResult";
    private static final String KEY_BILL_DATA_LIST = "billDataList";

    private final IdsPageCache cache;

    public PredictObjConfigContext(IdsPageCache cache) {
        this.cache = cache;
    }

    public IdsPageCache getCache() {
        return cache;
    }

    /**
     * Nothing in this class writes this key; it only reads the stored JSON list back as strings.
     */
    public List<String> getPredictDetailFieldList() {
        return cache.getAsList(KEY_PREDICT_DETAIL_FIELD_LIST, String.class);
    }

    public PredictObjListQuery getCurFilterItemQuery() {
        return cache.getAsObject(KEY_CUR_FILTER_ITEM_QUERY, PredictObjListQuery.class);
    }

    public void setCurFilterItemQuery(PredictObjListQuery query) {
        // The stored text is what getCurFilterItemQuery parses back, so the query type must stay
        // round-trippable through fastjson.
        cache.put(KEY_CUR_FILTER_ITEM_QUERY, JSON.toJSONString(query));
    }

    /**
     * Nothing in this class reads this key or the bill-data key back.
     */
    public void setCurrDetailListBaseResult(BaseResult baseResult) {
        cache.put(KEY_CURR_DETAIL_LIST_BASE_RESULT, JSON.toJSONString(baseResult));
    }

    public void setBillDataList(List<JSONObject> billDataList) {
        cache.put(KEY_BILL_DATA_LIST, JSON.toJSONString(billDataList));
    }
}
