/*
 * Shows how a prediction run's forecasts compare with actual values, as one chart per target and a
 * detail table, narrowed by dimension and prediction-object filters. The filters are generated
 * from the scheme's configured fields and must exist under the same keys as client metadata,
 * entity properties and runtime controls. On load, the record's attachment is parsed into a cached
 * Algo data set whose id is kept in the page cache, and the filter options are filled from it.
 * queryResultAnalysis turns the selections into SQL, sums actual and per-algorithm predicted
 * columns by time, and sends the results to a custom control and a table form.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.gpe.AlgorithmEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.ai.ids.core.query.gpe.AttachmentFileInfo;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.utils.AlgoUtils;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.id.ID;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预测结果分析插件
 * */
public class ResultAnalysisFormPlugin extends BaseFormPlugin {

    /**
     * Key of the custom control that receives the chart list built in queryResultAnalysis through
     * setData.
     */
    private static final String KEY_CUSTOM_CONTROL = "ai_gpe_model_analysis";
    /**
     * Model field keys. KEY_RECORD and KEY_SCHEME hold the loaded prediction record and its
     * scheme. cacheOriginDataSet and queryResultAnalysis read the scheme back from the model, so
     * initPredictRecordInfo must fill it first.
     */
    private static final String KEY_RECORD = "record";
    private static final String KEY_SCHEME = "scheme";
    private static final String KEY_DATASET = "dataset";

    /**
     * Prefix of the read-only display fields filled by initPredictRecordInfo; for example
     * KEY_LABEL_PREFIX + KEY_TIMEFIELD gives the key label_timefield.
     */
    private static final String KEY_LABEL_PREFIX = "label_";
    private static final String KEY_TIMEFIELD = "timefield";
    private static final String KEY_TARGETFIELD = "targetfield";
    private static final String KEY_PREOBJFIELD = "preobjfield";
    private static final String KEY_PREDICTLENGTH = "predictlength";
    private static final String KEY_ALGORITHM = "algorithm";
    private static final String KEY_FLEX_RESULT = "flexresult";
    private static final String KEY_FLEX_EMPTY = "flexempty";
    private static final String KEY_FILTERS_CONTAINER = "filterscontainer";
    private static final String KEY_HEADAP = "headAp";
    /**
     * Prefixes of the generated filter keys: combo_ plus a prediction-object field key for
     * single-select combos, and mulcombo_ plus a dimension field key for multi-select combos. The
     * composed key serves as control id, field id and entity property name, and onGetControl
     * recognises generated controls by these prefixes. The static target and algorithm keys have
     * no underscore after mulcombo, so onGetControl does not intercept them.
     */
    private static final String KEY_COMBO_PREFIX = "combo_";
    private static final String KEY_MULCOMBO_PREFIX = "mulcombo_";
    private static final String KEY_MULCOMBO_TARGET_FIELD = "mulcombotargetfield";
    private static final String KEY_MULCOMBO_ALGORITHM = "mulcomboalgorithm";
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

    private static final String KEY_BTN_REFRESH = "btnrefresh";
    private static final String KEY_BTN_RESET = "btnreset";

    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Container key into which assemblyDetailData opens the table form.
     */
    private static final String FLEX_RESULT_DETAIL = "flexresultdetail";

    /**
     * Name passed to Algo.create for every Algo context created in this class.
     */
    private static final String KEY_ALGO_KEY = "kd.ai.ids.plugin.form.gpe.ResultAnalysisFormPlugin.queryResultAnalysis";

    private static final String CACHE_KEY_ORIGIN_CACHE_ID = "originCacheId";//原始数据集缓存id

    /**
     * Returns the id of the parsed attachment cached by beforeBindData. The id is kept in the page
     * cache, so the Refresh and Reset handlers reach the same cached data set in later requests of
     * this page.
     */
    private String getOriginCacheId() {
        return getCache().get(CACHE_KEY_ORIGIN_CACHE_ID);
    }

