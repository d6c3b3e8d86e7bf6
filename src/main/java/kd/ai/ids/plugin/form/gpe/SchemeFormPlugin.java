package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.gpe.AlgoArimaParamEnum;
import kd.ai.ids.core.enumtype.gpe.AlgoLinearRegressionParamEnum;
import kd.ai.ids.core.enumtype.gpe.AlgoNhitsParamEnum;
import kd.ai.ids.core.enumtype.gpe.AlgoProphetParamEnum;
import kd.ai.ids.core.enumtype.gpe.AlgoTFTParamEnum;
import kd.ai.ids.core.enumtype.gpe.AlgoXGBRegressorParamEnum;
import kd.ai.ids.core.enumtype.gpe.AlgorithmEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.enumtype.gpe.TimeGranularityEnum;
import kd.ai.ids.core.query.gpe.DatasetField;
import kd.ai.ids.core.query.gpe.DatasetMetadata;
import kd.ai.ids.core.query.gpe.DatasetMetadataQuery;
import kd.ai.ids.core.query.gpe.GpeRequestContext;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.job.IdsJobForm;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SchemeFormPlugin extends BaseFormPlugin {
    private static final String KEY_OP_SAVE_DS = "saveds";
    private static final String KEY_OP_EXECUTE = "execute";
    private static final String KEY_OP_PREDICT_RECORD = "predictrecord";
    private static final String CACHE_KEY_ALL_PLAINFIELD_LIST = "allPlainFieldList";
    private static final String TASK_CLOSE_BACK = "taskcloseback";

    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

    private static final String KEY_PREDICT_RECORD = "predictRecord";


    private static final String KEY_STATIC_PREIFX = "static_";
    private static final String KEY_TIME_VARY_PREFIX = "time_vary_";
    private static final String[] timeDataFeatureFieldArr = {"static_cats", "static_reals", "time_vary_known_cats",
            "time_vary_known_reals", "time_vary_unknown_cats" , "time_vary_unknown_reals"} ;

    public static final int TFT_HIDDEN_SIZE_DEFAULT_VALUE = 16;

    public static final int NHITS_HIDDEN_SIZE_DEFAULT_VALUE = 512;


    @Override
    public void initialize() {
        super.initialize();
    }

    private List<PlainField> getAllPlainFieldList() {
        String s = getCache().get(CACHE_KEY_ALL_PLAINFIELD_LIST);
        if (StringUtils.isNotEmpty(s)) {
            return JSONArray.parseArray(s, PlainField.class);
        }
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            JSONObject dataJo = JSONObject.parseObject(data);
                            int errcode = dataJo.getIntValue("errcode");
                            String failMsg = dataJo.getString("failMsg");
                            if (errcode == BaseResult.SUCCESS.intValue()) {
                                long id = dataJo.getLong("id");
                                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                                        String.format("%s-%s", KEY_PREDICT_RECORD, id), this);
                                getView().showConfirm("预测成功，前往查看结果分析？", MessageBoxOptions.OKCancel,
                                        ConfirmTypes.Default, confirmCallBacks);
                            } else {
                                getView().showMessage(failMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.startsWithIgnoreCase(callBackId, KEY_PREDICT_RECORD)) {
            long id = Long.parseLong(callBackId.split("-")[1]);
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                fsp.setCustomParam("recordId", id);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_SAVE_DS)) {
                // 保存前校验是否被预测记录引用，被引用则不允许修改
                long pkValue = (long) getModel().getDataEntity(true).getPkValue();
                if (pkValue != 0) {
                    ORM orm = ORM.create();
                    QFilter qFilter = new QFilter("scheme", "=", pkValue);
                    int count = orm.count(this.getClass().getName(),
                            IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId(), qFilter.toArray());
                    if (count > 0) {
                        getView().showTipNotification("“预测结果”的字段“预测模型方案”引用了此数据，不能被修改。");
                        getView().setEnable(Boolean.FALSE, KEY_OP_SAVE_DS);
                        return;
                    }
                }

                DynamicObject dataSetDo = (DynamicObject) getModel().getValue("dataset");
                OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
                if ((name == null || name.isEmpty() || StringUtils.isEmpty(name.getLocaleValue())) && dataSetDo != null) {
                    String fname = dataSetDo.getString("name");
                    LocaleString localeName = new LocaleString(fname);
                    getModel().setValue("name", localeName);
                }

                DynamicObject futureDatasetDo = (DynamicObject) getModel().getValue("futuredataset");
                // 校验数据集与未来数据集的元数据是否一致
                if (dataSetDo != null && futureDatasetDo != null) {
                    boolean isSame = datasetMetadataIsSame(dataSetDo.getPkValue(), futureDatasetDo.getPkValue());
                    if (!isSame) {
                        return;
                    }
                }

                SchemeConfig schemeConfig = new SchemeConfig();
                assemblyBaseParams(schemeConfig);

                assemblyTimeSeriesFeatureParams(schemeConfig);

                JSONObject falgorithmconfigJo = new JSONObject();
                String algorithm = (String) getModel().getValue("algorithm");
                List<String> algorithmList = Arrays.asList(StringUtils.split(algorithm, ","));
                if (CollectionUtils.containsAny(algorithmList, AlgorithmEnum.ARIMA.getId())) {
                    assemblyArimaParams(falgorithmconfigJo);
                }
                if (CollectionUtils.containsAny(algorithmList, AlgorithmEnum.PROPHET.getId())) {
                    assemblyProphetParams(falgorithmconfigJo);
                }
                if (CollectionUtils.containsAny(algorithmList, AlgorithmEnum.LINEARREGRESSION.getId())) {
                    assemblyLinearRegressionParams(falgorithmconfigJo);
                }
                if (CollectionUtils.containsAny(algorithmList, AlgorithmEnum.XGBREGRESSOR.getId())) {
                    assemblyXGBRegressorParams(falgorithmconfigJo);
                }
                if (CollectionUtils.containsAny(algorithmList, AlgorithmEnum.TFT.getId())) {
                    assemblyTFTParams(falgorithmconfigJo);
                }
                if (CollectionUtils.containsAny(algorithmList, AlgorithmEnum.NHITS.getId())) {
                    assemblyNhitsParams(falgorithmconfigJo);
                }

                schemeConfig.setFalgorithm(algorithmList);
                schemeConfig.setFalgorithmconfig(falgorithmconfigJo);

                getModel().setValue("config", "方案配置");
                getModel().setValue("config_tag", JSONObject.toJSONString(schemeConfig, SerializerFeature.WriteMapNullValue));
                // 状态置为已审核
                getModel().setValue("status", BillStatusEnum.AUDITED.getId());
                getView().invokeOperation("save");
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_EXECUTE)) {
                String requestId = UUID.randomUUID().toString();
                DynamicObject predictRecordDo = genPredictRecord(requestId);
                executePredict(requestId, (long) predictRecordDo.getPkValue());
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_PREDICT_RECORD)) {
                Object pkValue = getModel().getDataEntity(true).getPkValue();
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId(IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
                listShowParameter.setCustomParam("scheme", pkValue);
                getView().showForm(listShowParameter);
            }
        }

    }



    /**
     * 数据集与未来数据集的字段是否一致
     * @param datasetId 数据集标识
     * @param anotherDatasetId 另一个数据集标识
     * @return 字段不一致返回false 一致返回true
     */
    private boolean datasetMetadataIsSame(Object datasetId, Object anotherDatasetId) {
        // 保存前校验未来数据集字段与数据集字段保持一致(字段标识、字段类型、字段角色)
        List<PlainField> plainFieldList = loadPlainFieldList((long) datasetId);
        List<PlainField> anotherPlainFieldList = loadPlainFieldList((long) anotherDatasetId);
        String plainFieldKeys = StringUtils.join(plainFieldList.stream().map(e -> e.getFieldKey())
                .collect(Collectors.toList()), ",");
        String anotherPlainFieldKeys = StringUtils.join(anotherPlainFieldList.stream().map(e -> e.getFieldKey())
                .collect(Collectors.toList()), ",");
        String plainFieldRoles = StringUtils.join(plainFieldList.stream().map(e -> e.getFieldRole())
                .collect(Collectors.toList()), ",");
        String anotherPlainFieldRoles = StringUtils.join(anotherPlainFieldList.stream().map(e -> e.getFieldRole())
                .collect(Collectors.toList()), ",");
        String plainFieldTypes = StringUtils.join(plainFieldList.stream().map(e -> e.getFieldType())
                .collect(Collectors.toList()), ",");
        String anotherPlainFieldTypes = StringUtils.join(anotherPlainFieldList.stream().map(e -> e.getFieldType())
                .collect(Collectors.toList()), ",");
        if (!StringUtils.equalsIgnoreCase(plainFieldKeys, anotherPlainFieldKeys)) {
            getView().showErrorNotification("保存失败，数据集与未来数据集字段标识存在不一致");
            return false;
        }

        if (!StringUtils.equalsIgnoreCase(plainFieldRoles, anotherPlainFieldRoles)) {
            getView().showErrorNotification("保存失败，数据集与未来数据集字段角色存在不一致");
            return false;
        }

        if (!StringUtils.equalsIgnoreCase(plainFieldTypes, anotherPlainFieldTypes)) {
            getView().showErrorNotification("保存失败，数据集与未来数据集字段数据类型存在不一致");
            return false;
        }
        return true;
    }

    private List<PlainField> loadPlainFieldList(long datasetId) {
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId,
                IdsFormIdEnum.IDS_GPE_DATASET.getId());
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

    private void asyncExecuteTask(String requestId, long predictRecordId) {
        ThreadUtils.sleep(100L);
        RequestContext rc = RequestContext.get();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ids");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format("「预测模型方案」执行预测 - %s",
                getModel().getDataEntity(true).getString("name")));
        jobInfo.setId(ID.genStringId());
        // 声明任务的逻辑类
        jobInfo.setTaskClassname("kd.ai.ids.plugin.form.gpe.ExecuteSchemeTask");
        jobInfo.setRunByLang(rc.getLang());
        jobInfo.setRunByOrgId(rc.getOrgId());
        jobInfo.setRunByUserId(rc.getCurrUserId());
        jobInfo.setRunConcurrently(true);
        // 设置任务参数
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", requestId);
        params.put("predictRecordId", predictRecordId);
        params.put("clientFullContextPath", RequestContext.get().getClientFullContextPath());
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption("预测执行进度");
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setTimeout(24 * 60 * 60);
        jobFormInfo.setClickClassName("kd.ai.ids.plugin.form.gpe.ExecuteSchemeClickTask");
        IdsJobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 生成预测记录
     * @param requestId 预测记录的requestId用于结果分析
     * @return 返回预测记录
     */
    private DynamicObject genPredictRecord(String requestId) {
        long predictRecordId = ID.genLongId();
        DynamicObject predictRecordDo = BusinessDataServiceHelper
                .newDynamicObject(IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
        DynamicObject schemeDo = getModel().getDataEntity(true);
        predictRecordDo.set("id", predictRecordId);
        predictRecordDo.set("scheme", schemeDo);
        //获取编码规则，生成编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(predictRecordDo.getDataEntityType().getName(),
                predictRecordDo, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, predictRecordDo);
        predictRecordDo.set("number", number);
        predictRecordDo.set("name", number.split("-", 2)[1]);
        // 预测状态 - 初始
        predictRecordDo.set("executestatus", ExecuteStatusEnum.INIT.getKey());
        // 单据状态 - 暂存
        predictRecordDo.set("status", BillStatusEnum.STAGING.getId());
        predictRecordDo.set("enable", EnableEnum.AVAIL.getKey());
        predictRecordDo.set("creator", RequestContext.get().getCurrUserId());
        predictRecordDo.set("requestid", requestId);
        predictRecordDo.set("masterid", predictRecordId);
        SaveServiceHelper.save(new DynamicObject[]{predictRecordDo});

        return predictRecordDo;
    }

    /**
     * 执行预测 并开启异步进度条
     * @param requestId 预测记录requestId用于结果分析
     * @param predictRecordId 预测记录标识
     */
    private void executePredict(String requestId, long predictRecordId) {

        DynamicObject schemeDo = getModel().getDataEntity(true);
        if (schemeDo != null && (long) schemeDo.getPkValue() > 0) {
            String status = schemeDo.getString("status");
            // 如果方案非已审核状态则重新保存为已审核状态
            if (!StringUtils.equalsIgnoreCase(status, BillStatusEnum.AUDITED.getId())) {
                schemeDo.set("status", BillStatusEnum.AUDITED.getId());
                SaveServiceHelper.save(new DynamicObject[]{schemeDo});
            }
        }

        DynamicObject datasetDo = (DynamicObject) getModel().getValue("dataset");
        long datasetId = (long) datasetDo.getPkValue();
        long attachmentId = (long) datasetDo.getDynamicObject("attachmentid").getPkValue();
        IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
        String dataSetFileUrl = AttachmentTools.getAttachmentFileUrl(attachmentId, idsParameter.getCosmicProxyIp());
        if (StringUtils.isNotEmpty(dataSetFileUrl)) {
            JSONObject paramJo = new JSONObject();
            DatasetMetadataQuery datasetMetadataQuery = assemblyDatasetMetadataQuery(datasetId);
            JSONObject datasetJo = new JSONObject();
            datasetJo.put("dataset", datasetMetadataQuery);

            DynamicObject futureDatasetDo = (DynamicObject) getModel().getValue("futuredataset");
            String futureDatasetFileUrl = null;
            if (futureDatasetDo != null) {
                long futureDatasetId = (long) futureDatasetDo.getPkValue();
                long futureAattachmentId = (long) futureDatasetDo.getDynamicObject("attachmentid").getPkValue();
                futureDatasetFileUrl = AttachmentTools.getAttachmentFileUrl(futureAattachmentId, idsParameter.getCosmicProxyIp());
                if (StringUtils.isNotEmpty(futureDatasetFileUrl)) {
                    DatasetMetadataQuery futureDatasetMetadataQuery = assemblyDatasetMetadataQuery(futureDatasetId);
                    datasetJo.put("futureDataset", futureDatasetMetadataQuery);
                }
            }

            GpeRequestContext gpeRequestContext = new GpeRequestContext(RequestContext.get());
            String configTag = (String) getModel().getValue("config_tag");
            paramJo.put("dataset", dataSetFileUrl);
            paramJo.put("metadata", datasetJo);
            paramJo.put("scheme", JSONObject.parseObject(configTag));
            paramJo.put("predictRecordId", predictRecordId);
            paramJo.put("futureDataset", futureDatasetFileUrl);
            paramJo.put("requestId", requestId);
            final CustomApiResult customApiResult = gpeServerService().getCustomApiResult(
                    gpeRequestContext, "/gpes/algorithm/dataset/predict", paramJo);
            if (customApiResult.isStatus()) {
                asyncExecuteTask(requestId, predictRecordId);
            } else {
                getView().showErrorNotification(customApiResult.getMessage());
            }
        }
    }

    /**
     * 组装api的元数据信息
     * @param datasetId 数据集标识
     * @return 返回组装后的metadata
     */
    private DatasetMetadataQuery assemblyDatasetMetadataQuery(long datasetId) {
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId, IdsFormIdEnum.IDS_GPE_DATASET.getId());
        DatasetMetadataQuery metadataQuery = new DatasetMetadataQuery();
        String splitChar = datasetDo.getString("splitchar");
        char split = splitChar.charAt(0);
        if (StringUtils.equalsIgnoreCase(splitChar, "\\u0001")) {
            split = '\u0001';
        }
        metadataQuery.setSplitchar(String.valueOf(split));
        metadataQuery.setFirstLineColName(datasetDo.getBoolean("firstlinecolname"));

        DatasetMetadata datasetMetadata = new DatasetMetadata();
        List<DatasetField> datasetFieldList = new ArrayList<>();

        String metadataStr = datasetDo.getString("metadata_tag");
        if (StringUtils.isNotEmpty(metadataStr)) {
            DataSourceMetadata dataSourceMetadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = dataSourceMetadata.getFieldInfoList();
            for (FieldInfo fieldInfo : fieldInfoList) {
                List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                for (PlainField plainField : plainFieldList) {
                    DatasetField datasetField = new DatasetField();
                    try {
                        BeanUtils.copyProperties(datasetField, plainField);
                    } catch (IllegalAccessException exception) {
                        CommonUtil.getStackTrace(exception);
                    } catch (InvocationTargetException exception) {
                        CommonUtil.getStackTrace(exception);
                    }
                    datasetFieldList.add(datasetField);
                }
            }
        }

        datasetMetadata.setFieldList(datasetFieldList);
        metadataQuery.setMetadata(datasetMetadata);
        return metadataQuery;
    }

    /**
     * 组装基础参数
     * @param schemeConfig 方案配置
     */
    private void assemblyBaseParams(SchemeConfig schemeConfig) {
        String ftimefield = (String) getModel().getValue("timefield");
        String ftargetfield = (String) getModel().getValue("targetfield");
        String fpreobjfield = (String) getModel().getValue("preobjfield");
        String fdimfield = (String) getModel().getValue("dimfield");
        BigDecimal fvalidationlength = (BigDecimal) getModel().getValue("validationlength");
        String ftimegranularity = (String) getModel().getValue("timegranularity");
        BigDecimal fpredictlength = (BigDecimal) getModel().getValue("predictlength");
        Date fpredictstartdate = (Date) getModel().getValue("predictstartdate");

        schemeConfig.setFtimefield(ftimefield);
        schemeConfig.setFtargetfield(StrUtils.splitStr2List(ftargetfield));
        schemeConfig.setFpreobjfield(StrUtils.splitStr2List(fpreobjfield));
        schemeConfig.setFdimfield(StrUtils.splitStr2List(fdimfield));
        schemeConfig.setFvalidationlength(fvalidationlength.intValue());
        schemeConfig.setFtimegranularity(ftimegranularity);
        schemeConfig.setFpredictlength(fpredictlength.intValue());
        schemeConfig.setFpredictstartdate(KDDateFormatUtils.getDateFormat().format(fpredictstartdate));
    }

    /**
     * 组装时序特征参数
     * @param schemeConfig 保存到配置中
     */
    private void assemblyTimeSeriesFeatureParams(SchemeConfig schemeConfig) {
        String fstatic_cats = (String) getModel().getValue("static_cats");
        String fstatic_reals = (String) getModel().getValue("static_reals");
        String ftime_vary_known_cats = (String) getModel().getValue("time_vary_known_cats");
        String ftime_vary_known_reals = (String) getModel().getValue("time_vary_known_reals");
        String ftime_vary_unknown_cats = (String) getModel().getValue("time_vary_unknown_cats");
        String ftime_vary_unknown_reals = (String) getModel().getValue("time_vary_unknown_reals");

        schemeConfig.setFstatic_cats(StrUtils.splitStr2List(fstatic_cats));
        schemeConfig.setFstatic_reals(StrUtils.splitStr2List(fstatic_reals));
        schemeConfig.setFtime_vary_known_cats(StrUtils.splitStr2List(ftime_vary_known_cats));
        schemeConfig.setFtime_vary_known_reals(StrUtils.splitStr2List(ftime_vary_known_reals));
        schemeConfig.setFtime_vary_unknown_cats(StrUtils.splitStr2List(ftime_vary_unknown_cats));
        schemeConfig.setFtime_vary_unknown_reals(StrUtils.splitStr2List(ftime_vary_unknown_reals));
    }

    /**
     * 组装Arima算法参数
     * @param falgorithmconfigJo 算法参数
     */
    private void assemblyArimaParams(JSONObject falgorithmconfigJo) {
        BigDecimal arimap = (BigDecimal) getModel().getValue("arimap");
        BigDecimal arimad = (BigDecimal) getModel().getValue("arimad");
        BigDecimal arimaq = (BigDecimal) getModel().getValue("arimaq");
        String arimatrend = (String) getModel().getValue("arimatrend");
        JSONObject paramsJo = new JSONObject();
        paramsJo.put(AlgoArimaParamEnum.P.getId(), arimap);
        paramsJo.put(AlgoArimaParamEnum.D.getId(), arimad);
        paramsJo.put(AlgoArimaParamEnum.Q.getId(), arimaq);
        paramsJo.put(AlgoArimaParamEnum.TREND.getId(), arimatrend);
        falgorithmconfigJo.put(AlgorithmEnum.ARIMA.getId(), paramsJo);
    }

    /**
     * 组装Prophet算法参数
     * @param falgorithmconfigJo 算法参数
     */
    private void assemblyProphetParams(JSONObject falgorithmconfigJo) {
        String phtgrowth = (String) getModel().getValue("phtgrowth");
        String phtyearly_seasonality = (String) getModel().getValue("phtyearly_seasonality");
        String phtweekly_seasonality = (String) getModel().getValue("phtweekly_seasonality");
        String phtdaily_seasonality = (String) getModel().getValue("phtdaily_seasonality");
        String phtseasonality_mode = (String) getModel().getValue("phtseasonality_mode");
        JSONObject paramsJo = new JSONObject();
        paramsJo.put(AlgoProphetParamEnum.GROWTH.getId(), phtgrowth);
        paramsJo.put(AlgoProphetParamEnum.YEARLY_SEASONALITY.getId(), StrUtils.str2Boolean(phtyearly_seasonality));
        paramsJo.put(AlgoProphetParamEnum.WEEKLY_SEASONALITY.getId(), StrUtils.str2Boolean(phtweekly_seasonality));
        paramsJo.put(AlgoProphetParamEnum.DAILY_SEASONALITY.getId(), StrUtils.str2Boolean(phtdaily_seasonality));
        paramsJo.put(AlgoProphetParamEnum.SEASONALITY_MODE.getId(), phtseasonality_mode);
        falgorithmconfigJo.put(AlgorithmEnum.PROPHET.getId(), paramsJo);
    }

    /**
     * 组装线性回归算法参数
     * @param falgorithmconfigJo 算法参数
     */
    private void assemblyLinearRegressionParams(JSONObject falgorithmconfigJo) {
        String lrfit_intercept = (String) getModel().getValue("lrfit_intercept");
        JSONObject paramsJo = new JSONObject();
        paramsJo.put(AlgoLinearRegressionParamEnum.FIT_INTERCEPT.getId(), StrUtils.str2Boolean(lrfit_intercept));
        falgorithmconfigJo.put(AlgorithmEnum.LINEARREGRESSION.getId(), paramsJo);
    }

    /**
     * 组装XGBoost regressor算法参数
     * @param falgorithmconfigJo 算法参数
     */
    private void assemblyXGBRegressorParams(JSONObject falgorithmconfigJo) {
        BigDecimal n_estimators = (BigDecimal) getModel().getValue("xgbn_estimators");
        BigDecimal max_depth = (BigDecimal) getModel().getValue("xgbmax_depth");
        BigDecimal max_leaves = (BigDecimal) getModel().getValue("xgbmax_leaves");
        String growth_policy_str = (String) getModel().getValue("xgbgrowth_policy");
        Integer growth_policy = Integer.parseInt(growth_policy_str);
        BigDecimal learning_rate = (BigDecimal) getModel().getValue("xgblearning_rate");
        String booster = (String) getModel().getValue("xgbbooster");

        JSONObject paramsJo = new JSONObject();
        paramsJo.put(AlgoXGBRegressorParamEnum.N_ESTIMATORS.getId(), n_estimators);
        paramsJo.put(AlgoXGBRegressorParamEnum.MAX_DEPTH.getId(), max_depth);
        paramsJo.put(AlgoXGBRegressorParamEnum.MAX_LEAVES.getId(), max_leaves);
        paramsJo.put(AlgoXGBRegressorParamEnum.GROWTH_POLICY.getId(), growth_policy);
        paramsJo.put(AlgoXGBRegressorParamEnum.LEARNING_RATE.getId(), learning_rate);
        paramsJo.put(AlgoXGBRegressorParamEnum.BOOSTER.getId(), booster);
        falgorithmconfigJo.put(AlgorithmEnum.XGBREGRESSOR.getId(), paramsJo);
    }

    /**
     * 组装TFT算法参数
     * @param falgorithmconfigJo 算法参数
     */
    private void assemblyTFTParams(JSONObject falgorithmconfigJo) {
        BigDecimal tfthidden_size = (BigDecimal) getModel().getValue("tfthidden_size");
        BigDecimal tftlstm_layers = (BigDecimal) getModel().getValue("tftlstm_layers");
        BigDecimal tftdropout = (BigDecimal) getModel().getValue("tftdropout");
        String tftloss = (String) getModel().getValue("tftloss");
        BigDecimal tftattention_head_size = (BigDecimal) getModel().getValue("tftattention_head_size");
        BigDecimal tftmax_encoder_length = (BigDecimal) getModel().getValue("tftmax_encoder_length");
        String tftx_reals_str = (String) getModel().getValue("tftx_reals");
        String tftx_categoricals_str = (String) getModel().getValue("tftx_categoricals");
        List<String> tftx_reals = StrUtils.splitStr2List(tftx_reals_str);
        List<String> tftx_categoricals =  StrUtils.splitStr2List(tftx_categoricals_str);
        BigDecimal tfthidden_continuous_size = (BigDecimal) getModel().getValue("tfthidden_continuous_size");
        BigDecimal tftlearning_rate = (BigDecimal) getModel().getValue("tftlearning_rate");

        JSONObject paramsJo = new JSONObject();
        paramsJo.put(AlgoTFTParamEnum.HIDDEN_SIZE.getId(), tfthidden_size);
        paramsJo.put(AlgoTFTParamEnum.LSTM_LAYERS.getId(), tftlstm_layers);
        paramsJo.put(AlgoTFTParamEnum.DROPOUT.getId(), tftdropout);
        paramsJo.put(AlgoTFTParamEnum.LOSS.getId(), tftloss);
        paramsJo.put(AlgoTFTParamEnum.ATTENTION_HEAD_SIZE.getId(), tftattention_head_size);
        paramsJo.put(AlgoTFTParamEnum.MAX_ENCODER_LENGTH.getId(), tftmax_encoder_length);
        paramsJo.put(AlgoTFTParamEnum.X_REALS.getId(), tftx_reals);
        paramsJo.put(AlgoTFTParamEnum.X_CATEGORICALS.getId(), tftx_categoricals);
        paramsJo.put(AlgoTFTParamEnum.HIDDEN_CONTINUOUS_SIZE.getId(), tfthidden_continuous_size);
        paramsJo.put(AlgoTFTParamEnum.LEARNING_RATE.getId(), tftlearning_rate);
        falgorithmconfigJo.put(AlgorithmEnum.TFT.getId(), paramsJo);
    }

    /**
     * 组装nhits算法参数
     * @param falgorithmconfigJo 算法参数
     */
    private void assemblyNhitsParams(JSONObject falgorithmconfigJo) {
        BigDecimal hidden_size = (BigDecimal) getModel().getValue("nhitshidden_size");
        BigDecimal static_hidden_size = (BigDecimal) getModel().getValue("nhitsstatic_hidden_size");
        String loss = (String) getModel().getValue("nhitsloss");
        String shared_weights = (String) getModel().getValue("nhitsshared_weights");
        String naive_level = (String) getModel().getValue("nhitsnaive_level");
        String initialization = (String) getModel().getValue("nhitsinitialization");
        String pooling_mode = (String) getModel().getValue("nhitspooling_mode");
        String batch_normalization = (String) getModel().getValue("nhitsbatch_normalization");
        BigDecimal dropout = (BigDecimal) getModel().getValue("nhitsdropout");
        String activate = (String) getModel().getValue("nhitsactivate");
        String x_reals_str = (String) getModel().getValue("nhitsx_reals");
        String x_categoricals_str = (String) getModel().getValue("nhitsx_categoricals");
        List<String> x_reals = StrUtils.splitStr2List(x_reals_str);
        List<String> x_categoricals =  StrUtils.splitStr2List(x_categoricals_str);
        BigDecimal learning_rate = (BigDecimal) getModel().getValue("nhitslearning_rate");

        JSONObject paramsJo = new JSONObject();
        paramsJo.put(AlgoNhitsParamEnum.HIDDEN_SIZE.getId(), hidden_size);
        paramsJo.put(AlgoNhitsParamEnum.STATIC_HIDDEN_SIZE.getId(), static_hidden_size);
        paramsJo.put(AlgoNhitsParamEnum.LOSS.getId(), loss);
        paramsJo.put(AlgoNhitsParamEnum.SHARED_WEIGHTS.getId(), StrUtils.str2Boolean(shared_weights));
        paramsJo.put(AlgoNhitsParamEnum.NAIVE_LEVEL.getId(), StrUtils.str2Boolean(naive_level));
        paramsJo.put(AlgoNhitsParamEnum.INITIALIZATION.getId(), initialization);
        paramsJo.put(AlgoNhitsParamEnum.POOLING_MODE.getId(), pooling_mode);
        paramsJo.put(AlgoNhitsParamEnum.BATCH_NORMALIZATION.getId(), StrUtils.str2Boolean(batch_normalization));
        paramsJo.put(AlgoNhitsParamEnum.DROPOUT.getId(), dropout);
        paramsJo.put(AlgoNhitsParamEnum.ACTIVATE.getId(), activate);
        paramsJo.put(AlgoNhitsParamEnum.X_REALS.getId(), x_reals);
        paramsJo.put(AlgoNhitsParamEnum.X_CATEGORICALS.getId(), x_categoricals);
        paramsJo.put(AlgoNhitsParamEnum.LEARNING_RATE.getId(), learning_rate);
        falgorithmconfigJo.put(AlgorithmEnum.NHITS.getId(), paramsJo);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, "dataset")) {
            DynamicObject datasetDo = (DynamicObject) changeData[0].getNewValue();
            if (datasetDo != null) {
                long datasetId = (long) datasetDo.getPkValue();
                initFieldMulComboList(datasetId);
                // 根据数据集的数据源类型，处理预测粒度字段（针对业务对象的只能是日期）
                disableNotSupportTimegranularity(datasetId);
            }
        } else if (StringUtils.equalsIgnoreCase(name, "timefield")) {
            String ftimefield = (String) changeData[0].getNewValue();
            String names = getFieldDisplayNameByKey(ftimefield);
            getModel().setValue("timefieldname", names);

            // 预测开始日期默认最大时序数值的后一天
            DynamicObject datasetDo = (DynamicObject) getModel().getValue("dataset");
            // 重新获取最新的数据集
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(),
                    IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String fieldValueInfo = datasetDo.getString("fieldvalueinfo");
            if (StringUtils.isNotEmpty(fieldValueInfo)) {
                JSONObject fieldValueInfoJo = JSONObject.parseObject(fieldValueInfo);
                String fieldMaxId = String.format("%s_%s", ftimefield, "max");
                String dateMaxValueStr = fieldValueInfoJo.getString(fieldMaxId);
                if (StringUtils.isNotEmpty(dateMaxValueStr)) {
                    Date maxDate = KDDateUtils.parseDate(dateMaxValueStr);
                    Date defaultPredictStartDate = KDDateUtils.addDays(maxDate, 1);
                    getModel().setValue("predictstartdate", defaultPredictStartDate);
                }
            }

        } else if (StringUtils.equalsIgnoreCase(name, "targetfield")) {
            String ftargetfield = (String) changeData[0].getNewValue();
            String names = getFieldDisplayNameByKey(ftargetfield);
            getModel().setValue("targetfieldname", names);
        } else if (StringUtils.equalsIgnoreCase(name, "preobjfield")) {
            String fpreobjfield = (String) changeData[0].getNewValue();
            String names = getFieldDisplayNameByKey(fpreobjfield);
            getModel().setValue("preobjfieldname", names);
            resetDimMulComboEdit(fpreobjfield, "dimfield", null, Collections.singletonList(FieldRoleEnum.DIM.getId()));
        } else if (StringUtils.equalsIgnoreCase(name, "dimfield")) {
            String fdimfield = (String) changeData[0].getNewValue();
            String names = getFieldDisplayNameByKey(fdimfield);
            getModel().setValue("dimfieldname", names);
            resetDimMulComboEdit(fdimfield, "preobjfield", null, Collections.singletonList(FieldRoleEnum.DIM.getId()));
        } else if (StringUtils.equalsIgnoreCase(name, "algorithm")) {
            String algorithm = (String) changeData[0].getNewValue();
            if (StringUtils.isNotEmpty(algorithm)) {
                String[] algorithmArr = StringUtils.split(algorithm, ",");
                if (algorithmArr != null && algorithmArr.length > 0) {
                    List<String> selectedAlgorithmList = Arrays.asList(algorithmArr);
                    AlgorithmEnum[] algorithmEnums = AlgorithmEnum.values();
                    for (AlgorithmEnum algorithmEnum : algorithmEnums) {
                        if (selectedAlgorithmList.contains(algorithmEnum.getId())) {
                            getView().setVisible(Boolean.TRUE, String.format("tabpage_%s", algorithmEnum.getAbbr()));
                        } else {
                            getView().setVisible(Boolean.FALSE, String.format("tabpage_%s", algorithmEnum.getAbbr()));
                        }
                    }
                }
            } else {
                setAllAlgorithmHide(null);
            }
        } else if (StringUtils.startsWithIgnoreCase(name, KEY_STATIC_PREIFX)
                || StringUtils.startsWithIgnoreCase(name, KEY_TIME_VARY_PREFIX)) {
            List<String> timeDataFeatureFieldList = Arrays.asList(timeDataFeatureFieldArr);
            List<String> selectedValueList = new ArrayList<>();
            for (String timeDataFeatureField : timeDataFeatureFieldList) {
                String valueStr = (String) getModel().getValue(timeDataFeatureField);
                List<String> valueList = StrUtils.splitStr2List(valueStr);
                selectedValueList.addAll(valueList);
            }
            String selectedValueStr = "";
            if (CollectionUtils.isNotEmpty(selectedValueList)) {
                selectedValueStr = StringUtils.join(selectedValueList, ",");
            }
            for (String timeDataFeatureField : timeDataFeatureFieldList) {
                if (StringUtils.equalsIgnoreCase(name, timeDataFeatureField)) {
                    continue;
                }
                String excludeValueStr = (String) getModel().getValue(timeDataFeatureField);
                if (StringUtils.equalsIgnoreCase(timeDataFeatureField, "time_vary_unknown_reals")) {
                    resetDimMulComboEdit(selectedValueStr, timeDataFeatureField, excludeValueStr,
                            Arrays.asList(FieldRoleEnum.DIM.getId(), FieldRoleEnum.METRIC.getId()));
                } else {
                    resetDimMulComboEdit(selectedValueStr, timeDataFeatureField, excludeValueStr,
                            Collections.singletonList(FieldRoleEnum.DIM.getId()));
                }

            }
        }

    }

    /**
     * 根据配置的字段查询后获取字段描述（可多个）
     * @param fieldKeys  保存字段标识的字符串 "字段标识1,字段标识2...."
     * @return 返回字段显示名称，多个以" ; "隔开
     */
    private String getFieldDisplayNameByKey(String fieldKeys) {
        String names = "";
        if (StringUtils.isNotEmpty(fieldKeys)) {
            List<PlainField> plainFieldList = getAllPlainFieldList();
            String[] fieldKeyArr = StringUtils.split(fieldKeys, ",");
            for (String fieldKey : fieldKeyArr) {
                Optional<PlainField> first = plainFieldList.stream().filter(e
                        -> e.getFieldKey().equalsIgnoreCase(fieldKey)).findFirst();
                if (first.isPresent()) {
                    String displayName = first.get().getDisplayName();
                    names = StringUtils.isNotEmpty(names) ? String.format("%s ; %s", names, displayName) : displayName;
                }
            }
        }
        return names;
    }

    /**
     * 根据数据集的字段初始化各下拉列表
     *
     * @param datasetId 数据集标识
     */
    private void initFieldMulComboList(long datasetId) {
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId,
                IdsFormIdEnum.IDS_GPE_DATASET.getId());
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
        if (CollectionUtils.isNotEmpty(allPlainFieldList)) {
            getCache().put(CACHE_KEY_ALL_PLAINFIELD_LIST, JSONObject.toJSONString(allPlainFieldList));
            initTimeFieldComboEdit(allPlainFieldList);
            initMulComboEdit("targetfield", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.METRIC.getId()));
            initMulComboEdit("preobjfield", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("dimfield", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("static_cats", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("static_reals", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("time_vary_known_cats", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("time_vary_known_reals", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("time_vary_unknown_cats", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("time_vary_unknown_reals", allPlainFieldList,
                    Arrays.asList(FieldRoleEnum.DIM.getId(), FieldRoleEnum.METRIC.getId()));
            initMulComboEdit("tftx_reals", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("tftx_categoricals", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("nhitsx_reals", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
            initMulComboEdit("nhitsx_categoricals", allPlainFieldList,
                    Collections.singletonList(FieldRoleEnum.DIM.getId()));
        }
    }

    /**
     * 重新设置时间字段
     * 筛选角色为时间的字段
     * @param plainFieldList 所有字段
     */
    private void initTimeFieldComboEdit(List<PlainField> plainFieldList) {
        if (CollectionUtils.isNotEmpty(plainFieldList)) {
            plainFieldList = plainFieldList.stream().filter(e -> e.getFieldRole().
                    equalsIgnoreCase(FieldRoleEnum.TIME.getId())).collect(Collectors.toList());
            ComboEdit comboEdit = (ComboEdit) getControl("timefield");
            int size = plainFieldList.size();
            List<ComboItem> comboItemList = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                PlainField plainField = plainFieldList.get(i);
                String name = plainField.getDisplayName();
                LocaleString comboItemText = new LocaleString(name);
                ComboItem comboItem = new ComboItem(comboItemText, plainField.getFieldKey());
                comboItemList.add(comboItem);
            }
            comboEdit.setComboItems(comboItemList);
        }
    }

    /**
     * 重新设置多选下拉框
     * @param controlKey 控件标识
     * @param plainFieldList 全部字段列表
     * @param fieldRoleEnumIdList 要过滤的字段角色
     */
    private void initMulComboEdit(String controlKey, List<PlainField> plainFieldList, List<String> fieldRoleEnumIdList) {
        if (CollectionUtils.isNotEmpty(plainFieldList)) {
            plainFieldList = plainFieldList.stream().filter(e -> fieldRoleEnumIdList.contains(e.getFieldRole())).
                    collect(Collectors.toList());
            MulComboEdit mulComboEdit = (MulComboEdit) getControl(controlKey);
            int size = plainFieldList.size();
            List<ComboItem> comboItemList = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                PlainField plainField = plainFieldList.get(i);
                String name = plainField.getDisplayName();
                LocaleString comboItemText = new LocaleString(name);
                ComboItem comboItem = new ComboItem(comboItemText, plainField.getFieldKey());
                comboItemList.add(comboItem);
            }
            mulComboEdit.setComboItems(comboItemList);
        }
    }

    /**
     * 下拉框选项互斥
     * @param changedValue              下拉框操作完后的值
     * @param disableTargetControlId    互斥下拉框标识
     * @param excludeValue              互斥下拉框自身已选的值（保持可选）
     * @param fieldRoleEnumIdList       要过滤的字段
     */
    private void resetDimMulComboEdit(String changedValue, String disableTargetControlId, String excludeValue,
                                      List<String> fieldRoleEnumIdList) {
        List<PlainField> plainFieldList = getAllPlainFieldList();
        List<String> valueList = StrUtils.splitStr2List(changedValue);
        List<String> excludeValueList = StrUtils.splitStr2List(excludeValue);
        if (CollectionUtils.isNotEmpty(plainFieldList)) {
            plainFieldList = plainFieldList.stream().filter(e -> fieldRoleEnumIdList.contains(e.getFieldRole())).
                    collect(Collectors.toList());
            MulComboEdit mulComboEdit = (MulComboEdit) getControl(disableTargetControlId);
            int size = plainFieldList.size();
            List<ComboItem> comboItemList = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                PlainField plainField = plainFieldList.get(i);
                String fieldKey = plainField.getFieldKey();
                String name = plainField.getDisplayName();
                LocaleString comboItemText = new LocaleString(name);
                ComboItem comboItem = new ComboItem(comboItemText, fieldKey);
                if (valueList.contains(fieldKey)) {
                    // 在已变更的值选项列表中如果是当前排除选择的 则可选择
                    if (excludeValueList.contains(fieldKey)) {
                        comboItem.setDisable(false);
                    } else {
                        comboItem.setDisable(true);
                    }
                }
                comboItemList.add(comboItem);
            }
            mulComboEdit.setComboItems(comboItemList);
        }
    }

    /**
     * 根据数据集的数据源类型，处理预测粒度字段
     * @param datasetId 数据集标识
     */
    private void disableNotSupportTimegranularity(long datasetId) {
        getView().setEnable(Boolean.TRUE, "timegranularity");
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId, IdsFormIdEnum.IDS_GPE_DATASET.getId());
        if (datasetDo != null) {
            DynamicObject dataSourceDo = datasetDo.getDynamicObject("datasource");
            if (dataSourceDo != null) {
                dataSourceDo = BusinessDataServiceHelper.loadSingle(dataSourceDo.getPkValue(),
                        IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());
                String type = dataSourceDo.getString("type");
                if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
                    // 只能按天预测
                    getModel().setValue("timegranularity", TimeGranularityEnum.FDATE.getId());
                    getView().setEnable(Boolean.FALSE, "timegranularity");
                }
            }
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject datasetDo = dataEntity.getDynamicObject("dataset");
        String algorithm = "";
        if (datasetDo != null) {
            initFieldMulComboList((long) datasetDo.getPkValue());
            algorithm = dataEntity.getString("algorithm");
            String config = dataEntity.getString("config_tag");
            initSchemeConfig(config);
        }
        setAllAlgorithmHide(algorithm);
    }

    /**
     * 初始化选择的算法tabpage
     * @param showAlgorithms 待显示的算法
     */
    private void setAllAlgorithmHide(String showAlgorithms) {
        List<String> showAlgorithmList = new ArrayList<>();
        if (StringUtils.isNotEmpty(showAlgorithms)) {
            showAlgorithmList = Arrays.asList(StringUtils.split(showAlgorithms, ","));
        }
        AlgorithmEnum[] algorithmEnums = AlgorithmEnum.values();
        for (AlgorithmEnum algorithmEnum : algorithmEnums) {
            getView().setVisible(showAlgorithmList.contains(algorithmEnum.getId()),
                    String.format("tabpage_%s", algorithmEnum.getAbbr()));
        }
        if (!showAlgorithmList.contains(AlgorithmEnum.TFT.getId())) {
            getModel().setValue("tfthidden_size", SchemeFormPlugin.TFT_HIDDEN_SIZE_DEFAULT_VALUE);
        }
        if (!showAlgorithmList.contains(AlgorithmEnum.NHITS.getId())) {
            getModel().setValue("nhitshidden_size", SchemeFormPlugin.NHITS_HIDDEN_SIZE_DEFAULT_VALUE);
        }
    }

    /**
     * 初始化方案配置信息
     * @param config 保存方案配置信息
     */
    private void initSchemeConfig(String config) {
        if (StringUtils.isNotEmpty(config)) {
            SchemeConfig schemeConfig = JSONObject.parseObject(config, SchemeConfig.class);
            getModel().setValue("timefield", schemeConfig.getFtimefield());
            getModel().setValue("targetfield", StringUtils.join(schemeConfig.getFtargetfield(), ","));
            getModel().setValue("preobjfield", StringUtils.join(schemeConfig.getFpreobjfield(), ","));
            getModel().setValue("dimfield", StringUtils.join(schemeConfig.getFdimfield(), ","));
            getModel().setValue("predictstartdate", KDDateUtils.parseDate(schemeConfig.getFpredictstartdate()));
            getModel().setValue("static_cats", StringUtils.join(schemeConfig.getFstatic_cats(), ","));
            getModel().setValue("static_reals", StringUtils.join(schemeConfig.getFstatic_reals(), ","));
            getModel().setValue("time_vary_known_cats", StringUtils.join(schemeConfig.getFtime_vary_known_cats(), ","));
            getModel().setValue("time_vary_known_reals", StringUtils.join(schemeConfig.getFtime_vary_known_reals(), ","));
            getModel().setValue("time_vary_unknown_cats", StringUtils.join(schemeConfig.getFtime_vary_unknown_cats(), ","));
            getModel().setValue("time_vary_unknown_reals", StringUtils.join(schemeConfig.getFtime_vary_unknown_reals(), ","));

            List<String> falgorithmList = schemeConfig.getFalgorithm();
            JSONObject falgorithmconfigJo = schemeConfig.getFalgorithmconfig();
            if (CollectionUtils.isNotEmpty(falgorithmList)) {
                for (String algorithm : falgorithmList) {
                    JSONObject paramsJo = falgorithmconfigJo.getJSONObject(algorithm);
                    if (paramsJo != null) {
                        initAlgorithmParams(algorithm, paramsJo);
                    }
                }
            }
            if (falgorithmconfigJo != null) {
                JSONObject tftJo = falgorithmconfigJo.getJSONObject(AlgorithmEnum.TFT.getId());
                if (tftJo != null) {
                    JSONArray tftx_reals = tftJo.getJSONArray(AlgoTFTParamEnum.X_REALS.getId());
                    JSONArray tftx_categoricals = tftJo.getJSONArray(AlgoTFTParamEnum.X_CATEGORICALS.getId());
                    getModel().setValue("tftx_reals", StringUtils.join(tftx_reals.toJavaList(String.class), ","));
                    getModel().setValue("tftx_categoricals", StringUtils.join(
                            tftx_categoricals.toJavaList(String.class), ","));
                }
                JSONObject nhitsJo = falgorithmconfigJo.getJSONObject(AlgorithmEnum.NHITS.getId());
                if (nhitsJo != null) {
                    JSONArray nhitsx_reals = nhitsJo.getJSONArray(AlgoNhitsParamEnum.X_REALS.getId());
                    JSONArray nhitsx_categoricals = nhitsJo.getJSONArray(AlgoNhitsParamEnum.X_CATEGORICALS.getId());
                    getModel().setValue("nhitsx_reals", StringUtils.join(nhitsx_reals.toJavaList(String.class), ","));
                    getModel().setValue("nhitsx_categoricals", StringUtils.join(
                            nhitsx_categoricals.toJavaList(String.class), ","));
                }
            }
        }
    }

    /**
     * 初始化各个算法的参数
     * @param algorithm 算法标识
     * @param paramsJo 算法参数值
     */
    private void initAlgorithmParams(String algorithm, JSONObject paramsJo) {
        if (StringUtils.equalsIgnoreCase(algorithm, AlgorithmEnum.ARIMA.getId())) {
            BigDecimal arimap = paramsJo.getBigDecimal(AlgoArimaParamEnum.P.getId());
            BigDecimal arimad = paramsJo.getBigDecimal(AlgoArimaParamEnum.D.getId());
            BigDecimal arimaq = paramsJo.getBigDecimal(AlgoArimaParamEnum.Q.getId());
            String arimatrend = paramsJo.getString(AlgoArimaParamEnum.TREND.getId());
            getModel().setValue("arimap", arimap);
            getModel().setValue("arimad", arimad);
            getModel().setValue("arimaq", arimaq);
            getModel().setValue("arimatrend", arimatrend);
        } else if (StringUtils.equalsIgnoreCase(algorithm, AlgorithmEnum.PROPHET.getId())) {
            String phtgrowth = paramsJo.getString(AlgoProphetParamEnum.GROWTH.getId());
            String phtyearly_seasonality = paramsJo.getString(AlgoProphetParamEnum.YEARLY_SEASONALITY.getId());
            String phtweekly_seasonality = paramsJo.getString(AlgoProphetParamEnum.WEEKLY_SEASONALITY.getId());
            String phtdaily_seasonality = paramsJo.getString(AlgoProphetParamEnum.DAILY_SEASONALITY.getId());
            String phtseasonality_mode = paramsJo.getString(AlgoProphetParamEnum.SEASONALITY_MODE.getId());
            getModel().setValue("phtgrowth", phtgrowth);
            getModel().setValue("phtyearly_seasonality", phtyearly_seasonality);
            getModel().setValue("phtweekly_seasonality", phtweekly_seasonality);
            getModel().setValue("phtdaily_seasonality", phtdaily_seasonality);
            getModel().setValue("phtseasonality_mode", phtseasonality_mode);
        } else if (StringUtils.equalsIgnoreCase(algorithm, AlgorithmEnum.LINEARREGRESSION.getId())) {
            String lrfit_intercept = paramsJo.getString(AlgoLinearRegressionParamEnum.FIT_INTERCEPT.getId());
            getModel().setValue("lrfit_intercept", lrfit_intercept);
        } else if (StringUtils.equalsIgnoreCase(algorithm, AlgorithmEnum.XGBREGRESSOR.getId())) {
            BigDecimal n_estimators = paramsJo.getBigDecimal(AlgoXGBRegressorParamEnum.N_ESTIMATORS.getId());
            BigDecimal max_depth = paramsJo.getBigDecimal(AlgoXGBRegressorParamEnum.MAX_DEPTH.getId());
            BigDecimal max_leaves = paramsJo.getBigDecimal(AlgoXGBRegressorParamEnum.MAX_LEAVES.getId());
            String growth_policy = paramsJo.getString(AlgoXGBRegressorParamEnum.GROWTH_POLICY.getId());
            BigDecimal learning_rate = paramsJo.getBigDecimal(AlgoXGBRegressorParamEnum.LEARNING_RATE.getId());
            String booster = paramsJo.getString(AlgoXGBRegressorParamEnum.BOOSTER.getId());
            getModel().setValue("xgbn_estimators", n_estimators);
            getModel().setValue("xgbmax_depth", max_depth);
            getModel().setValue("xgbmax_leaves", max_leaves);
            getModel().setValue("xgbgrowth_policy", growth_policy);
            getModel().setValue("xgblearning_rate", learning_rate);
            getModel().setValue("xgbbooster", booster);
        } else if (StringUtils.equalsIgnoreCase(algorithm, AlgorithmEnum.TFT.getId())) {
            BigDecimal tfthidden_size = paramsJo.getBigDecimal(AlgoTFTParamEnum.HIDDEN_SIZE.getId());
            BigDecimal tftlstm_layers = paramsJo.getBigDecimal(AlgoTFTParamEnum.LSTM_LAYERS.getId());
            BigDecimal tftdropout = paramsJo.getBigDecimal(AlgoTFTParamEnum.DROPOUT.getId());
            String tftloss = paramsJo.getString(AlgoTFTParamEnum.LOSS.getId());
            BigDecimal tftattention_head_size = paramsJo.getBigDecimal(AlgoTFTParamEnum.ATTENTION_HEAD_SIZE.getId());
            BigDecimal tftmax_encoder_length = paramsJo.getBigDecimal(AlgoTFTParamEnum.MAX_ENCODER_LENGTH.getId());
            JSONArray tftx_realsJa = paramsJo.getJSONArray(AlgoTFTParamEnum.X_REALS.getId());
            JSONArray tftx_categoricalsJa = paramsJo.getJSONArray(AlgoTFTParamEnum.X_CATEGORICALS.getId());
            List<String> tftx_reals = tftx_realsJa.toJavaList(String.class);
            List<String> tftx_categoricals = tftx_categoricalsJa.toJavaList(String.class);
            BigDecimal tfthidden_continuous_size = paramsJo.getBigDecimal(AlgoTFTParamEnum.HIDDEN_CONTINUOUS_SIZE.getId());
            BigDecimal tftlearning_rate = paramsJo.getBigDecimal(AlgoTFTParamEnum.LEARNING_RATE.getId());

            getModel().setValue("tfthidden_size", tfthidden_size);
            getModel().setValue("tftlstm_layers", tftlstm_layers);
            getModel().setValue("tftdropout", tftdropout);
            getModel().setValue("tftloss", tftloss);
            getModel().setValue("tftattention_head_size", tftattention_head_size);
            getModel().setValue("tftmax_encoder_length", tftmax_encoder_length);
            getModel().setValue("tftx_reals", tftx_reals);
            getModel().setValue("tftx_categoricals", tftx_categoricals);
            getModel().setValue("tfthidden_continuous_size", tfthidden_continuous_size);
            getModel().setValue("tftlearning_rate", tftlearning_rate);
        } else if (StringUtils.equalsIgnoreCase(algorithm, AlgorithmEnum.NHITS.getId())) {
            BigDecimal hidden_size = paramsJo.getBigDecimal(AlgoNhitsParamEnum.HIDDEN_SIZE.getId());
            BigDecimal static_hidden_size = paramsJo.getBigDecimal(AlgoNhitsParamEnum.STATIC_HIDDEN_SIZE.getId());
            String loss = paramsJo.getString(AlgoNhitsParamEnum.LOSS.getId());
            String shared_weights = paramsJo.getString(AlgoNhitsParamEnum.SHARED_WEIGHTS.getId());
            String naive_level = paramsJo.getString(AlgoNhitsParamEnum.NAIVE_LEVEL.getId());
            String initialization = paramsJo.getString(AlgoNhitsParamEnum.INITIALIZATION.getId());
            String pooling_mode = paramsJo.getString(AlgoNhitsParamEnum.POOLING_MODE.getId());
            String batch_normalization = paramsJo.getString(AlgoNhitsParamEnum.BATCH_NORMALIZATION.getId());
            BigDecimal dropout = paramsJo.getBigDecimal(AlgoNhitsParamEnum.DROPOUT.getId());
            String activate = paramsJo.getString(AlgoNhitsParamEnum.ACTIVATE.getId());
            JSONArray x_realsJa = paramsJo.getJSONArray(AlgoNhitsParamEnum.X_REALS.getId());
            JSONArray x_categoricalsJa = paramsJo.getJSONArray(AlgoNhitsParamEnum.X_CATEGORICALS.getId());
            List<String> x_reals = x_realsJa.toJavaList(String.class);
            List<String> x_categoricals = x_categoricalsJa.toJavaList(String.class);
            BigDecimal learning_rate = paramsJo.getBigDecimal(AlgoNhitsParamEnum.LEARNING_RATE.getId());

            getModel().setValue("nhitshidden_size", hidden_size);
            getModel().setValue("nhitsstatic_hidden_size", static_hidden_size);
            getModel().setValue("nhitsloss", loss);
            getModel().setValue("nhitsshared_weights", StrUtils.str2Boolean(shared_weights));
            getModel().setValue("nhitsnaive_level", StrUtils.str2Boolean(naive_level));
            getModel().setValue("nhitsinitialization", initialization);
            getModel().setValue("nhitspooling_mode", pooling_mode);
            getModel().setValue("nhitsbatch_normalization", StrUtils.str2Boolean(batch_normalization));
            getModel().setValue("nhitsdropout", dropout);
            getModel().setValue("nhitsactivate", activate);
            getModel().setValue("nhitsx_reals", x_reals);
            getModel().setValue("nhitsx_categoricals", x_categoricals);
            getModel().setValue("nhitslearning_rate", learning_rate);
        }
    }
}
