/*
 * Drives a dialog in which the user picks a prediction record and an evaluation dataset, and hands
 * the chosen record and a cached, period-filtered copy of the evaluation data back to the parent
 * form. Choosing a record, either in the field or through the recordId custom parameter, fills the
 * scheme, data source, dataset and evaluation-period fields from the scheme. Choosing an
 * evaluation dataset first checks that its field metadata matches the scheme's dataset. It then
 * reads the dataset's attachment file into an Algo DataSet, keeps only rows inside the prediction
 * period, caches them and stores the cache id in the page cache. The OK button re-validates and
 * writes a JSON result to the page cache, which beforeClosed returns to the parent. The load
 * button instead dispatches a background job whose close callback may fill the evaluation dataset
 * field.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.query.gpe.AttachmentFileInfo;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.utils.AlgoUtils;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.job.IdsJobForm;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预测结果评估对话框
 */
public class PredictEvaluationDlgFormPlugin extends BaseFormPlugin {

    private static final String KEY_PREDICTRECORD = "predictrecord";
    private static final String KEY_SCHEME = "scheme";
    private static final String KEY_DATASOURCE = "datasource";
    private static final String KEY_DATASET = "dataset";
    private static final String KEY_EVALUATION_DATASET = "evaluationdataset";
    private static final String KEY_DATASOURCE_TYPE = "datasourcetype";
    private static final String KEY_EVALUATION_PERIOD = "evaluationperiod";
    private static final String KEY_EVALUATION_PERIOD_TAG = "evaluationperiod_tag";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Algo key shared by both Algo.create calls, in click and in cacheEvaluationDataSet.
     */
    private static final String KEY_ALGO_KEY = "kd.ai.ids.plugin.form.gpe.PredictEvaluationDlgFormPlugin.queryEvaluationDataset";
    private static final String KEY_BTN_LOAD_EVALUATION_DS = "btn_load_evaluation_ds";
    /**
     * Action id given to the job form's close callback; closedCallBack sends only returns carrying
     * this id to taskCallBack.
     */
    private static final String TASK_CLOSE_BACK = "taskcloseback";
    /**
     * Custom show parameter read in afterCreateNewData; a value of "true" makes the dialog close
     * as soon as it is created.
     */
    public final static String KEY_AUTO_CLOSE = "autoClose";