    /**
     * Optional cache id of an evaluation data set, passed by whoever opens this form as the
     * evaluationDatasetCacheId custom parameter. When it is absent the result is null, and
     * queryResultAnalysis loads no evaluation data.
     */
    private String getEvaluationDatasetCacheId() {
        FormShowParameter fsp = getView().getFormShowParameter();
        return (String) fsp.getCustomParam("evaluationDatasetCacheId");
    }


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two buttons are listened to. propertyChanged reacts only to the record field,
        // so changing a generated filter runs no query until Refresh is clicked.
        this.addClickListeners(
                KEY_BTN_REFRESH,
                KEY_BTN_RESET
        );
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String evtKey = ctl.getKey();

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // recordId must be present as a boxed long. The cast unboxes it, so a missing parameter
        // throws before either branch runs.
        long predictRecordId = (long)fsp.getCustomParam("recordId");
        switch (evtKey){
            // Refresh queries again with the filter values currently in the model, so the user's
            // choices are kept.
            case KEY_BTN_REFRESH:{
                this.queryResultAnalysis(predictRecordId);
                break;
            }
            // Reset rebuilds every filter's options and defaults from the cached origin data set.
            // This clears dimension choices, preselects the first row's prediction objects and all
            // targets and algorithms, then queries again; the attachment is not read again.
            case KEY_BTN_RESET: {
                String originCacheId = getOriginCacheId();
                initFilterAndLoadChartData(predictRecordId, originCacheId);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //监听属性变化事件
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only a change of the record field is handled. The generated filter fields also fire
        // update events, but they fall through here.
        if(StringUtils.equalsIgnoreCase(name, KEY_RECORD)) {
            // The first change entry carries the newly chosen record; clearing the field does
            // nothing.
            DynamicObject recordDo = (DynamicObject)changeData[0].getNewValue();
            if (recordDo==null) {
                return;
            }

            // Opens the result analysis form inside the current form with the chosen record's
            // primary key as recordId. The filter metadata, entity properties and runtime controls
            // in this class all read recordId from the show parameter while the form loads, so a
            // new show is how a different record takes effect.
            Map<String, Object> customParams = new HashMap<>();
            //预测记录id
            customParams.put("recordId", recordDo.getPkValue());
            // 结果分析表单
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * Returns the full scheme of the prediction record, or null when the id is zero or negative.
     * The record's scheme reference is reloaded by primary key so that callers can read
     * config_tag, algorithm and dataset. Each call makes two data-service loads, and the
     * load*PlainFieldList methods call it on every use.
     */
    private DynamicObject getCurrSchemeDo(long predictRecordId){
        DynamicObject schemeDo = null;
        if (predictRecordId > 0) {
            DynamicObject predictRecordDo = BusinessDataServiceHelper.loadSingle(predictRecordId,IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
            schemeDo = predictRecordDo.getDynamicObject(KEY_SCHEME);
            schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
        }
        return schemeDo;
    }

    /**
     * Fills the read-only header with the record and scheme references and label values copied
     * from the scheme. Nothing is set when the record does not load.
     */
    private void initPredictRecordInfo(long predictRecordId){
        DynamicObject recordDo = BusinessDataServiceHelper.loadSingle(
                predictRecordId, IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
        if(recordDo != null) {

            DynamicObject schemeDo = recordDo.getDynamicObject("scheme");

            this.getModel().setValue(KEY_RECORD, recordDo);

            this.getModel().setValue(KEY_SCHEME, schemeDo);
            this.getModel().setValue(KEY_LABEL_PREFIX + KEY_DATASET, schemeDo.getDynamicObject(KEY_DATASET));
            this.getModel().setValue(KEY_LABEL_PREFIX + KEY_TIMEFIELD, schemeDo.getString("timefieldname"));
            this.getModel().setValue(KEY_LABEL_PREFIX + KEY_TARGETFIELD, schemeDo.getString("targetfieldname"));
            this.getModel().setValue(KEY_LABEL_PREFIX + KEY_PREOBJFIELD, schemeDo.getString("preobjfieldname"));
            this.getModel().setValue(KEY_LABEL_PREFIX + KEY_PREDICTLENGTH, schemeDo.getBigDecimal(KEY_PREDICTLENGTH));
            this.getModel().setValue(KEY_LABEL_PREFIX + KEY_ALGORITHM, schemeDo.getString(KEY_ALGORITHM));

        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The result panel starts hidden and is shown only after a query produces chart data.
        // Every early failure falls back to the empty panel.
        this.getView().setVisible(false, KEY_FLEX_RESULT);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        long predictRecordId = (long)fsp.getCustomParam("recordId");
        // Builds the same panel as loadCustomControlMetas, this time to get runtime controls for
        // the server-side view. Adding them to the container and indexing them lets getControl
        // find each combo by key when options are filled. The keys come from the same assembly*Key
        // helpers that registDynamicProps and onGetControl use.
        FlexPanelAp dynamicPanel = this.createDynamicPanel(predictRecordId);
        Container myFldPanel = (Container) this.getView().getControl(KEY_FILTERS_CONTAINER);
        myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
        //根据控件元数据创建运行时控件
        this.getView().createControlIndex(myFldPanel.getItems());

        // The order of these steps matters. The scheme must be in the model before
        // cacheOriginDataSet reads it, and the cache id must be stored before
        // initFilterAndLoadChartData and the later click handlers look it up.
        this.initPredictRecordInfo(predictRecordId);


        String originCacheId =  this.cacheOriginDataSet(predictRecordId);
        getCache().put(CACHE_KEY_ORIGIN_CACHE_ID, originCacheId);

        this.initFilterAndLoadChartData(predictRecordId,originCacheId);
    }


    /**
     * Shared by first load and Reset. When no cached data set exists for the id, the empty panel
     * is shown and no filter is touched. Otherwise options are filled for dimensions, prediction
     * objects, targets and algorithms in that order, and the query runs with the defaults those
     * steps set.
     */
    private void initFilterAndLoadChartData(long predictRecordId, String originCacheId) {
        Algo algo = Algo.create(KEY_ALGO_KEY);
        CachedDataSet originCachedDataSet = Algo.getCacheDataSet(originCacheId);
        if (originCachedDataSet == null) {
            this.showEmptyPanel();
            return;
        }
        // 初始化维度筛选项
        this.initDimFilterOptions(predictRecordId, algo, originCachedDataSet);
        // 初始化预测对象筛选项
        this.initPreobjFilterOptions(predictRecordId, algo, originCachedDataSet);
        // 初始化预测目标筛选项
        this.initTargetFilterOptions(predictRecordId);
        // 初始化算法筛选项
        this.initAlgorithmFilterOptions(predictRecordId);

        //查询预测结果
        this.queryResultAnalysis(predictRecordId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Chooses how filter values are quoted in the SQL in-list. The numeric types INT, DECIMAL and
     * LONG get no quote; every other type, including a null or empty type, gets a single quote.
     * For example, a text value East becomes 'East', while an int value 2023 stays 2023.
     */
    private String getQuoteChar(String fieldType){
        String quoteChar="'";
        if(StringUtils.isNotEmpty(fieldType) && (fieldType.equalsIgnoreCase(FieldTypeEnum.INT.getId()) || fieldType.equalsIgnoreCase(FieldTypeEnum.DECIMAL.getId()) || fieldType.equalsIgnoreCase(FieldTypeEnum.LONG.getId()))){
            quoteChar = "";
        }
        return quoteChar;
    }

    /**
     * Builds the whole analysis from the current filter selections. It validates the selections,
     * then sums actual and predicted values per time point over the filtered origin data set. It
     * then opens the detail table and builds one chart per selected target for the custom control.
     */
    private void queryResultAnalysis(long predictRecordId) {

        long st = KDDateUtils.now().getTime();
        //1、请选择预测目标,预测算法,维度。预测对象
        String targetfieldStr = (String) getModel().getValue(KEY_MULCOMBO_TARGET_FIELD);
        String algorithmStr = (String) getModel().getValue(KEY_MULCOMBO_ALGORITHM);
        //预测目标
        List<String> selectedTargetfieldList = StrUtils.splitStr2List(targetfieldStr);
        //预测算法
        List<String> selectedAlgorithmList = StrUtils.splitStr2List(algorithmStr);
        //维度
        List<PlainField> dimPlainFieldList = loadDimPlainFieldList(predictRecordId);
        //预测对象
        List<PlainField> preobjPlainFieldList = loadPreobjPlainFieldList(predictRecordId);
        // The clause starts with an always-true condition so every filter can be appended with a
        // leading and. A dimension with no selected values adds no condition, so an empty
        // multi-combo means all values. For example, region with two values selected appends " and
        // region in (...)", with each value quoted as getQuoteChar decides.
        StringBuilder whereSql = new StringBuilder(" where 1 = 1 ");
        for(PlainField plainField:dimPlainFieldList){
            String fieldKey = plainField.getFieldKey();
            String controlId = assemblyMulComboEditKey(fieldKey);
            String valueStr = (String) this.getModel().getValue(controlId);
            List<String> valueList = StrUtils.splitStr2List(valueStr);
            if(CollectionUtils.isNotEmpty(valueList)) {
                String quoteChar = this.getQuoteChar(plainField.getFieldType());
                String inStr = StrUtils.valueList2InStr(valueList,quoteChar);
                whereSql.append(" and ").append(fieldKey).append(" in (").append(inStr).append(")");
            }
        }
        // Each prediction object adds an in-condition for the value selected in its single-select
        // combo.
        if (CollectionUtils.isNotEmpty(preobjPlainFieldList)) {
            for(PlainField plainField:preobjPlainFieldList){
                String fieldKey = plainField.getFieldKey();
                String controlId = assemblyComboEditKey(fieldKey);
                String valueStr = (String) this.getModel().getValue(controlId);
                List<String> valueList = StrUtils.splitStr2List(valueStr);
                if(CollectionUtils.isNotEmpty(valueList)) {
                    String quoteChar = this.getQuoteChar(plainField.getFieldType());
                    String inStr = StrUtils.valueList2InStr(valueList,quoteChar);
                    whereSql.append(" and ").append(fieldKey).append(" in (").append(inStr).append(")");
                }
            }
        }
        // The checks run in this order, and the first failure only shows a tip and returns,
        // leaving the panels as they were. Every prediction object needs a value, then at least
        // one target and at least one algorithm must be chosen.
        if (CollectionUtils.isNotEmpty(preobjPlainFieldList) && preobjPlainFieldList.stream().anyMatch(f -> StringUtils.isEmpty((String) this.getModel().getValue(assemblyComboEditKey(f.getFieldKey()))))) {
            this.getView().showTipNotification("请选择预测对象");
            return;
        }
        if (CollectionUtils.isEmpty(selectedTargetfieldList)) {
            this.getView().showTipNotification("请选择预测目标");
            return;
        }
        if (CollectionUtils.isEmpty(selectedAlgorithmList)) {
            this.getView().showTipNotification("请选择预测算法");
            return;
        }

        // When the scheme yields no fields at all, nothing is queried and no panel is shown or
        // hidden.
        List<PlainField> plainFieldList = this.loadPlainFieldList(predictRecordId);
        if (CollectionUtils.isNotEmpty(plainFieldList)) {
            DynamicObject schemeDo = (DynamicObject)this.getModel().getValue(KEY_SCHEME);
            schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            // Maps field key to metadata field and is used for display names. It stays empty when
            // the dataset or its metadata is missing, and duplicate keys keep the first field.
            Map<String,PlainField> fieldKeyPlainFieldMap = new HashMap<>();
            if(datasetDo != null){
                datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
                String metadataStr = datasetDo.getString("metadata_tag");
                DataSourceMetadata metadata = null;
                if(StringUtils.isNotEmpty(metadataStr)){
                    metadata = JSONObject.parseObject(metadataStr,DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    if(CollectionUtils.isNotEmpty(fieldInfoList)){
                        FieldInfo fieldInfo = fieldInfoList.get(0);
                        List<PlainField> allPlainFieldList =  fieldInfo.getPlainFieldList();
                        fieldKeyPlainFieldMap = allPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                    }
                }
            }
            // The forecast periods are derived from the scheme's start date, length and
            // granularity. They are passed unchanged to every chart as predictPeroidList.
            Date predictStartDate = schemeDo.getDate("predictstartdate");
            int predictLength = schemeDo.getInt(KEY_PREDICTLENGTH);
            String timeGranularity = schemeDo.getString("timegranularity");
            List<String> predictPeroidList = DateUtils.calPredictPeriod(predictStartDate,predictLength,timeGranularity);
            String fconfigStr = schemeDo.getString("config_tag");
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr,SchemeConfig.class);
            String timefield = schemeConfig.getFtimefield();

            List<String> ftargetfieldList = selectedTargetfieldList;
            List<String> algorithmList = selectedAlgorithmList;
            String  prevalues="";
            // Builds one pair of sums for each target and algorithm. Example: targets [qty] and
            // algorithms [a1, a2] give "sum(qty) as qty, sum(qty_a1) as qty_a1,sum(qty) as qty,
            // sum(qty_a2) as qty_a2", so the actual sum appears once per algorithm. The predicted
            // column names follow the target_algorithm pattern that loadPlainFieldList declares.
            for (String ftargetfield : ftargetfieldList) {
                for (String algorithm : algorithmList) {
                    String ftargetfield_algorithm = String.format("%s_%s", ftargetfield,algorithm);
                    String sumPreValue = String.format("sum(%s) as %s, sum(%s) as %s",ftargetfield,ftargetfield,ftargetfield_algorithm,ftargetfield_algorithm);
                    if(StringUtils.isEmpty(prevalues)){
                        prevalues = sumPreValue;
                    }else {
                        prevalues = String.format("%s,%s",prevalues,sumPreValue);
                    }
                }
            }

            // The evaluation data set carries only actual values, so its select lists one sum per
            // target, for example "sum(qty) as qty".
            String evaluationActvalues = "";
            for(String ftargetfield:ftargetfieldList){
                String sumEvaluationValue = String.format("sum(%s) as %s",ftargetfield,ftargetfield);
                if(StringUtils.isEmpty(evaluationActvalues)){
                    evaluationActvalues = sumEvaluationValue;
                }else{
                    evaluationActvalues = String.format("%s,%s",evaluationActvalues, sumEvaluationValue);
                }
            }
            // Creates a fresh Algo context for each query; both cached sets are turned back into
            // data sets inside it.
            Algo algo = Algo.create(KEY_ALGO_KEY);
            String originCacheId = this.getOriginCacheId();
            String evaluationCacheId = this.getEvaluationDatasetCacheId();
            CachedDataSet originCachedDataSet = Algo.getCacheDataSet(originCacheId);
            if (originCachedDataSet == null) {
                this.showEmptyPanel();
                return;
            }
            DataSet originDataSet = originCachedDataSet.toDataSet(algo, false);

            // Evaluation data is loaded only when the form was opened with an evaluation cache id.
            DataSet evaluationDataSet = null;
            if(StringUtils.isNotEmpty(evaluationCacheId)){
                CachedDataSet evaluationCacahedDataSet = Algo.getCacheDataSet(evaluationCacheId);
                evaluationDataSet = evaluationCacahedDataSet.toDataSet(algo, false);
            }


            // With time field ftime, target qty, algorithm a1 and one region filter, the SQL reads
            // "select ftime,sum(qty) as qty, sum(qty_a1) as qty_a1  where 1 = 1  and region in
            // (...) group by ftime order by ftime asc". This gives one row per time point in
            // ascending time, which fixes the x-axis order and the table column order.
            String executeSql = String.format("select %s,%s %s group by %s order by %s asc",timefield, prevalues,whereSql,timefield,timefield);
            DataSet sumDataSet = originDataSet.executeSql(executeSql);
            // The sums are cached for one hour (3600000 ms). assemblyDetailData and the chart loop
            // each iterate them again from row 0. The same hint is reused for the evaluation sums.
            CacheHint hint = new CacheHint();
            hint.setTimeout(3600000L);
            CachedDataSet cachedDataSet = sumDataSet.cache(hint);
            CachedDataSet evaluationCachedDataSet = null;
            if(  evaluationDataSet != null){
                // The evaluation set is grouped with the same where clause and time field, so its
                // rows can be matched to the prediction rows by formatted time.
                String executeEvaluationSql = String.format("select %s,%s %s group by %s order by %s asc",timefield,evaluationActvalues,whereSql,timefield,timefield);
                DataSet evaluationSumDataSet = evaluationDataSet.executeSql(executeEvaluationSql);
                evaluationCachedDataSet = evaluationSumDataSet.cache(hint);
            }
            int rowCount = cachedDataSet.getRowCount();
            // No time point passes the filters, so the empty panel is shown and both the table and
            // the charts are skipped.
            if(rowCount == 0){
                this.showEmptyPanel();
                return;
            }
            // The detail table is opened before the charts are built, and it reads the same cached
            // sums and evaluation sums.
            this.assemblyDetailData(cachedDataSet,timefield,ftargetfieldList,algorithmList,fieldKeyPlainFieldMap,evaluationCachedDataSet);
            JSONArray dataJa = new JSONArray();

            // Builds one chart entry per selected target, in selection order.
            for(String ftargetfield:ftargetfieldList){
                List<String> xList = new ArrayList<>();
                JSONObject yJo = new JSONObject();
                PlainField targetPlainField = fieldKeyPlainFieldMap.get(ftargetfield);
                yJo.put("targetField", ftargetfield);
                yJo.put("targetFieldName",targetPlainField.getDisplayName());
                JSONArray actValueJa = new JSONArray();
                JSONArray preValueJa = new JSONArray();
                JSONArray evalutaionValueJa = new JSONArray();
                JSONArray evalutaionOffsetPercentJa = new JSONArray();
                // Holds evaluation actuals keyed by the formatted date string, so each prediction
                // row finds its value by the same format. A time with no evaluation row, or an
                // evaluation sum of zero, yields null.
                Map<String,BigDecimal> timeEvaluationValueMap = new HashMap<>();
                Map<String,List<BigDecimal>> algorithmValueListMap = new HashMap<>();
                Map<String,List<BigDecimal>> algorithmOffsetPercentListMap = new HashMap<>();
                Map<String,List<BigDecimal>> evaluationAlgorithmOffsetPercentListMap = new HashMap<>();

                Iterator<Row> sumIterator = cachedDataSet.iterator(0, cachedDataSet.getRowCount());
                if(evaluationCachedDataSet != null){
                    Iterator<Row> evaluationSumIterator = evaluationCachedDataSet.iterator(0,evaluationCachedDataSet.getRowCount());
                    while (evaluationSumIterator.hasNext()){
                        Row row = evaluationSumIterator.next();
                        String time = KDDateFormatUtils.getDateFormat().format(row.getDate(timefield));
                        BigDecimal evaluationActValue = row.getBigDecimal(ftargetfield);
                        evaluationActValue = (evaluationActValue == null ||evaluationActValue.doubleValue()==0) ? null : evaluationActValue;
                        timeEvaluationValueMap.put(time,evaluationActValue);
                    }
                }

                // Walks the summed rows in time order. Each row adds one x label, one actual value
                // and one evaluation value, plus one predicted value and two error values for each
                // algorithm. Every series therefore has exactly as many entries as x has labels.
                while (sumIterator.hasNext()) {
                    Row row = sumIterator.next();
                    BigDecimal actValue = row.getBigDecimal(ftargetfield);
                    String time = KDDateFormatUtils.getDateFormat().format(row.getDate(timefield));
                    xList.add(time);
                    // Zero and null are both charted as null. This leaves a gap instead of a point
                    // at zero and keeps zero out of the error division below.
                    actValue = (actValue == null ||actValue.doubleValue()==0) ? null : actValue;
                    actValueJa.add(actValue);
                    BigDecimal evaluationActValue = timeEvaluationValueMap.get(time);
                    evalutaionValueJa.add(evaluationActValue);
                    for(String algorithm:algorithmList){
                        BigDecimal offsetPercent = null;
                        BigDecimal evaluationOffsetPercent = null;
                        String colName = String.format("%s_%s",ftargetfield,algorithm);
                        BigDecimal preValue = row.getBigDecimal(colName);
                        // The series lists for each algorithm are created on first use and put
                        // back into their maps after each append.
                        List<BigDecimal> valueList = algorithmValueListMap.get(algorithm);
                        List<BigDecimal> offsetPercentList = algorithmOffsetPercentListMap.get(algorithm);
                        List<BigDecimal> evaluationOffsetPercentList = evaluationAlgorithmOffsetPercentListMap.get(algorithm);
                        if(CollectionUtils.isEmpty(valueList)){
                            valueList = new ArrayList<>();
                        }
                        if(CollectionUtils.isEmpty(offsetPercentList)){
                            offsetPercentList = new ArrayList<>();
                        }
                        if(CollectionUtils.isEmpty(evaluationOffsetPercentList)){
                            evaluationOffsetPercentList = new ArrayList<>();
                        }
                        preValue = (preValue == null || preValue.doubleValue()==0) ? null : preValue;
                        valueList.add(preValue);
                        // Absolute percentage error against the actual sum, computed only when
                        // both values are non-zero. The quotient is rounded half-up to 3 decimals
                        // before the multiply by 100. For example, actual 200 and predicted 230
                        // give 30 / 200 = 0.150, shown as 15.000; actual 3 and predicted 4 give
                        // 0.333, shown as 33.300.
                        if(actValue != null && actValue.doubleValue()!=0 && preValue != null && preValue.doubleValue()!=0) {
                            BigDecimal offsetValue = preValue.subtract(actValue);
                            offsetPercent = offsetValue.divide(actValue, 3, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                            offsetPercent = offsetPercent.abs();
                        }
                        offsetPercentList.add(offsetPercent);
                        algorithmValueListMap.put(algorithm,valueList);
                        algorithmOffsetPercentListMap.put(algorithm, offsetPercentList);

                        // The same error, measured against this time's evaluation actual when
                        // there is one.
                        if(evaluationActValue != null && evaluationActValue.doubleValue()!=0 && preValue != null && preValue.doubleValue()!=0){
                            BigDecimal offsetValue = preValue.subtract(evaluationActValue);
                            evaluationOffsetPercent = offsetValue.divide(evaluationActValue, 3, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                            evaluationOffsetPercent = evaluationOffsetPercent.abs();
                        }
                        evaluationOffsetPercentList.add(evaluationOffsetPercent);
                        evaluationAlgorithmOffsetPercentListMap.put(algorithm, evaluationOffsetPercentList);
                    }
                }
                // For each algorithm, preValue gets a value series followed by an error series,
                // each tagged with the algorithm id and a type of value or offsetPercent.
                // Evaluation error series go into their own array and exist only when evaluation
                // data was loaded.
                for(String algorithm:algorithmList){
                    AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                    JSONObject preValueJo = new JSONObject();
                    preValueJo.put("label",algorithmEnum.getDisplayShortName());
                    preValueJo.put("type","value");
                    preValueJo.put("algorithmId",algorithm);
                    preValueJo.put("value",algorithmValueListMap.getOrDefault(algorithm,new ArrayList<>()));
                    preValueJa.add(preValueJo);

                    JSONObject preOffsetPercentJo = new JSONObject();
                    preOffsetPercentJo.put("label", String.format("%s绝对百分比误差",algorithmEnum.getDisplayShortName()));
                    preOffsetPercentJo.put("type","offsetPercent");
                    preOffsetPercentJo.put("algorithmId",algorithm);
                    preOffsetPercentJo.put("value",algorithmOffsetPercentListMap.getOrDefault(algorithm,new ArrayList<>()));
                    //百分比误差
                    preValueJa.add(preOffsetPercentJo);

                    if(evaluationCachedDataSet != null){
                        JSONObject evaluationOffsetPercentJo = new JSONObject();
                        evaluationOffsetPercentJo.put("label", String.format("评估-%s绝对百分比误差",algorithmEnum.getDisplayShortName()));
                        evaluationOffsetPercentJo.put("type","offsetPercent");
                        evaluationOffsetPercentJo.put("algorithmId",algorithm);
                        evaluationOffsetPercentJo.put("value",evaluationAlgorithmOffsetPercentListMap.getOrDefault(algorithm,new ArrayList<>()));
                        //评估百分比误差
                        evalutaionOffsetPercentJa.add(evaluationOffsetPercentJo);
                    }
                }
                // The evaluation actual series is always attached. Every entry is null when no
                // evaluation data was loaded, because the time map is then empty.
                JSONObject evalutaionValueJo = new JSONObject();
                evalutaionValueJo.put("label", String.format("评估-%s",targetPlainField.getDisplayName()));
                evalutaionValueJo.put("value",evalutaionValueJa);

                yJo.put("actValue",actValueJa);
                yJo.put("evalutaionValue",evalutaionValueJo);
                yJo.put("evalutaionOffsetPercent",evalutaionOffsetPercentJa);
                yJo.put("predictPeroidList",predictPeroidList);
                yJo.put("preValue",preValueJa);
                JSONObject dataJo = new JSONObject();
                dataJo.put("title", String.format("预测效果 - %s",targetPlainField.getDisplayName()));
                // Each chart gets a newly generated id on every query.
                dataJo.put("uniqueId", ID.genStringId());
                dataJo.put("x",xList);
                dataJo.put("y",yJo);
                dataJa.add(dataJo);
            }
            // A query that reaches this point had at least one summed row and one target, so
            // dataJa is non-empty and the result panel is shown.
            if(dataJa != null && dataJa.size()>0){
                this.getView().setVisible(false, KEY_FLEX_EMPTY);
                this.getView().setVisible(true, KEY_FLEX_RESULT);
            }else{
                this.getView().setVisible(false, KEY_FLEX_RESULT);
                this.getView().setVisible(true, KEY_FLEX_EMPTY);
            }

            // The payload carries the current timestamp, so two queries with identical data still
            // send different payloads to the control.
            HashMap<String, Object> customData = new HashMap<>();
            customData.put("data", dataJa);
            customData.put("timestamp", KDDateUtils.now().getTime());
            customData.put("renderType", "entity");
            customData.put("pageId", this.getView().getPageId());
            CustomControl customControl = (CustomControl) getControl(KEY_CUSTOM_CONTROL);
            customControl.setData(customData);
            long et = KDDateUtils.now().getTime();
            long costTime = et-st;
            log.info("queryResultAnalysis costTime:{}ms",costTime);
        }

    }

    /**
     * Reads the record's attachment as UTF-8 text and turns it into an Algo data set whose columns
     * are the scheme's fields plus the target_algorithm prediction columns. It caches the set for
     * one hour and returns the cache id. It returns null when the scheme yields no fields. It
     * reads KEY_SCHEME from the model, so initPredictRecordInfo must have run first.
     */
    private String cacheOriginDataSet(long predictRecordId) {
        String originCacheId = null;
        List<PlainField> plainFieldList = this.loadPlainFieldList(predictRecordId);
        if (CollectionUtils.isNotEmpty(plainFieldList)) {
            DynamicObject schemeDo = (DynamicObject)this.getModel().getValue(KEY_SCHEME);
            schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());

            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());

            Algo algo = Algo.create(KEY_ALGO_KEY);
            DynamicObject predictRecordDo = BusinessDataServiceHelper.loadSingle(predictRecordId, IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
            DynamicObject attachmentDo = predictRecordDo.getDynamicObject("attachmentid");
            // The file is located through AttachmentTools, using the proxy IP from the IDS
            // parameters of the root organisation. A record without an attachment passes id 0.
            long attachmentId = attachmentDo == null ? 0L : (long) attachmentDo.getPkValue();
            IdsParameter idsParameter = this.idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
            AttachmentFileInfo datasetFileInfo = AttachmentTools.getAttachmentInfo(attachmentId,idsParameter.getCosmicProxyIp());
            boolean firstLineColName = true ;

            String splitChar  = datasetDo.getString("splitchar");
            // StrUtils converts the dataset's split character into the regex that String.split
            // uses for the header and for every line.
            String splitRegex = StrUtils.splitCharRegex(splitChar);
            long st1 = KDDateUtils.now().getTime();
            List<String> lineList = null;
            if(datasetFileInfo != null){
                InputStream inputStream = null;
                try {
                    inputStream = datasetFileInfo.getInputStream();
                    // All lines are read into memory at once. A read error is logged and leaves
                    // lineList null, and the stream is closed in every case.
                    lineList = IOUtils.readLines(inputStream, Charset.forName("utf-8"));
                } catch (Exception e) {
                    //数据集文件异常或者读取异常
                    log.error("read attachment error:" + e.getMessage(), e);
                }finally {
                    CommonUtil.safeClose(inputStream);
                }
            }
            // An unreadable or missing attachment returns an empty cache id instead of null. Later
            // lookups by that id then find no cached data set, and the empty panel is shown.
            if(lineList == null){
                return "";
            }
            long st2 = KDDateUtils.now().getTime();
            log.info("st2 - st1 : {}", st2-st1);
            // The first line is treated as the header. Only header columns that are known plain
            // fields are kept, in header order, so the row metadata follows the column order of
            // the file. colIndexList keeps the header column of each kept field.
            List<Integer> colIndexList = new ArrayList<>();
            if(firstLineColName){
                String firstLine = lineList.get(0);
                String[] colNameArr = firstLine.split(splitRegex);
                List<PlainField> newPlainFieldList = new ArrayList<>();
                Map<String,PlainField> map = plainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                for(String colName:colNameArr){
                    PlainField plainField = map.get(colName);
                    if(plainField != null){
                        newPlainFieldList.add(plainField);
                        // indexOf returns the first match, so a header name repeated in the file
                        // maps to its first column. Example: header ftime,extra,qty with plain
                        // fields ftime and qty gives colIndexList [0, 2] and fields [ftime, qty].
                        // A field missing from the header gets no column.
                        colIndexList.add(Arrays.asList(colNameArr).indexOf(colName));
                    }
                }
                plainFieldList = newPlainFieldList;
                // The header line is dropped before the remaining lines become rows.
                lineList = lineList.subList(1,lineList.size());
            }

            // Row metadata is built from the header-ordered list, so position i of each row array
            // matches colIndexList entry i.
            RowMeta rowMeta = this.assemblyRowMeta(plainFieldList);

            long st3 = KDDateUtils.now().getTime();
            log.info("st3 - st2 : {}", st3-st2);
            // Each line is split at splitChar taken as plain text, keeping trailing empty cells,
            // and each kept field takes its header column. Every cell stays a String, whatever
            // field type the row metadata declares.
            Iterator<Object[]> lineIterator = lineList.stream()
                    .map(s -> s.split(splitRegex, -1))
                    .map(arr -> colIndexList.stream().map(i -> i < arr.length ? arr[i] : null).toArray()).iterator();
            long st4 = KDDateUtils.now().getTime();
            log.info("st4 - st3 : {}", st4-st3);

            // The stream is lazy, so lines are split only as the iterator is consumed. With
            // colIndexList [0, 2], the line t1,x,5 yields [t1, 5], and the short line t1,x yields
            // [t1, null] because index 2 is past its end.
            DataSet originDataSet = algo.createDataSet(lineIterator, rowMeta);

            CacheHint hint = new CacheHint();
            hint.setTimeout(3600000L);
            // Cached for one hour (3600000 ms); the returned id is what beforeBindData stores in
            // the page cache.
            CachedDataSet cachedOriginDataSet = originDataSet.cache(hint);
            originCacheId = cachedOriginDataSet.getCacheId();
            long st5 = KDDateUtils.now().getTime();
            log.info("st5 - st4 : {}", st5-st4);
        }
        return originCacheId;
    }

    /**
     * Serves as the fallback when the cache is missing or the sums are empty. Only panel
     * visibility changes; the chart control and the table keep whatever they last received.
     */
    private void showEmptyPanel() {
        //显示空组件
        this.getView().setVisible(false, KEY_FLEX_RESULT);
        this.getView().setVisible(true,KEY_FLEX_EMPTY);
    }

    /**
     * Builds the detail table and opens it in the flexresultdetail container as the table form.
     * The header has an indicator column followed by one column per summed row's formatted time.
     * Rows are ordered as follows: each target's actual row, plus its evaluation actual row when
     * evaluation data exists. Then come all predicted rows, absolute error rows, percentage error
     * rows, evaluation absolute error rows and evaluation percentage error rows, each group
     * ordered by target and then algorithm.
     */
    private void assemblyDetailData(CachedDataSet cachedDataSet, String timefield, List<String> ftargetfieldList, List<String> algorithmList, Map<String,PlainField> fieldKeyPlainFieldMap,CachedDataSet evaluationCachedDataSet) {
        JSONArray detailHeaderJa = new JSONArray();
        JSONObject indicatorJo = new JSONObject();
        indicatorJo.put("id", "indicator");
        indicatorJo.put("name", "统计指标");
        detailHeaderJa.add(indicatorJo);
        JSONArray detailDataJa = new JSONArray();
        // Rows are keyed by target_algorithm and created lazily, so each map ends with one row
        // object per target and algorithm pair. Each row object maps time strings to cell values.
        Map<String,JSONObject> algorithmValueJoMap = new HashMap<>();
        Map<String,JSONObject> algorithmOffsetValueJoMap = new HashMap<>();
        Map<String,JSONObject> algorithmOffsetPercentJoMap = new HashMap<>();

        Map<String,JSONObject> evaluationAlgorithmOffsetValueJoMap = new HashMap<>();

        Map<String,JSONObject> evaluationAlgorithmOffsetPercentJoMap = new HashMap<>();

        // The first pass over the sums builds the header time columns in ascending time order.
        Iterator<Row> sumDetailIterator = cachedDataSet.iterator(0, cachedDataSet.getRowCount());
        while (sumDetailIterator.hasNext()) {
            Row row = sumDetailIterator.next();
            String time = KDDateFormatUtils.getDateFormat().format(row.getDate(timefield));
            JSONObject timeJo = new JSONObject();
            timeJo.put("id", time);
            timeJo.put("name", time);
            detailHeaderJa.add(timeJo);
        }

        for(String ftargetfield:ftargetfieldList){
            JSONObject actValueJo = new JSONObject();
            PlainField targetPlainField = fieldKeyPlainFieldMap.get(ftargetfield);
            actValueJo.put("indicator",String.format("实际%s",targetPlainField.getDisplayName()));
            // Each target iterates the cached sums again from row 0.
            Iterator<Row> sumTargetDetailIterator = cachedDataSet.iterator(0, cachedDataSet.getRowCount());
            JSONObject evaluationActValueJo = new JSONObject();
            evaluationActValueJo.put("indicator", String.format("评估-实际%s",targetPlainField.getDisplayName()));
            //如果存在评估填充评估数据
            if(evaluationCachedDataSet != null){
                Iterator<Row> evaluationSumIterator = evaluationCachedDataSet.iterator(0,evaluationCachedDataSet.getRowCount());
                while (evaluationSumIterator.hasNext()){
                    Row row = evaluationSumIterator.next();
                    String time = KDDateFormatUtils.getDateFormat().format(row.getDate(timefield));
                    BigDecimal evaluationActValue = row.getBigDecimal(ftargetfield);
                    // Evaluation actuals are rounded half-up to 2 decimals, with zero becoming
                    // null. Each is stored under its time string, and the loop below reads it back
                    // by that key.
                    evaluationActValue = (evaluationActValue == null ||evaluationActValue.doubleValue()==0) ? null : evaluationActValue.setScale(2, RoundingMode.HALF_UP);
                    evaluationActValueJo.put(time,evaluationActValue);
                }
            }

            while (sumTargetDetailIterator.hasNext()) {
                Row row = sumTargetDetailIterator.next();
                String time = KDDateFormatUtils.getDateFormat().format(row.getDate(timefield));
                BigDecimal actValue = row.getBigDecimal(ftargetfield);
                // Table actuals are rounded to 2 decimals before the errors are computed, while
                // the chart uses the unrounded sums. A zero actual becomes null, which leaves both
                // error cells for that time empty.
                actValue = (actValue == null || actValue.doubleValue()==0) ? null : actValue.setScale(2, RoundingMode.HALF_UP);
                actValueJo.put(time, actValue);
                BigDecimal evaluationActValue = evaluationActValueJo.getBigDecimal(time);
                for(String algorithm:algorithmList) {
                    BigDecimal offsetPercent = null;
                    BigDecimal evaluationOffsetPercent = null;
                    String ftargetfield_algorithm = String.format("%s_%s", ftargetfield,algorithm);


                    AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                    String colName = String.format("%s_%s",ftargetfield,algorithm);
                    BigDecimal preValue = row.getBigDecimal(colName);
                    BigDecimal offsetValue = null;
                    BigDecimal evaluationOffsetValue = null;
                    JSONObject algorithmPreValueJo = algorithmValueJoMap.get(ftargetfield_algorithm);
                    JSONObject algorithmOffsetValueJo = algorithmOffsetValueJoMap.get(ftargetfield_algorithm);
                    JSONObject algorithmOffsetPercentJo = algorithmOffsetPercentJoMap.get(ftargetfield_algorithm);

                    JSONObject evaluationAlgorithmOffsetValueJo = evaluationAlgorithmOffsetValueJoMap.get(ftargetfield_algorithm);

                    JSONObject evaluationAlgorithmOffsetPercentJo = evaluationAlgorithmOffsetPercentJoMap.get(ftargetfield_algorithm);

                    // The absolute error is the signed difference, predicted minus actual, rounded
                    // to 2 decimals. It exists even when the raw predicted sum is zero, while the
                    // percentage needs both values non-zero. For example, actual 12.35 and
                    // predicted 10 give -2.35, and |-2.35 / 12.35| rounds to 0.190, shown as
                    // 19.000.
                    if(actValue != null && preValue != null) {
                        offsetValue = preValue.subtract(actValue);
                        offsetValue = offsetValue.setScale(2,RoundingMode.HALF_UP);
                        if(actValue.doubleValue()!=0 && preValue.doubleValue() != 0) {
                            offsetPercent = offsetValue.divide(actValue, 3, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                            offsetPercent = offsetPercent.abs();
                        }
                    }

                    if(evaluationActValue != null && preValue != null){
                        evaluationOffsetValue = preValue.subtract(evaluationActValue);
                        evaluationOffsetValue = evaluationOffsetValue.setScale(2,RoundingMode.HALF_UP);
                        if(evaluationActValue.doubleValue()!=0 && preValue.doubleValue() != 0){
                            evaluationOffsetPercent = evaluationOffsetValue.divide(evaluationActValue, 3, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                            evaluationOffsetPercent = evaluationOffsetPercent.abs();
                        }
                    }

                    // The first time a target and algorithm pair is seen, each row object gets its
                    // indicator label: the target display name and the algorithm short name joined
                    // by an underscore.
                    if (algorithmPreValueJo==null) {
                        algorithmPreValueJo = new JSONObject();
                        algorithmPreValueJo.put("indicator",String.format("%s_%s",targetPlainField.getDisplayName(),algorithmEnum.getDisplayShortName()));
                    }
                    if (algorithmOffsetValueJo==null) {
                        algorithmOffsetValueJo = new JSONObject();
                        algorithmOffsetValueJo.put("indicator",String.format("%s_%s绝对误差",targetPlainField.getDisplayName(),algorithmEnum.getDisplayShortName()));
                    }
                    if (algorithmOffsetPercentJo==null) {
                        algorithmOffsetPercentJo = new JSONObject();
                        algorithmOffsetPercentJo.put("indicator", String.format("%s_%s绝对百分比误差",targetPlainField.getDisplayName(),algorithmEnum.getDisplayShortName()));
                    }
                    // The predicted cell is rounded only now, after the errors have used the raw
                    // value. A zero predicted sum shows as an empty cell even though its absolute
                    // error is filled.
                    preValue = (preValue == null || preValue.doubleValue()==0) ? null : preValue.setScale(2, RoundingMode.HALF_UP);
                    algorithmPreValueJo.put(time, preValue);
                    algorithmValueJoMap.put(ftargetfield_algorithm,algorithmPreValueJo);
                    algorithmOffsetValueJo.put(time, offsetValue);
                    algorithmOffsetValueJoMap.put(ftargetfield_algorithm, algorithmOffsetValueJo);
                    algorithmOffsetPercentJo.put(time, offsetPercent);
                    algorithmOffsetPercentJoMap.put(ftargetfield_algorithm, algorithmOffsetPercentJo);

                    //评估误差
                    if(evaluationCachedDataSet != null){
                        if(evaluationAlgorithmOffsetValueJo == null){
                            evaluationAlgorithmOffsetValueJo = new JSONObject();
                            evaluationAlgorithmOffsetValueJo.put("indicator",String.format("评估-%s_%s绝对误差",targetPlainField.getDisplayName(),algorithmEnum.getDisplayShortName()));
                        }
                        if(evaluationAlgorithmOffsetPercentJo == null){
                            evaluationAlgorithmOffsetPercentJo = new JSONObject();
                            evaluationAlgorithmOffsetPercentJo.put("indicator",String.format("评估-%s_%s绝对百分比误差",targetPlainField.getDisplayName(),algorithmEnum.getDisplayShortName()));
                        }
                        //评估误差
                        evaluationAlgorithmOffsetValueJo.put(time,evaluationOffsetValue);
                        evaluationAlgorithmOffsetValueJoMap.put(ftargetfield_algorithm,evaluationAlgorithmOffsetValueJo);
                        //评估百分比误差
                        evaluationAlgorithmOffsetPercentJo.put(time, evaluationOffsetPercent);
                        evaluationAlgorithmOffsetPercentJoMap.put(ftargetfield_algorithm, evaluationAlgorithmOffsetPercentJo);
                    }
                }
            }
            detailDataJa.add(actValueJo);
            if(evaluationCachedDataSet != null){
                detailDataJa.add(evaluationActValueJo);
            }
        }
        //将多个预测值放到明细数据中
        for(String ftargetfield:ftargetfieldList){
            for(String algorithm:algorithmList) {
                String ftargetfield_algorithm = String.format("%s_%s", ftargetfield,algorithm);
                detailDataJa.add(algorithmValueJoMap.get(ftargetfield_algorithm));
            }
        }
        for(String ftargetfield:ftargetfieldList) {
            for (String algorithm : algorithmList) {
                String ftargetfield_algorithm = String.format("%s_%s", ftargetfield, algorithm);
                detailDataJa.add(algorithmOffsetValueJoMap.get(ftargetfield_algorithm));
            }
        }
        for(String ftargetfield:ftargetfieldList){
            for(String algorithm:algorithmList) {
                String ftargetfield_algorithm = String.format("%s_%s", ftargetfield,algorithm);
                detailDataJa.add(algorithmOffsetPercentJoMap.get(ftargetfield_algorithm));
            }
        }

        // These two groups are appended whatever the evaluation state, so without evaluation data
        // each adds one null element per target and algorithm pair.
        for(String ftargetfield:ftargetfieldList){
            for(String algorithm:algorithmList) {
                String ftargetfield_algorithm = String.format("%s_%s", ftargetfield,algorithm);
                detailDataJa.add(evaluationAlgorithmOffsetValueJoMap.get(ftargetfield_algorithm));
            }
        }

        for(String ftargetfield:ftargetfieldList){
            for(String algorithm:algorithmList) {
                String ftargetfield_algorithm = String.format("%s_%s", ftargetfield,algorithm);
                detailDataJa.add(evaluationAlgorithmOffsetPercentJoMap.get(ftargetfield_algorithm));
            }
        }

        // The table form receives the header and rows as JSON strings, together with the
        // firstColFixed flag.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("tableHeader", JSONObject.toJSONString(detailHeaderJa));
        customParams.put("tableData", JSONObject.toJSONString(detailDataJa));
        customParams.put("firstColFixed",true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_TABLE.getId());
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setTargetKey(FLEX_RESULT_DETAIL);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        getView().showForm(formShowParameter);

    }

    /**
     * Builds Algo row metadata in list order, mapping each field type through AlgoUtils. The order
     * must match the position of values in each row array built in cacheOriginDataSet.
     */
    private RowMeta assemblyRowMeta(List<PlainField> plainFieldList) {
        Field[] fieldArr = new Field[plainFieldList.size()];
        for (int i = 0; i < plainFieldList.size(); i++) {
            PlainField plainField = plainFieldList.get(i);
            DataType dataType = AlgoUtils.getAlgoDataType(plainField.getFieldType());
            fieldArr[i] = new Field(plainField.getFieldKey(), dataType, true);
        }
        return new RowMeta(fieldArr);
    }

    /**
     * Collects the fields the origin data set may contain: metadata fields whose key is the
     * scheme's time, target, prediction-object or dimension field, in metadata order. After them
     * comes one prediction field per target and scheme algorithm. Example: target qty, named
     * Quantity, with algorithms a1 and a2 adds qty_a1 and qty_a2 with the METRIC role and qty's
     * type, each displayed as Quantity_ plus its short name.
     */
    private List<PlainField> loadPlainFieldList(long predictRecordId) {
        List<PlainField> allPlainFieldList = new ArrayList<>();
        DynamicObject schemeDo = this.getCurrSchemeDo(predictRecordId);
        if (schemeDo != null) {
            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String fconfigStr = schemeDo.getString("config_tag");
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr,SchemeConfig.class);
            String timefield = schemeConfig.getFtimefield();
            String algorithmStr = schemeDo.getString(KEY_ALGORITHM);
            List<String> targetFieldList = schemeConfig.getFtargetfield();
            List<String> allfieldList = new ArrayList<>();
            allfieldList.add(timefield);
            allfieldList.addAll(targetFieldList);
            allfieldList.addAll(schemeConfig.getFpreobjfield());
            allfieldList.addAll(schemeConfig.getFdimfield());
            List<String> algorithmList = StrUtils.splitStr2List(algorithmStr);
            if(datasetDo != null) {

                datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
                String metadataStr = datasetDo.getString("metadata_tag");
                DataSourceMetadata metadata = null;
                if (StringUtils.isNotEmpty(metadataStr)) {
                    metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                        FieldInfo fieldInfo = fieldInfoList.get(0);
                        List<PlainField> tempAllPlainFieldList = fieldInfo.getPlainFieldList();
                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(tempAllPlainFieldList)) {
                            // Only the first FieldInfo of the metadata is consulted, here and in
                            // every other metadata lookup in this class. The key map keeps the
                            // first field when keys repeat.
                            Map<String, PlainField> fieldKeyPlainFieldMap = tempAllPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                            for(PlainField plainField : tempAllPlainFieldList){
                                if(allfieldList.contains(plainField.getFieldKey())){
                                    allPlainFieldList.add(plainField);
                                }
                            }
                            for(String targetfield:targetFieldList){
                                PlainField targetPlainField = fieldKeyPlainFieldMap.get(targetfield);
                                for(String algorithm:algorithmList){
                                    PlainField plainField = new PlainField();
                                    AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                                    plainField.setFieldKey(String.format("%s_%s",targetfield,algorithm));
                                    plainField.setDisplayName(String.format("%s_%s",targetPlainField.getDisplayName(), algorithmEnum.getDisplayShortName()));
                                    plainField.setFieldRole(FieldRoleEnum.METRIC.getId());
                                    plainField.setFieldType(targetPlainField.getFieldType());
                                    allPlainFieldList.add(plainField);
                                }
                            }
                        }
                    }
                }
            }

        }
        return allPlainFieldList;
    }


    /**
     * Fills each dimension multi-combo with the distinct values of its column from the origin
     * cache, then clears its selection, so by default no dimension filter applies. A fresh data
     * set is taken from the cache for each field, and a null value becomes an empty-string item.
     */
    private void initDimFilterOptions(long predictRecordId, Algo algo, CachedDataSet originCachedDataSet) {
        List<PlainField> dimPlainFieldList = this.loadDimPlainFieldList(predictRecordId);
        //查询选项值
        if (CollectionUtils.isNotEmpty(dimPlainFieldList)) {
            for(PlainField plainField:dimPlainFieldList) {
                String fieldKey = plainField.getFieldKey();
                DataSet dataSet = originCachedDataSet.toDataSet(algo, false);
                String executeSql = String.format("select %s group by %s", fieldKey, fieldKey);
                DataSet groupDataSet = dataSet.executeSql(executeSql);
                String controlId = assemblyMulComboEditKey(plainField.getFieldKey());
                MulComboEdit mulComboEdit = (MulComboEdit)this.getControl(controlId);
                if (mulComboEdit != null) {
                    List<ComboItem> comboItemList = new ArrayList<>(3);
                    while (groupDataSet.hasNext()) {
                        Row row = groupDataSet.next();
                        Object value = row.get(fieldKey);
                        String valueStr = value !=null ? value.toString() : "";
                        LocaleString comboItemText = new LocaleString(valueStr);
                        ComboItem comboItem = new ComboItem(comboItemText, valueStr);
                        comboItemList.add(comboItem);
                    }
                    mulComboEdit.setComboItems(comboItemList);
                }
                //默认不选
                this.getModel().setValue(controlId,null);
            }
        }
    }

    /**
     * Fills each prediction-object combo with distinct values and preselects the value from the
     * first row of the origin data set. The first query therefore passes the required-value check
     * in queryResultAnalysis and shows one concrete object.
     */
    private void initPreobjFilterOptions(long predictRecordId, Algo algo, CachedDataSet originCachedDataSet) {
        List<PlainField> preobjPlainFieldList = this.loadPreobjPlainFieldList(predictRecordId);
        //查询选项值
        if (CollectionUtils.isNotEmpty(preobjPlainFieldList)) {
            //取第一行对象的值
            Map<String,String> fieldKeyValueMap = new HashMap<>();
            DataSet tempDataSet = originCachedDataSet.toDataSet(algo, false);
            // limit(0,1) takes just the first row, whose values become the defaults. When the set
            // has no rows the map stays empty, and the first distinct value becomes the default
            // instead.
            DataSet firstLineDataSet = tempDataSet.limit(0,1);
            if(firstLineDataSet.hasNext()) {
                Row row = firstLineDataSet.next();
                for (PlainField plainField : preobjPlainFieldList) {
                    String fieldKey = plainField.getFieldKey();
                    fieldKeyValueMap.put(fieldKey,row.getString(fieldKey));
                }
            }
            for(PlainField plainField:preobjPlainFieldList) {
                String fieldKey = plainField.getFieldKey();
                DataSet dataSet = originCachedDataSet.toDataSet(algo, false);
                String executeSql = String.format("select %s group by %s", fieldKey, fieldKey);
                DataSet groupDataSet = dataSet.executeSql(executeSql);
                String controlId = assemblyComboEditKey(plainField.getFieldKey());
                ComboEdit comboEdit = (ComboEdit)this.getControl(controlId);
                String defaultValue = null;
                if (comboEdit != null) {
                    List<ComboItem> comboItemList = new ArrayList<>(3);
                    while (groupDataSet.hasNext()) {
                        Row row = groupDataSet.next();
                        Object value = row.get(fieldKey);
                        String valueStr = value !=null ? value.toString() : "";
                        // The default is settled from the first grouped row and, once non-empty,
                        // is not changed.
                        if(StringUtils.isEmpty(defaultValue)) {
                            defaultValue = fieldKeyValueMap.getOrDefault(fieldKey, valueStr);
                        }
                        LocaleString comboItemText = new LocaleString(valueStr);
                        ComboItem comboItem = new ComboItem(comboItemText, valueStr);
                        comboItemList.add(comboItem);
                    }
                    comboEdit.setComboItems(comboItemList);
                }
                //默认选第一行的值
                this.getModel().setValue(controlId,defaultValue);
            }
        }
    }

    /**
     * Offers every scheme target under its display name and selects all of them, stored as a
     * comma-joined key list such as qty,amount.
     */
    private void initTargetFilterOptions(long predictRecordId) {
        List<PlainField> targetPlainFieldList = this.loadTargetPlainFieldList(predictRecordId);
        if (CollectionUtils.isNotEmpty(targetPlainFieldList)) {
            List<String> idList = targetPlainFieldList.stream().map(PlainField::getFieldKey).collect(Collectors.toList());
            ComboEdit comboEdit = (ComboEdit)this.getControl(KEY_MULCOMBO_TARGET_FIELD);
            if (comboEdit != null) {
                List<ComboItem> comboItemList = new ArrayList<>(targetPlainFieldList.size());
                for (PlainField plainField : targetPlainFieldList) {
                    LocaleString comboItemText = new LocaleString(plainField.getDisplayName());
                    ComboItem comboItem = new ComboItem(comboItemText, plainField.getFieldKey());
                    comboItemList.add(comboItem);
                }
                comboEdit.setComboItems(comboItemList);
            }
            this.getModel().setValue(KEY_MULCOMBO_TARGET_FIELD, StringUtils.join(idList,","));
        }
    }

    /**
     * Offers every scheme algorithm, with the enum name as text and the enum id as value. All of
     * them are selected by joining the scheme's algorithm keys with commas.
     */
    private void initAlgorithmFilterOptions(long predictRecordId) {
        DynamicObject schemeDo = this.getCurrSchemeDo(predictRecordId);
        if (schemeDo != null) {
            String algorithmStr = schemeDo.getString(KEY_ALGORITHM);
            if(StringUtils.isNotEmpty(algorithmStr)) {
                List<String> algorithmList = StrUtils.splitStr2List(algorithmStr);
                ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_MULCOMBO_ALGORITHM);
                if (comboEdit != null) {
                    List<ComboItem> comboItemList = new ArrayList<>(algorithmList.size());
                    for (String algorithm : algorithmList) {
                        AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                        LocaleString comboItemText = new LocaleString(algorithmEnum.getName());
                        ComboItem comboItem = new ComboItem(comboItemText, algorithmEnum.getId());
                        comboItemList.add(comboItem);
                    }
                    comboEdit.setComboItems(comboItemList);
                }
                this.getModel().setValue(KEY_MULCOMBO_ALGORITHM, StringUtils.join(algorithmList, ","));
            }
        }
    }



    /**
     * Returns the metadata fields configured as dimensions, in metadata order rather than config
     * order. The list is empty when none are configured or the metadata is missing. Panel
     * building, property registration, option filling, control creation and every query call it,
     * and each call reloads the record, scheme and dataset.
     */
    private List<PlainField> loadDimPlainFieldList(long predictRecordId){
        List<PlainField> dimPlainFieldList = new ArrayList<>(3);
        DynamicObject schemeDo = this.getCurrSchemeDo(predictRecordId);
        if (schemeDo != null) {
            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String fconfigStr = schemeDo.getString("config_tag");
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr,SchemeConfig.class);
            List<String> allfilterList = new ArrayList<>();
            List<String> fdimfieldList = schemeConfig.getFdimfield();
            allfilterList.addAll(fdimfieldList);
            if(CollectionUtils.isNotEmpty(allfilterList)) {
                String metadataStr = datasetDo.getString("metadata_tag");
                DataSourceMetadata metadata = null;
                if (StringUtils.isNotEmpty(metadataStr)) {
                    metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                        FieldInfo fieldInfo = fieldInfoList.get(0);
                        List<PlainField> allPlainFieldList = fieldInfo.getPlainFieldList();
                        if (CollectionUtils.isNotEmpty(allPlainFieldList)) {
                            dimPlainFieldList = allPlainFieldList.stream().filter(e->allfilterList.contains(e.getFieldKey())).collect(Collectors.toList());
                        }
                    }
                }
            }

        }
        return dimPlainFieldList;
    }

    /**
     * Does the same lookup as loadDimPlainFieldList for the prediction-object keys; these fields
     * become required single-select combos.
     */
    private List<PlainField> loadPreobjPlainFieldList(long predictRecordId){
        List<PlainField> preobjPlainFieldList = new ArrayList<>(3);
        DynamicObject schemeDo = this.getCurrSchemeDo(predictRecordId);
        if (schemeDo != null) {
            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String fconfigStr = schemeDo.getString("config_tag");
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr,SchemeConfig.class);
            List<String> allfilterList = new ArrayList<>();
            List<String> fpreobjfield = schemeConfig.getFpreobjfield();
            allfilterList.addAll(fpreobjfield);
            if(CollectionUtils.isNotEmpty(allfilterList)) {
                String metadataStr = datasetDo.getString("metadata_tag");
                DataSourceMetadata metadata = null;
                if (StringUtils.isNotEmpty(metadataStr)) {
                    metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                        FieldInfo fieldInfo = fieldInfoList.get(0);
                        List<PlainField> allPlainFieldList = fieldInfo.getPlainFieldList();
                        if (CollectionUtils.isNotEmpty(allPlainFieldList)) {
                            preobjPlainFieldList = allPlainFieldList.stream().filter(e->allfilterList.contains(e.getFieldKey())).collect(Collectors.toList());
                        }
                    }
                }
            }

        }
        return preobjPlainFieldList;
    }

    /**
     * Does the same lookup for the scheme's target keys; the result feeds the target options.
     */
    private List<PlainField> loadTargetPlainFieldList(long predictRecordId){
        List<PlainField> targetPlainFieldList = new ArrayList<>(3);
        DynamicObject schemeDo = this.getCurrSchemeDo(predictRecordId);
        if (schemeDo != null) {
            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String fconfigStr = schemeDo.getString("config_tag");
            SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr,SchemeConfig.class);
            schemeDo.getString(KEY_ALGORITHM);
            List<String> ftargetfield = schemeConfig.getFtargetfield();
            if(CollectionUtils.isNotEmpty(ftargetfield)) {
                String metadataStr = datasetDo.getString("metadata_tag");
                DataSourceMetadata metadata = null;
                if (StringUtils.isNotEmpty(metadataStr)) {
                    metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                        FieldInfo fieldInfo = fieldInfoList.get(0);
                        List<PlainField> allPlainFieldList = fieldInfo.getPlainFieldList();
                        if (CollectionUtils.isNotEmpty(allPlainFieldList)) {
                            targetPlainFieldList = allPlainFieldList.stream().filter(e->ftargetfield.contains(e.getFieldKey())).collect(Collectors.toList());
                        }
                    }
                }
            }

        }
        return targetPlainFieldList;
    }

    /**
     * Composes the key shared by control metadata, entity properties, runtime controls and model
     * values, so a change to the prefix or format applies to all of them together.
     */
    private String assemblyComboEditKey(String fieldKey){
        return KEY_COMBO_PREFIX +fieldKey;
    }

    private String assemblyMulComboEditKey(String fieldKey){
        return KEY_MULCOMBO_PREFIX +fieldKey;
    }

    /**
     * Supplies client metadata for the generated filters by placing the items of
     * createDynamicPanel into the filterscontainer container. recordId is read from the event's
     * show parameter and must be present.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        /**
         * 根据筛选条件维度与预测对象生成动态控件
         * */
        FormShowParameter fsp = (FormShowParameter)e.getSource();
        long predictRecordId = (long)fsp.getCustomParam("recordId");
        FlexPanelAp headAp = this.createDynamicPanel(predictRecordId);
        Map<String,Object> mapHead = new HashMap<>();
        mapHead.put("id", KEY_FILTERS_CONTAINER);
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Registers a property for each generated filter on a clone of the form's entity type. This
     * gives model getValue and setValue on combo_ and mulcombo_ keys a property to bind to, while
     * the type passed in by the event is left unchanged. A failed clone is rethrown as
     * KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Creates the server-side control object when the framework asks for a generated filter key.
     * The field key is the requested key with its prefix removed, matched case-insensitively
     * against the current dimension or prediction-object fields. Keys that match none, and all
     * other keys, get no control from this method.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if(StringUtils.startsWithIgnoreCase(key,KEY_MULCOMBO_PREFIX)){

            String mulComboEditId = key.replace(KEY_MULCOMBO_PREFIX,"");
            FormShowParameter fsp = this.getView().getFormShowParameter();
            long predictRecordId = (long)fsp.getCustomParam("recordId");
            List<PlainField> dimPlainFieldList= this.loadDimPlainFieldList(predictRecordId);
            Optional<PlainField> first = dimPlainFieldList.stream().filter(x -> x.getFieldKey().equalsIgnoreCase(mulComboEditId)).findFirst();

            if(first.isPresent()) {
                PlainField plainField = first.get();
                String controlId = assemblyMulComboEditKey(plainField.getFieldKey());
                Boolean mustInput = false;
                MulComboEdit mulComboEdit = new MulComboEdit();
                mulComboEdit.setKey(controlId);
                mulComboEdit.setView(getView());
                mulComboEdit.setMustInput(mustInput);
                e.setControl(mulComboEdit);
            }
        }else if(StringUtils.startsWithIgnoreCase(key, KEY_COMBO_PREFIX)){
            String comboEditId = key.replace(KEY_COMBO_PREFIX,"");
            FormShowParameter fsp = this.getView().getFormShowParameter();
            long predictRecordId = (long)fsp.getCustomParam("recordId");
            List<PlainField> preobjPlainFieldList= this.loadPreobjPlainFieldList(predictRecordId);
            Optional<PlainField> first = preobjPlainFieldList.stream().filter(x -> x.getFieldKey().equalsIgnoreCase(comboEditId)).findFirst();

            if(first.isPresent()) {
                PlainField plainField = first.get();
                String controlId = assemblyComboEditKey(plainField.getFieldKey());
                Boolean mustInput = true;
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setKey(controlId);
                comboEdit.setView(getView());
                comboEdit.setMustInput(mustInput);
                e.setControl(comboEdit);
            }
        }
    }


