/*
 * Supplies list pages whose columns are defined by a remote service. Each page request becomes a
 * query with a page number, size, sort and filters, which is sent to IPredictObjService. The
 * response's field list is used to build a DynamicObjectType at runtime before the records are
 * copied into it. All state is shared through a PredictObjConfigContext that setCtx must supply
 * before getData runs. The context provides the base query and the allowed detail fields, and it
 * receives the updated query, the raw result, the record list and the cached total that the count
 * methods read back.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IPredictObjService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * 模型开发查询数据填充类
 */
public class PredictObjConfigDataProvider extends ListDataProvider {
    private static final Log log = LogFactory.getLog(PredictObjConfigDataProvider.class);
    /**
     * This is set through setCtx and dereferenced in getData without a null check.
     */
    private PredictObjConfigContext ctx;

    public PredictObjConfigDataProvider setCtx(PredictObjConfigContext ctx) {
        this.ctx = ctx;
        return this;
    }

    /**
     * The list passes a 0-based row offset, while the server expects a 1-based page number. For
     * example, start 40 with limit 20 gives page 3, and start 0 gives page 1.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        //pos从0开始，服务端参数从1开始
        long current = start == 0 ? 1 : (start / limit) + 1;
        //1.排序
        List<String> predictDetailFieldList = ctx.getPredictDetailFieldList();
        String orderByExpr = this.getOrderByExpr();
        // The default "id desc" tiebreaker is removed, so "fqty desc,id desc" becomes "fqty desc".
        // The sort is then dropped entirely if its first field is not a detail field. When the
        // detail field list is null, the sort is kept.
        orderByExpr = StringUtils.replace(orderByExpr, ",id desc", "");
        orderByExpr = StringUtils.replace(orderByExpr, "id desc", "");
        String orderField = "";
        if (StringUtils.isNotEmpty(orderByExpr)) {
            orderField = orderByExpr.split(" ")[0];
            //判断orderField是否是详情查询的字段
            if (predictDetailFieldList != null && !predictDetailFieldList.contains(orderField)) {
                //不包含，清空排序
                orderByExpr = null;
            }
        }
        //2.筛选
        List<QFilter> qFilterList = this.getQFilters();
        StringBuffer filters = new StringBuffer();
        if (qFilterList != null) {
            // toString wraps the list in brackets, and these are cut off before splitting. Only
            // filters whose first token is a detail field are kept, joined by " AND ". When the
            // field list is null, no filter is sent.
            String qFilters = qFilterList.toString();
            qFilters = qFilters.substring(1, qFilters.length() - 1);
            String[] filterArr = qFilters.split(" AND ");
            if (filterArr != null && filterArr.length > 0) {
                for (String filter : filterArr) {
                    String filterField = filter.split(" ")[0];
                    if (predictDetailFieldList != null && predictDetailFieldList.contains(filterField)) {
                        filters = StringUtils.isEmpty(filters.toString()) ? filters.append(filter) : filters.append(" AND ").append(filter);
                    }
                }
            }
        }
        //3.取数据
        RequestContext rc = RequestContext.get();
        PredictObjListQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
        // The context's query is changed in place and stored back, so the context always holds the
        // parameters of the last page requested.
        currentFilterItemQuery.setCurrent(current);
        currentFilterItemQuery.setSize((long) limit);
        currentFilterItemQuery.setOrderByExpr(orderByExpr);
        currentFilterItemQuery.setFilters(filters.toString());
        currentFilterItemQuery.setNeedRecord(true);
        //放入缓存
        ctx.setCurFilterItemQuery(currentFilterItemQuery);
        IPredictObjService predictObjService = Services.get(IPredictObjService.class);
        BaseResult baseResult = predictObjService.getPredictObjDetailList(rc.getOrgId(), currentFilterItemQuery);
        //4.填充
        //4.1动态生成实体结构
        DynamicObjectType dynamicObjectType = new DynamicObjectType("ids_predict_obj_details");
        DynamicObjectCollection data = new DynamicObjectCollection(dynamicObjectType, null);
        // On failure or missing data, an empty collection is returned and a failed result is
        // recorded. The query result and the cached total are not updated.
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
            ctx.setCurrDetailListBaseResult(baseResult);
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            String[] properties = new String[0];
            String[] lowerProperties = new String[0];
            String[] propertyTypes = new String[0];
            JSONArray fieldsJa = dataJo.getJSONArray("fields");
            if (fieldsJa != null && !fieldsJa.isEmpty()) {
                properties = new String[fieldsJa.size()];
                lowerProperties = new String[fieldsJa.size()];
                propertyTypes = new String[fieldsJa.size()];
                for (int i = 0; i < fieldsJa.size(); i++) {
                    JSONObject fieldJo = fieldsJa.getJSONObject(i);
                    String fieldId = fieldJo.getString("id");
                    properties[i] = fieldId;
                    // The lowercased ids name the runtime properties, while the original ids are
                    // used to read the record values.
                    lowerProperties[i] = fieldId != null ? fieldId.toLowerCase() : null;
                    propertyTypes[i] = fieldJo.getString("fieldType");
                }
            }
            for (int p = 0; p < properties.length; p++) {
                String prop = lowerProperties[p];
                DynamicSimpleProperty dsp = null;
                try {
                    // fieldType must be a fully qualified class name for Class.forName. If the
                    // class is not found, dsp stays null.
                    dsp = new DynamicSimpleProperty(prop, Class.forName(propertyTypes[p]), null);
                } catch (ClassNotFoundException e) {
                    CommonUtil.getStackTrace(e);
                }
                dynamicObjectType.addProperty(dsp);
            }
            JSONObject resultJo = dataJo.getJSONObject("result");
            JSONArray recordsJa = resultJo.getJSONArray("records");
            long total = resultJo.getLongValue("total");
            List<JSONObject> dataList = new ArrayList<>();
            //4.2填充数据
            if (recordsJa != null && !recordsJa.isEmpty()) {
                for (int i = 0; i < recordsJa.size(); i++) {
                    JSONObject recordJo = recordsJa.getJSONObject(i);
                    dataList.add(recordJo);
                    DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                    for (int p = 0; p < properties.length; p++) {
                        String property = properties[p];
                        if (property != null) {
                            Object val = recordJo.get(property);
                            //numberfld,空值处理为0，转化为大数字时消除逗号分隔
                            String decimalType = BigDecimal.class.toString();
                            // BigDecimal.class.toString() is "class java.math.BigDecimal", so the
                            // second token is its class name. For decimal fields, null becomes 0
                            // and "1,234.5" becomes "1234.5".
                            if (propertyTypes[p].equals(decimalType.split(" ")[1])) {
                                val = val == null ? 0 : val.toString().replace(",", "");
                            }
                            dynamicObject.set(lowerProperties[p], val);
                        }
                    }
                    data.add(dynamicObject);
                }
            }
            // The collection, the count and the cached "total" are set on every successful call,
            // even when the page has no records.
            this.getQueryResult().setCollection(data);
            // The server total is a long but is cast to int for the list's data count.
            this.getQueryResult().setDataCount((int) total);
            ctx.getCache().put("total", String.valueOf(total));
            ctx.setBillDataList(dataList);
        } else {
            ctx.setCurrDetailListBaseResult(BaseResult.fail("", ""));
        }
        return data;
    }

    public int getRealCount() {
        // This reads the "total" cached by getData. Integer.parseInt throws if no successful
        // query has run yet.
        return Integer.parseInt(ctx.getCache().get("total"));
    }

    public int getMaxCount() {
        // This returns the same cached total as getRealCount, so the maximum count and the real
        // count always agree, and it has the same precondition.
        return Integer.parseInt(ctx.getCache().get("total"));
    }

}
