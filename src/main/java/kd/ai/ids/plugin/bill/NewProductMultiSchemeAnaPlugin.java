/*
 * Builds a comparison page for several new-product prediction schemes whose ids arrive as a JSON
 * string in the form's "idList" custom parameter. When the form data is created,
 * afterCreateNewData loads those schemes and fills one entry row per scheme. It also highlights
 * entry columns whose values differ between schemes, sets the prediction-object label, and hands
 * each scheme's prediction JSON plus a period list to a custom chart control. prevalueSum supplies
 * the total predicted sales that both the entry column and the difference check use. If no scheme
 * is found, the entry, label and chart are left as they were.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 新品预测-多预测单组合分析
 *
 */
public class NewProductMultiSchemeAnaPlugin extends BaseFormPlugin {
    /**
     * Key of the custom chart control; the same value is sent to the client as the chart's
     * container id.
     */
    private static final String KEY_NS_COMPOSITION_ANA = "ai_ids_ns_composition_ana";
    private static final String KEY_LABEL_PREDICT_OBJ = "labelpredictobj";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_PREVALUESUM = "prevaluesum";

    /**
     * Entry columns checked for differing values across schemes; prevaluesum is not a loaded field
     * but the computed total, so the loop handles it separately.
     */
    private static final String[] ENTRY_ENTITY_DIFFERENCE_COL_ARR =
            {"firstweekdistributionqty", "price", "priceposition", KEY_PREVALUESUM};

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /*
         * 获取页面打开时，传递过来的参数
         */
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Expected to be a JSON array of scheme ids, e.g. "[101,102]", which parseArray turns into
        // the List<Long> used by the "in" filter.
        String idListStr = (String) formShowParameter.getCustomParam("idList");
        // idList
        List<Long> idList = JSONArray.parseArray(idListStr, Long.class);
        // 过滤条件
        QFilter qFilter = new QFilter("id", "in", idList);
        // 查询方案们
        DynamicObject[] schemeDoArr = BusinessDataServiceHelper.load("ids_ns_predict_scheme",
                "id," + "name," + "number,orgid,orgid.name," + "warehouseid,warehouseid.name,materialid,"
                        + "materialid.id,materialid.masterid.baseunit.id,materialid.masterid.id,"
                        + "materialid.masterid.name," + "price,priceposition,caltime,"
                        + "firstweekdistributionqty,firstdistributiondate,requestid,predictstatus," + "predictdata,"
                        + "predictdata_tag", qFilter.toArray());
        // 查到方案，设置图表
        if (schemeDoArr != null && schemeDoArr.length > 0) {
            // 1. 页面上单据标题和预测周期
            int rowCount = schemeDoArr.length;
            // 标识各项值是否存在多值
            Map<String, List<String>> colValueListMap = new HashMap<>();
            // 单据体
            EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
            // Existing rows are removed first so rows from an earlier load do not remain; then one
            // row is created per loaded scheme, and rowIndex[i] maps scheme i to its row.
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, rowCount);