    /**
     * Builds layout metadata for the filter panel: one optional multi-select combo per dimension,
     * then one required single-select combo per prediction object. Each combo's id, key and bound
     * field equal the composed key, with update events enabled. It runs twice per load, for client
     * metadata and for server runtime controls, so both derive the same keys from the same record.
     */
    private FlexPanelAp createDynamicPanel(long predictRecordId){
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(KEY_HEADAP);

        List<PlainField> dimPlainFieldList= this.loadDimPlainFieldList(predictRecordId);
        List<PlainField> preobjPlainFieldList = this.loadPreobjPlainFieldList(predictRecordId);
        if (CollectionUtils.isNotEmpty(dimPlainFieldList)) {
            for(PlainField plainField:dimPlainFieldList) {
                String controlId = assemblyMulComboEditKey(plainField.getFieldKey());
                Boolean mustInput = false;
                //下拉选择控件
                FieldAp mulComboFieldAp = new FieldAp();
                // 下拉选择的id
                mulComboFieldAp.setId(controlId);
                // 下拉选择的key
                mulComboFieldAp.setKey(controlId);
                // 下拉选择的默认文本
                mulComboFieldAp.setName(new LocaleString(plainField.getDisplayName()));
                //控件背景颜色
                mulComboFieldAp.setBackColor("#ffffff");

                mulComboFieldAp.setFireUpdEvt(true);

                // 下拉选择域模型类
                MulComboField mulComboField = new MulComboField();
                mulComboField.setId(controlId);
                mulComboField.setKey(controlId);
                // 必录
                mulComboField.setMustInput(mustInput);
                // 控件的数据绑定
                mulComboFieldAp.setField(mulComboField);
                headPanelAp.getItems().add(mulComboFieldAp);
            }
        }
        if(CollectionUtils.isNotEmpty(preobjPlainFieldList)){
            for(PlainField plainField:preobjPlainFieldList) {
                String controlId = assemblyComboEditKey(plainField.getFieldKey());
                Boolean mustInput = true;
                //下拉选择控件
                FieldAp comboFieldAp = new FieldAp();
                // 下拉选择的id
                comboFieldAp.setId(controlId);
                // 下拉选择的key
                comboFieldAp.setKey(controlId);
                // 下拉选择的默认文本
                comboFieldAp.setName(new LocaleString(plainField.getDisplayName()));
                //控件背景颜色
                comboFieldAp.setBackColor("#ffffff");

                comboFieldAp.setFireUpdEvt(true);

                // 下拉选择域模型类
                ComboField comboField = new ComboField();
                comboField.setId(controlId);
                comboField.setKey(controlId);
                // 必录
                comboField.setMustInput(mustInput);
                // 控件的数据绑定
                comboFieldAp.setField(comboField);
                headPanelAp.getItems().add(comboFieldAp);
            }
        }
        return headPanelAp;
    }