    /**
     * Reads the id that propertyChanged stores after caching a filtered evaluation set; it is
     * removed whenever the evaluation dataset field changes.
     */
    private String getEvaluationDatasetCacheId(){
        return getCache().get("evaluationDatasetCacheId");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click by comparing the control key.
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_LOAD_EVALUATION_DS);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        if (KEY_BTN_OK.equals(btnKey)) {
            // 点击确定时，校验缓存的评估数据集并将结果返回
            String evaluationDatasetCacheId = this.getEvaluationDatasetCacheId();
            Algo algo = Algo.create(KEY_ALGO_KEY);
            // The cached set behind this id was written with a one-hour timeout in
            // filterEvaluationDataSetAndCache.
            CachedDataSet evaluationDataSet = Algo.getCacheDataSet(evaluationDatasetCacheId);
            DynamicObject schemeDo = (DynamicObject) getModel().getValue(KEY_SCHEME);
            if (schemeDo == null || evaluationDataSet == null) {
                getView().showTipNotification("请先选择预测记录和评估数据集");
                return;
            }
            // Reloads the full scheme by primary key so that its dataset reference and config_tag
            // can be read.
            schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
            DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
            DynamicObject evaluationDatasetDo = (DynamicObject) getModel().getValue(KEY_EVALUATION_DATASET);

            // Repeats the metadata check when confirming; on a mismatch datasetMetadataIsSame has
            // already shown the error, so this only returns.
            if (datasetDo != null && evaluationDatasetDo != null) {
                boolean isSame = datasetMetadataIsSame(datasetDo.getPkValue(), evaluationDatasetDo.getPkValue());
                if (!isSame) {
                    return;
                }
            }

            // The cached set was already limited to the prediction period, so an empty list here
            // means no row of the evaluation data falls inside that period.
            List<String> timeValueList = parseEvaluationTimeValueList(algo, evaluationDataSet, schemeDo);

            // 评估数据集中的时间都不在预测结果评估周期内，则提示并中止
            if (CollectionUtils.isEmpty(timeValueList)) {
                getView().showTipNotification("评估数据集时间范围至少包含预测结果评估周期中的一个预测日期");
                return;
            }
            DynamicObject recordDo = (DynamicObject) getModel().getValue(KEY_PREDICTRECORD);
            // With no record selected nothing is stored and the dialog stays open.
            if (recordDo != null) {
                String number = recordDo.getString("number");
                Object recordId = recordDo.getPkValue();
                JSONObject dataJo = new JSONObject();
                dataJo.put("number", number);
                dataJo.put("recordId", recordId);
                dataJo.put("evaluationDatasetCacheId", evaluationDatasetCacheId);
                // The result goes to the page cache rather than straight to the parent;
                // beforeClosed picks it up, e.g.
                // {"number":…,"recordId":…,"evaluationDatasetCacheId":…}.
                getCache().put("dlgResult", dataJo.toJSONString());
                getView().close();
            }
        } else if (StringUtils.equalsIgnoreCase(btnKey, KEY_BTN_LOAD_EVALUATION_DS)) {
            DynamicObject schemeDo = (DynamicObject) getModel().getValue(KEY_SCHEME);
            DynamicObject predictDatasetDo = (DynamicObject) getModel().getValue(KEY_DATASET);
            // Both the scheme and the dataset are set by initEvaluationExtraInfo once a record is
            // chosen. Their primary keys are taken as Long.
            if (schemeDo == null || predictDatasetDo == null) {
                getView().showTipNotification("请先选择预测记录");
                return;
            }
            // Both primary keys are cast to Long; a key of any other type would throw
            // ClassCastException here.
            long schemeId = (Long) schemeDo.getPkValue();
            long predictDatasetId = (Long) predictDatasetDo.getPkValue();
            asyncSyncDataTask(predictDatasetId, schemeId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns whatever the OK handler last put under dlgResult, so closing by any other path
        // hands back no result written by OK.
        getView().returnDataToParent(getCache().get("dlgResult"));
    }

    /**
     * Builds a realtime job that runs under the current request's language, org and user, passing
     * the prediction dataset id as "id" and the scheme id as "scheme", and shows it in a progress
     * form.
     */
    private void asyncSyncDataTask(long predictDatasetId, long schemeId) {
        String opName = "抽取评估数据集";
        ThreadUtils.sleep(100L);
        RequestContext rc = RequestContext.get();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ids");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format("「数据集」%s", opName));
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.ai.ids.plugin.form.gpe.SyncEvaluationDatasetTask");
        jobInfo.setRunByLang(rc.getLang());
        jobInfo.setRunByOrgId(rc.getOrgId());
        jobInfo.setRunByUserId(rc.getCurrUserId());
        jobInfo.setRunConcurrently(true);
        Map<String, Object> params = new HashMap<>();
        params.put("id", predictDatasetId);
        params.put("scheme", schemeId);
        jobInfo.setParams(params);
        // The close callback carries TASK_CLOSE_BACK so that closedCallBack can route the job
        // form's return data to taskCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(String.format("%s进度", opName));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The user may send the job to the background or stop it from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setTimeout(86400);
        jobFormInfo.setClickClassName("kd.ai.ids.plugin.form.gpe.SyncEvaluationDatasetClickTask");
        IdsJobForm.dispatch(jobFormInfo, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Acts only when the return data is a Map whose "taskinfo" string parses to an ended TaskInfo
     * with non-empty data. That data's errcode must equal BaseResult.SUCCESS and syncData must be
     * true. Every other shape is ignored without a message.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskinfo = result.get("taskinfo");
            if (taskinfo != null) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            JSONObject dataJo = JSONObject.parseObject(data);
                            int errcode = dataJo.getIntValue("errcode");
                            if (errcode == BaseResult.SUCCESS.intValue()) {
                                long evaluationDatasetId = dataJo.getLong("id");
                                boolean syncData = dataJo.getBoolean("syncData");
                                if (syncData) {
                                    // Sets the evaluation dataset field to the id produced by the
                                    // job; that field is the one propertyChanged validates and
                                    // caches.
                                    getModel().setValue(KEY_EVALUATION_DATASET, evaluationDatasetId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the two datasets' plain fields as ordered, comma-joined strings,
     * case-insensitively, checking keys, then roles, then types, and reports only the first
     * mismatch. Order counts: keys "fdate,fqty" against "fqty,fdate" fail even though the same
     * fields are present.
     */
    private boolean datasetMetadataIsSame(Object datasetId, Object anotherDatasetId) {
        List<PlainField> plainFieldList = loadPlainFieldList((Long) datasetId);
        List<PlainField> anotherPlainFieldList = loadPlainFieldList((Long) anotherDatasetId);

        String plainFieldKeys = StringUtils.join(plainFieldList.stream().map(PlainField::getFieldKey).collect(Collectors.toList()), ",");
        String anotherPlainFieldKeys = StringUtils.join(anotherPlainFieldList.stream().map(PlainField::getFieldKey).collect(Collectors.toList()), ",");

        String plainFieldRoles = StringUtils.join(plainFieldList.stream().map(PlainField::getFieldRole).collect(Collectors.toList()), ",");
        String anotherPlainFieldRoles = StringUtils.join(anotherPlainFieldList.stream().map(PlainField::getFieldRole).collect(Collectors.toList()), ",");

        String plainFieldTypes = StringUtils.join(plainFieldList.stream().map(PlainField::getFieldType).collect(Collectors.toList()), ",");
        String anotherPlainFieldTypes = StringUtils.join(anotherPlainFieldList.stream().map(PlainField::getFieldType).collect(Collectors.toList()), ",");

        if (!StringUtils.equalsIgnoreCase(plainFieldKeys, anotherPlainFieldKeys)) {
            this.getView().showErrorNotification("评估数据集和预测模型方案数据集字段标识存在不一致");
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(plainFieldRoles, anotherPlainFieldRoles)) {
            this.getView().showErrorNotification("评估数据集和预测模型方案数据集字段角色存在不一致");
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(plainFieldTypes, anotherPlainFieldTypes)) {
            this.getView().showErrorNotification("评估数据集和预测模型方案数据集字段数据类型存在不一致");
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to three fields: the prediction record, the data source and the evaluation
        // dataset.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_PREDICTRECORD)) {
            // Only the first change row is read; clearing the record (null) leaves the dependent
            // fields as they were.
            DynamicObject recordDo = (DynamicObject) changeData[0].getNewValue();
            if (recordDo != null) {
                initEvaluationExtraInfo(recordDo);
            }
        } else if (StringUtils.equalsIgnoreCase(name, KEY_DATASOURCE)) {
            DynamicObject dataSourceDo = (DynamicObject) changeData[0].getNewValue();
            String type = dataSourceDo.getString("type");
            // Keeps the displayed data source type name in step with the selected data source.
            initDataSourceByType(type);
        } else if (StringUtils.equalsIgnoreCase(name, KEY_EVALUATION_DATASET)) {
            // The old cache id is dropped first, so OK cannot confirm a set cached for a previous
            // selection, even if the new value is null or fails the check.
            getCache().remove("evaluationDatasetCacheId");
            DynamicObject evaluationDatasetDo = (DynamicObject) changeData[0].getNewValue();
            DynamicObject schemeDo = (DynamicObject) getModel().getValue(KEY_SCHEME);
            if (schemeDo != null) {
                schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
                DynamicObject predictDatasetDo = schemeDo.getDynamicObject(KEY_DATASET);
                if (predictDatasetDo != null && evaluationDatasetDo != null) {
                    long evaluationDatasetId = (Long) evaluationDatasetDo.getPkValue();
                    boolean isSame = datasetMetadataIsSame(predictDatasetDo.getPkValue(), evaluationDatasetDo.getPkValue());
                    if (!isSame) {
                        // A mismatching dataset is cleared from the field; the error text was
                        // shown by datasetMetadataIsSame.
                        getModel().setValue(KEY_EVALUATION_DATASET, null);
                        return;
                    }
                    // The stored value can be null when the dataset has no plain fields, or ""
                    // when its file could not be read.
                    String evaluationCacheDatasetId = cacheEvaluationDataSet(evaluationDatasetId);
                    getCache().put("evaluationDatasetCacheId", evaluationCacheDatasetId);
                }
            }
        }
    }

    /**
     * Fills the dependent fields from the record's scheme. The scheme field is set even when null,
     * so a scheme that no longer exists is cleared before the warning.
     */
    private void initEvaluationExtraInfo(DynamicObject recordDo) {
        DynamicObject schemeDo = recordDo.getDynamicObject(KEY_SCHEME);
        getModel().setValue(KEY_SCHEME, schemeDo);
        if (schemeDo == null) {
            getView().showTipNotification("预测模型方案已不存在，换一个试试吧。");
            return;
        }
        schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
        DynamicObject datasetDo = schemeDo.getDynamicObject(KEY_DATASET);
        // Period display text: an empty period list stays "[]", one entry d gives "[d]", and
        // entries a, b, c give "[a ~ c]".
        String predictPeroid = "[]";
        Date predictStartDate = schemeDo.getDate("predictstartdate");
        int predictLength = schemeDo.getInt("predictlength");
        String timeGranularity = schemeDo.getString("timegranularity");
        List<String> predictPeroidList = DateUtils.calPredictPeriod(predictStartDate, predictLength, timeGranularity);
        if (CollectionUtils.isNotEmpty(predictPeroidList)) {
            if (predictPeroidList.size() == 1) {
                predictPeroid = String.format("[%s]", predictPeroidList.get(0));
            } else {
                predictPeroid = String.format("[%s ~ %s]", predictPeroidList.get(0),
                        predictPeroidList.get(predictPeroidList.size() - 1));
            }
        }
        // The dataset and then its data source are reloaded in full to reach the data source's
        // type.
        datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
        DynamicObject dataSourceDo = datasetDo.getDynamicObject(KEY_DATASOURCE);
        dataSourceDo = BusinessDataServiceHelper.loadSingle(dataSourceDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());
        String type = dataSourceDo.getString("type");

        getModel().setValue(KEY_DATASOURCE, dataSourceDo.getPkValue());
        getModel().setValue(KEY_DATASET, datasetDo.getPkValue());
        getModel().setValue(KEY_EVALUATION_PERIOD, predictPeroid);
        // The tag field holds every period entry, e.g. "a,b,c", while the display field shows only
        // the first and last.
        getModel().setValue(KEY_EVALUATION_PERIOD_TAG, StringUtils.join(predictPeroidList, ","));
        initDataSourceByType(type);
    }

    /**
     * 根据数据源类型，设置数据源类型名称
     */
    private void initDataSourceByType(String type) {
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.fromKey(type);
        // A type that DataSourceTypeEnum does not recognise is shown as "-".
        String typeName = "-";
        if (dataSourceTypeEnum != null) {
            typeName = dataSourceTypeEnum.getName();
        }
        getModel().setValue(KEY_DATASOURCE_TYPE, typeName);
    }

    /**
     * Collects the distinct values of the scheme's time field from the cached set. The field name
     * comes from config_tag, e.g. "fdate" gives "select fdate group by fdate". A null value is
     * added as "".
     */
    private List<String> parseEvaluationTimeValueList(Algo algo, CachedDataSet evaluationDataSet, DynamicObject schemeDo) {
        String configTag = schemeDo.getString("config_tag");
        SchemeConfig schemeConfig = JSONObject.parseObject(configTag, SchemeConfig.class);
        String ftimefield = schemeConfig.getFtimefield();

        List<String> timevalueList = new ArrayList<>(3);
        DataSet dataSet = evaluationDataSet.toDataSet(algo, false);
        String executeSql = String.format("select %s group by %s", ftimefield, ftimefield);
        DataSet groupDataSet = dataSet.executeSql(executeSql);
        while (groupDataSet.hasNext()) {
            Row row = groupDataSet.next();
            Object value = row.get(ftimefield);
            String valueStr = value != null ? value.toString() : "";
            timevalueList.add(valueStr);
        }
        return timevalueList;
    }

    /**
     * Returns null when the dataset has no plain fields, "" when its attachment could not be read,
     * and otherwise the cache id of the period-filtered set.
     */
    private String cacheEvaluationDataSet(long datasetId) {
        String originCacheId = null;
        List<PlainField> plainFieldList = loadPlainFieldList(datasetId);
        // Reads as "if the list is empty": no fields means no RowMeta can be built.
        if (!kd.bos.util.CollectionUtils.isNotEmpty(plainFieldList)) {
            return originCacheId;
        }
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId, IdsFormIdEnum.IDS_GPE_DATASET.getId());
        Algo algo = Algo.create(KEY_ALGO_KEY);
        RowMeta rowMeta = assemblyRowMeta(plainFieldList);
        // The attachment reference's primary key is taken as a Long.
        long attachmentId = (Long) datasetDo.getDynamicObject("attachmentid").getPkValue();
        // The IDS parameters are loaded for the root org, and their proxy address is passed to the
        // attachment lookup.
        IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
        AttachmentFileInfo datasetFileInfo = AttachmentTools.getAttachmentInfo(attachmentId, idsParameter.getCosmicProxyIp());
        // 数据集第一行为表头字段，上面已经初始化。其他为每一行的数据
        boolean firstLineColName = datasetDo.getBoolean("firstlinecolname");
        // 每一行数据的分隔符
        String splitChar = datasetDo.getString("splitchar");
        long st1 = KDDateUtils.now().getTime();
        List<String> lineList = null;
        if (datasetFileInfo != null) {
            InputStream inputStream = null;
            try {
                inputStream = datasetFileInfo.getInputStream();
                // The whole file is read into memory as UTF-8 lines.
                lineList = IOUtils.readLines(inputStream, Charset.forName("utf-8"));
            } catch (Exception e) {
                // A read failure is logged. lineList stays null, so the method returns "".
                log.error("error:" + e.getMessage(), e);
            } finally {
                // The stream is closed whether or not reading succeeded.
                CommonUtil.safeClose(inputStream);
            }
        }
        // TODO: 如果lineList数据量太大，这里会出现oom
        if (lineList == null) {
            return "";
        }
        long st2 = KDDateUtils.now().getTime();
        // These log lines record the elapsed milliseconds between successive steps.
        log.info("st2 - st1 : {}", st2 - st1);
        if (firstLineColName) {
            // Drops the header line when the dataset says its first line holds column names.
            lineList = lineList.subList(1, lineList.size());
        }
        long st3 = KDDateUtils.now().getTime();
        log.info("st3 - st2 : {}", st3 - st2);
        // TODO: 确保每行数据都有这么多列
        String splitRegex = StrUtils.splitCharRegex(splitChar);
        // Each line is split on its separator and the values are matched to RowMeta fields by
        // position, so a|b|c fills the first three fields. String.split drops trailing empty
        // values, so "a|b|" yields only two. The stream is lazy, so st4 - st3 covers only building
        // the iterator.
        Iterator<Object[]> lineIterator = lineList.stream().map(s -> s.split(splitRegex)).map(arr -> Arrays.stream(arr).map(String::new).toArray()).iterator();
        long st4 = KDDateUtils.now().getTime();
        log.info("st4 - st3 : {}", st4 - st3);
        // Rows are typed by the RowMeta built from the plain fields, whose order must follow the
        // file's column order.
        DataSet originDataSet = algo.createDataSet(lineIterator, rowMeta);
        originCacheId = filterEvaluationDataSetAndCache(originDataSet);
        long st5 = KDDateUtils.now().getTime();
        log.info("st5 - st4 : {}", st5 - st4);
        return originCacheId;
    }

    /**
     * Assumes the scheme field is set; its only caller runs after propertyChanged found a scheme.
     */
    private String filterEvaluationDataSetAndCache(DataSet originDataSet) {
        DynamicObject schemeDo = (DynamicObject) getModel().getValue(KEY_SCHEME);
        schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
        String configTag = schemeDo.getString("config_tag");
        SchemeConfig schemeConfig = JSONObject.parseObject(configTag, SchemeConfig.class);
        String ftimefield = schemeConfig.getFtimefield();

        Date predictStartDate = schemeDo.getDate("predictstartdate");
        int predictLength = schemeDo.getInt("predictlength");
        String timeGranularity = schemeDo.getString("timegranularity");
        List<String> predictPeroidList = DateUtils.calPredictPeriod(predictStartDate, predictLength, timeGranularity);
        String predictStartDateStr = predictPeroidList.get(0);
        String predictEndDateStr = predictPeroidList.get(predictPeroidList.size() - 1);
        // The bounds are the first and last entries of the prediction period, both inclusive. With
        // field fdate and period p1..pN the filter reads fdate >= TO_DATE("p1", "yyyy-MM-dd") and
        // fdate <= TO_DATE("pN", "yyyy-MM-dd").
        String filter = String.format("%s >= TO_DATE(\"%s\", \"yyyy-MM-dd\") " +
                "and %s <= TO_DATE(\"%s\", \"yyyy-MM-dd\")", ftimefield, predictStartDateStr, ftimefield, predictEndDateStr);
        DataSet filterDataSet = originDataSet.filter(filter);
        CacheHint hint = new CacheHint();
        // 60 * 60 * 1000 = 3,600,000 ms, so the cached set can be fetched by id for one hour.
        hint.setTimeout(60 * 60 * 1000L);
        CachedDataSet cachedOriginDataSet = filterDataSet.cache(hint);
        return cachedOriginDataSet.getCacheId();
    }

    /**
     * Builds one nullable field per plain field, in list order, with its Algo type mapped by
     * AlgoUtils from the field type string.
     */
    private RowMeta assemblyRowMeta(List<PlainField> plainFieldList) {
        Field[] fieldArr = new Field[plainFieldList.size()];
        for (int i = 0; i < plainFieldList.size(); i++) {
            PlainField plainField = plainFieldList.get(i);
            DataType dataType = AlgoUtils.getAlgoDataType(plainField.getFieldType());
            // 所有字段均允许为空
            fieldArr[i] = new Field(plainField.getFieldKey(), dataType, true);
        }
        return new RowMeta(fieldArr);
    }

    /**
     * Uses only the first FieldInfo in the dataset's metadata_tag. It yields an empty list when
     * the tag is empty or holds no field infos.
     */
    private List<PlainField> loadPlainFieldList(long datasetId) {
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId, IdsFormIdEnum.IDS_GPE_DATASET.getId());
        String metadataStr = datasetDo.getString("metadata_tag");
        DataSourceMetadata metadata = null;
        List<PlainField> allPlainFieldList = new ArrayList<>();
        if (StringUtils.isNotEmpty(metadataStr)) {
            metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                FieldInfo fieldInfo = fieldInfoList.get(0);
                allPlainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return allPlainFieldList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        String autoClose = (String) fsp.getCustomParam(KEY_AUTO_CLOSE);
        // Boolean.parseBoolean treats only "true", in any case, as true.
        if (autoClose != null && Boolean.parseBoolean(autoClose)) {
            getView().close();
            return;
        }
        // A caller can preselect a record by passing its id; the record and the dependent fields
        // are then filled directly by calling initEvaluationExtraInfo.
        Object recordId = fsp.getCustomParam("recordId");
        if (recordId != null) {
            DynamicObject recordDo = BusinessDataServiceHelper.loadSingle(recordId, IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
            if (recordDo != null) {
                getModel().setValue(KEY_PREDICTRECORD, recordDo);
                initEvaluationExtraInfo(recordDo);
            }
        }
    }
}