            // 预测首订交货日期
            String ffirstdistributiondateStr = "";
            // 预测数据
            JSONArray dataList = new JSONArray();
            // 预测对象 全为一样的情况下
            String predictObjName = "";
            for (int i = 0; i < rowCount; i++) {
                DynamicObject schemeDo = schemeDoArr[i];
                // The format always yields a non-empty string, so only the first scheme's
                // organization, warehouse and material name end up on the label.
                if (StringUtils.isEmpty(predictObjName)) {
                    // 组织>仓库>物料名称
                    predictObjName = String.format("%s>%s>%s", schemeDo.getString("orgid.name"),
                            schemeDo.getString("warehouseid.name"), schemeDo.getString("materialid.masterid.name"));
                }
                // 预测首订交货日期
                Date ffirstdistributiondate = schemeDo.getDate("firstdistributiondate");
                // 预测数据
                JSONObject predictdataJo = JSONObject.parseObject(schemeDo.getString("predictdata_tag"));
                // 总预测销量
                long prevaluesum = prevalueSum(predictdataJo);
                // 在data中添加名称和编码
                predictdataJo.put("name", schemeDo.getString("name"));
                predictdataJo.put("number", schemeDo.getString("number"));
                // Likewise only the first scheme's first distribution date is kept, and it alone
                // decides the chart's period list.
                if (StringUtils.isEmpty(ffirstdistributiondateStr)) {
                    // 预测首订交货日期
                    ffirstdistributiondateStr =
                            KDDateFormatUtils.getDateFormat().format(ffirstdistributiondate);
                }
                // The total was computed before name and number were added, so those keys do not
                // affect it; the chart receives the object with them included.
                dataList.add(predictdataJo);

                // 判断是否多值
                for (String col : ENTRY_ENTITY_DIFFERENCE_COL_ARR) {
                    // Values are compared by their text form: the computed total for prevaluesum,
                    // otherwise the field's toString, so two schemes count as different only when
                    // that text differs.
                    String colValue;
                    if (col.equalsIgnoreCase(KEY_PREVALUESUM)) {
                        colValue = String.valueOf(prevaluesum);
                    } else {
                        colValue = schemeDo.get(col).toString();
                    }
                    // Per column, the list gathers distinct values in first-seen order; e.g.
                    // prices 10, 12 and 10 across three schemes give a list of size 2.
                    List<String> valueList = colValueListMap.get(col);
                    if (valueList == null) {
                        valueList = new ArrayList<>();
                    }
                    if (!valueList.contains(colValue)) {
                        valueList.add(colValue);
                    }
                    colValueListMap.put(col, valueList);
                }

                // 单据体值
                this.getModel().setValue("name", schemeDo.getString("name"), rowIndex[i]);
                // Material and base unit are taken from the material's master record, not from the
                // materialid row itself.
                this.getModel().setValue("materialid", schemeDo.getLong("materialid.masterid.id"), rowIndex[i]);
                this.getModel().setValue("firstweekdistributionqty", schemeDo.getInt("firstweekdistributionqty"),
                        rowIndex[i]);
                this.getModel().setValue("baseunit", schemeDo.getLong("materialid.masterid.baseunit.id"), rowIndex[i]);
                this.getModel().setValue("firstdistributiondate", schemeDo.getDate("firstdistributiondate"),
                        rowIndex[i]);
                this.getModel().setValue("price", schemeDo.getBigDecimal("price"), rowIndex[i]);
                this.getModel().setValue("priceposition", schemeDo.getString("priceposition"), rowIndex[i]);
                this.getModel().setValue("prevaluesum", prevaluesum, rowIndex[i]);
            }
            // 标识各项值是否存在多值
            for (String col : ENTRY_ENTITY_DIFFERENCE_COL_ARR) {
                List<String> valueList = colValueListMap.get(col);
                // A column is styled only when at least two distinct values were seen, so a single
                // scheme never triggers highlighting.
                if (valueList != null && valueList.size() > 1) {
                    // 设置单元格样式
                    entryGrid.setColumnProperty(col, "bc", "#FFF1D4");
                    entryGrid.setColumnProperty(col, "fc", "#0E5FD8");
                }
            }
            // 预测对象
            this.setLabelText(KEY_LABEL_PREDICT_OBJ, predictObjName);

            /*
             * 2. 设置扩展控件
             */
            // 预测周期 xAxis
            List<String> periodList = DateUtils.getNewProductPredictPeriodList(ffirstdistributiondateStr);
            // Chart payload: periodList is the x axis and dataList holds one prediction object per
            // scheme in load order.
            JSONObject dataJo = new JSONObject();
            dataJo.put("periodList", periodList);
            // 预测数据
            dataJo.put("dataList", dataList);
            // 客户端自定义参数
            Map<String, Object> customData = new HashMap<>();
            // DOM 容器ID
            customData.put("containerId", KEY_NS_COMPOSITION_ANA);
            // 设置图表类型
            customData.put("chartType", "ids_part_ana");
            // 设置时间戳
            customData.put("timestamp", new Date().getTime());
            // 设置数据集
            customData.put("data", dataJo);
            // 自定义状态，唯一性
            customData.put("uniqueCode", this.getView().getPageId());
            // 自定义事件：创建
            customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
            // 使用pageid区分页面
            customData.put("pageId", this.getView().getPageId());
            // 3. 设置数据
            CustomControl customControl = this.getControl(KEY_NS_COMPOSITION_ANA);
            // The page id is sent as both uniqueCode and pageId, tying the chart's client state to
            // this view.
            customControl.setData(customData);
        }
    }

    /**
     * 计算总预测销量
     *
     * @param predictdataJo 预测数据
     * @return 总预测销量
     */
    private long prevalueSum(JSONObject predictdataJo) {
        // Reads data.ndarray[0] and rounds each value half-up to a whole number before adding, so
        // [1.4, 2.5, 3.6] gives 1 + 3 + 4 = 8; because rounding happens per value, [1.4, 1.4]
        // gives 2 rather than the rounded total 3.
        JSONObject dataJo = predictdataJo.getJSONObject("data");
        // Missing data, a missing or empty ndarray, or an empty first row all leave the total at
        // 0.
        long prevaluesum = 0;
        if (dataJo != null) {
            JSONArray prevalueJaNdarray = dataJo.getJSONArray("ndarray");
            if (prevalueJaNdarray != null && prevalueJaNdarray.size() > 0) {
                JSONArray prevalueJa = prevalueJaNdarray.getJSONArray(0);
                if (prevalueJa != null && prevalueJa.size() > 0) {
                    for (Object o : prevalueJa) {
                        // Going through the string keeps the JSON number's decimal text whether it
                        // was parsed as an integer or a decimal.
                        BigDecimal prevalueD = new BigDecimal(o.toString());
                        long prevalue = prevalueD.setScale(0, RoundingMode.HALF_UP).longValue();
                        prevaluesum += prevalue;
                    }
                }
            }
        }
        return prevaluesum;
    }

}