    /**
     * Registers one simple property for each generated filter: a multi-select property for each
     * dimension and a single-select property for each prediction object. Each property is named
     * with the same composed key as its control.
     */
    private void registDynamicProps(MainEntityType newMainType){
        //注册属性
        FormShowParameter fsp = this.getView().getFormShowParameter();
        long predictRecordId = (long)fsp.getCustomParam("recordId");
        List<PlainField> dimPlainFieldList= this.loadDimPlainFieldList(predictRecordId);
        List<PlainField> preobjPlainFieldList = this.loadPreobjPlainFieldList(predictRecordId);
        if(CollectionUtils.isNotEmpty(dimPlainFieldList)) {
            for (PlainField plainField : dimPlainFieldList) {
                String controlId = assemblyMulComboEditKey(plainField.getFieldKey());
                Boolean mustInput = false;
                //下拉选择属性
                MulComboProp mulComboProp = new MulComboProp();
                // 下拉选择的控件名称属性
                mulComboProp.setName(controlId);
                // 下拉选择的显示属性
                mulComboProp.setDisplayName(new LocaleString(plainField.getDisplayName()));
                // 下拉选择字段是否是真实的数据表字段，true:表示控件绑定到自定义字段，不是真实的数据表字段。用户填写的数据不会保存在数据库中。
                mulComboProp.setDbIgnore(true);
                //控件映射表属性字段
                mulComboProp.setAlias("");
                //控件是否必填
                mulComboProp.setMustInput(mustInput);
                // 注册下拉选择属性
                newMainType.registerSimpleProperty(mulComboProp);
            }
        }

        if(CollectionUtils.isNotEmpty(preobjPlainFieldList)) {
            for (PlainField plainField : preobjPlainFieldList) {
                String controlId = assemblyComboEditKey(plainField.getFieldKey());
                Boolean mustInput = true;
                //下拉选择属性
                ComboProp comboProp = new ComboProp();
                // 下拉选择的控件名称属性
                comboProp.setName(controlId);
                // 下拉选择的显示属性
                comboProp.setDisplayName(new LocaleString(plainField.getDisplayName()));
                // 下拉选择字段是否是真实的数据表字段，true:表示控件绑定到自定义字段，不是真实的数据表字段。用户填写的数据不会保存在数据库中。
                comboProp.setDbIgnore(true);
                //控件映射表属性字段
                comboProp.setAlias("");
                //控件是否必填
                comboProp.setMustInput(mustInput);
                // 注册下拉选择属性
                newMainType.registerSimpleProperty(comboProp);
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);

    }
}
