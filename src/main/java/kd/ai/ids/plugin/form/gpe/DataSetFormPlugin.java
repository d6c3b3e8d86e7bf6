package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.query.gpe.GpeRequestContext;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.AwsS3Utils;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.job.IdsJobForm;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据集
 */
public class DataSetFormPlugin extends BaseFormPlugin implements TabSelectListener{

    /**
     * 同步数据
     */
    private static final String KEY_BARITEM_SYNC_DATA = "syncdata";

    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

    private static final String KEY_OP_SAVE_DS = "saveds";

    private static final String KEY_OP_SAVE_DS_WITHOUT_TIPS = "savedswithouttips";

    private static final String KEY_CSV_FIELD_ENTRYENTITY = "csvfieldentryentity";

    private static final String KEY_TAB = "tabap";

    private static final String KEY_TAB_PREVIEWDATA = "tabpreviewdata";

    private static final String KEY_TAB_DATASTATISTICS = "tabdatastatistics";

    private static final String FLEX_PREVIEW_CSV_DATA = "flexpreviewcsvdata";

    private static final String FLEX_PREVIEW_EMPTY = "flexpreviewempty";

    private static final String KEY_ENTRYENTITY_OVERVIEW = "overviewentryentity";

    private static final String KEY_ENTRYENTITY_CATEGORY = "categoryentryentity";

    private static final String KEY_ENTRYENTITY_NUM = "numentryentity";

    private static final String KEY_VAR_NAME = "varname";

    private static final String KEY_VAR_VALUE = "varvalue";

    private static final String KEY_VAR_UNIT = "varunit";

    /**
     * Prefix of the category-variable entry columns, for example c_varname.
     */
    private static final String KEY_CATEGORY_PREFIX = "c_";

    private static final String KEY_NUM_PREFIX = "n_";

    private static final String AI_GPE_CATE_STATISTICS = "ai_gpe_cate_statistics";

    private static final String AI_GPE_NUM_STATISTICS = "ai_gpe_num_statistics";

    private static final String LABELAP_FAIL_MSG = "labelapfailmsg";

    private static final String FLEX_DATA_STATISTICS = "flexdatastatistics";

    private static final String FLEX_CALCULATING = "flexcalculating";

    private static final String FLEX_FAIL = "flexfail";

    private static final String FLEX_EMPTY = "flexempty";

    private static final String KEY_LABELAP_REFRESH_TIME = "labelaprefreshtime";

    /**
     * Countdown tick interval in milliseconds.
     */
    private static final Integer REFRESH_TIME = 1000;

    /**
     * Number of ticks before the status is reloaded.
     */
    private static final Integer REFRESH_TIME_TOTAL = 3;

    private static final String BTN_RE_EXECUTE = "btn_re_execute";

    private static final String BTN_EXECUTE_STATISTIC = "btn_execute_statistic";

    private static final String KEY_ACTION_UPDATE_TIME = "updateRefreshTime";

    private static final String TASK_CLOSE_BACK = "taskcloseback";

    private static final String KEY_SET_FILTER = "setFilter";

    private static final String KEY_BTN_FILTER = "btnfilter";

    private static final String KEY_VECTORAP = "vectorap";

    /**
     * Remaining countdown ticks kept in the page cache. The fallback of 5 applies only when the
     * cache holds nothing, because setDataStatisticsFlexVisible always stores 3 before the first
     * callback.
     */
    private int getRefrshTime() {
        String s = this.getCache().get(KEY_LABELAP_REFRESH_TIME);
        if(StringUtils.isNotEmpty(s)) {
            return Integer.parseInt(s);
        }
        return 5;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_RE_EXECUTE,KEY_BTN_FILTER,BTN_EXECUTE_STATISTIC);
        this.addItemClickListeners("toolbarap");
        Tab tab = (Tab) this.getControl(KEY_TAB);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operationKey = args.getOperateKey();
        // The platform message for a plain save is hidden. saveDataset shows its own message when
        // asked to.
        if (operationKey.equalsIgnoreCase("save")) {
            if (args.getOperationResult().isSuccess()) {
                args.getOperationResult().setShowMessage(false);
            }
        }

        Object source = args.getSource();
        RequestContext rc = RequestContext.get();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(KEY_BARITEM_SYNC_DATA, operateKey)) {// 同步数据

                DynamicObject dataSourceDo = (DynamicObject) this.getModel().getValue("datasource");
                if (dataSourceDo == null) {
                    this.getView().showTipNotification("请先选择数据源");
                    return;
                }
                dataSourceDo = BusinessDataServiceHelper.loadSingle(dataSourceDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());

                cacheMetadata(dataSourceDo);

                String type = dataSourceDo.getString("type");
                int totalCount = 0;
                if(StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
                    IdsParameter idsParameter = Services.get(IIdsParameterService.class).getIdsParameter(rc.getOrgId());
                    // 统计单据总条数
                    ORM orm = ORM.create();

                    String metadataStr = (String) this.getModel().getValue("metadata_tag");
                    if(StringUtils.isNotEmpty(metadataStr)) {
                        DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                        List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                        for(FieldInfo fieldInfo : fieldInfoList) {
                            List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                            List<String> fieldIdList = plainFieldList.stream().map(PlainField::getFieldId).collect(Collectors.toList());
                            String selectFields = StringUtils.join(fieldIdList, ",");
                            String entityNumber = fieldInfo.getEntityNumber();
                            String filterJson = (String) this.getModel().getValue("filter_tag");
                            QFilter[] qFilters = null;
                            if(StringUtils.isNotEmpty(filterJson)) {
                                QFilter qFilter = EntityUtils.transFilterJson2QFilter(entityNumber, filterJson);
                                qFilters = qFilter.toArray();
                            }
                            // Each pass replaces totalCount, so the limit check below sees the
                            // count of the last FieldInfo in the list. The filter JSON is turned
                            // into a QFilter for that FieldInfo's entity.
                            totalCount = orm.count(this.getClass().getName(), entityNumber, selectFields, qFilters);
                        }
                    }
                    // 校验单据最大数量
                    if(totalCount > idsParameter.getMaxRowCount()) {
                        this.getView().showTipNotification(String.format("记录数%s条，超过最大限制%s条，请重新选择过滤条件后再同步。",
                                totalCount,idsParameter.getMaxRowCount()));
                        return;
                    }
                }

                // Validation runs after the count, so the row-limit message takes precedence over
                // the missing-role messages.
                if (!isValidMetadata()) {
                    return;
                }

                // The key is read before the save because a new record still has key 0 here. It is
                // read again after the save, which assigns the key, so the task always receives
                // the saved record's id. A record still without a key was not saved, and no task
                // starts.
                long datasetId = (long) this.getModel().getDataEntity(true).getPkValue();

                // This save comes back through afterDoOperation under KEY_OP_SAVE_DS_WITHOUT_TIPS
                // and runs saveDataset(false). That writes the grid, the name and the enable flag
                // before the task starts.
                this.getView().invokeOperation(KEY_OP_SAVE_DS_WITHOUT_TIPS);

                if (datasetId == 0) {
                    datasetId = (long) this.getModel().getDataEntity(true).getPkValue();
                }
                if (datasetId == 0) {
                    return;
                }
                asyncSyncDataTask(datasetId, false, totalCount);
            } else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_SAVE_DS)) {
                saveDataset(true);
            } else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_SAVE_DS_WITHOUT_TIPS)) {
                saveDataset(false);
            }

        }
    }

    private void saveDataset(boolean showMessage) {
        long pkValue = (long) this.getModel().getDataEntity(true).getPkValue();

        // A key of 0 means the record was never saved, so no scheme can reference it yet.
        if (pkValue != 0) {
            ORM orm = ORM.create();
            QFilter qFilter = new QFilter("dataset", "=", pkValue).or("futuredataset", "=", pkValue);
            // A dataset used as "dataset" or "future dataset" by any scheme cannot be saved again.
            // The save button is also disabled so the user cannot retry.
            int count = orm.count(this.getClass().getName(), IdsFormIdEnum.IDS_GPE_SCHEME.getId(), qFilter.toArray());
            if (count > 0) {
                this.getView().showTipNotification("“预测模型方案”的字段“数据集”或“未来数据集”引用了此数据，不能被修改。");
                this.getView().setEnable(false, KEY_OP_SAVE_DS);
                return;
            }
        }

        DynamicObject dataSourceDo = (DynamicObject) this.getModel().getValue("datasource");
        if (dataSourceDo != null) {
            dataSourceDo = BusinessDataServiceHelper.loadSingle(dataSourceDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());
        }

        // Only a new record starts in STAGING. Saves of an existing record keep whatever status it
        // has.
        if (pkValue == 0) {
            this.getModel().setValue("status", BillStatusEnum.STAGING.getId());
        }

        if (dataSourceDo != null) {
            cacheMetadata(dataSourceDo);
        }
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        // A blank name, whether null, empty or an empty locale value, is filled from the data
        // source name.
        if ((name == null || name.isEmpty() || StringUtils.isEmpty(name.getLocaleValue())) && dataSourceDo != null) {
            LocaleString localeName = new LocaleString(dataSourceDo.getString("name"));
            this.getModel().setValue("name", localeName);
        }

        if (!isValidMetadata()) {
            return;
        }

        // The record is saved as available first.
        this.getModel().setValue("enable", EnableEnum.AVAIL.getKey());
        if (!this.getView().invokeOperation("save").isSuccess()) {
            return;
        }

        if (showMessage) {
            this.getView().showSuccessNotification("保存成功");
        }
        DynamicObject datasetDo = this.getModel().getDataEntity(true);
        Boolean isSyncData = (Boolean) this.getModel().getValue("issyncdata");
        // A dataset that has not been synced is then written back as invalid through a direct
        // save. So only synced datasets stay available.
        if(!isSyncData) {
            datasetDo.set("enable", EnableEnum.INVALID.getKey());
            SaveServiceHelper.save(new DynamicObject[]{datasetDo});
        }

        // Rebuilds the grid from the metadata_tag written by cacheMetadata above.
        loadPlainFieldList();
    }

    /**
     * 保存字段信息
     */
    private void cacheMetadata(DynamicObject dataSourceDo) {
        // Starts from the data source's metadata, not the dataset's, and overlays type, role and
        // display name from the grid rows. Only the first FieldInfo is rewritten, and an empty
        // list makes get(0) throw.
        DataSourceMetadata metadata = JSONObject.parseObject(dataSourceDo.getString("metadata_tag"), DataSourceMetadata.class);
        List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
        FieldInfo fieldInfo = fieldInfoList.get(0);
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_CSV_FIELD_ENTRYENTITY);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
        List<PlainField> newPlainFieldList = new ArrayList<>();
        if (dataEntitys != null) {
            for (DynamicObject rowDo : dataEntitys) {
                String fieldKey = rowDo.getString("csvfieldkey");
                // Rows are matched to source fields by key, ignoring case. A grid key that the
                // source metadata lacks makes get() throw, which is why the key column is locked
                // in loadPlainFieldList.
                PlainField plainField = plainFieldList.stream().filter(e -> e.getFieldKey().equalsIgnoreCase(fieldKey)).findFirst().get();

                String fieldType = rowDo.getString("csvfieldtype");
                String fieldRole = rowDo.getString("csvfieldrole");
                String displayName = rowDo.getString("csvdisplayname");

                plainField.setFieldType(fieldType);
                plainField.setFieldRole(fieldRole);
                plainField.setDisplayName(displayName);

                // The rebuilt list follows grid order and drops source fields that have no grid
                // row. A null grid leaves the first FieldInfo with an empty field list.
                newPlainFieldList.add(plainField);
            }
        }
        fieldInfo.setPlainFieldList(newPlainFieldList);
        metadata.setFieldInfoList(fieldInfoList);
        String metadataStr = JSONObject.toJSONString(metadata);
        this.getModel().setValue("metadata_tag", metadataStr);
    }

    /**
     * 验证字段信息
     */
    private boolean isValidMetadata() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_CSV_FIELD_ENTRYENTITY);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();

        List<String> timeRoleFieldList = new ArrayList<>();
        List<String> metricFieldList = new ArrayList<>();
        if (dataEntitys != null) {
            for (DynamicObject rowDo : dataEntitys) {
                String fieldKey = rowDo.getString("csvfieldkey");
                String fieldRole = rowDo.getString("csvfieldrole");
                if (StringUtils.equalsIgnoreCase(fieldRole, FieldRoleEnum.TIME.getId())) {
                    timeRoleFieldList.add(fieldKey);
                }
                if (StringUtils.equalsIgnoreCase(fieldRole, FieldRoleEnum.METRIC.getId())) {
                    metricFieldList.add(fieldKey);
                }
            }
        }

        // A dataset needs at least one TIME-role field and at least one METRIC-role field. Role
        // ids are compared ignoring case. The TIME check comes first, so only one message shows at
        // a time.
        if (CollectionUtils.isEmpty(timeRoleFieldList)) {
            this.getView().showTipNotification("数据集中需至少包含一个字段角色为“时间”的字段");
            return false;
        }

        if (CollectionUtils.isEmpty(metricFieldList)) {
            this.getView().showTipNotification("数据集中需至少包含一个字段角色为“度量”的字段");
            return false;
        }

        return true;
    }


    private void asyncSyncDataTask(long datasetId, boolean onlyExecuteDataStatistic, int totalCount) {
        // The sync button is disabled while a task runs. It is re-enabled only by a failed sync or
        // a failed statistics status.
        this.getView().setEnable(Boolean.FALSE, KEY_BARITEM_SYNC_DATA);
        String opName = onlyExecuteDataStatistic ? "数据统计" : "同步数据";
        
        ThreadUtils.sleep(100L);
        
        RequestContext rc = RequestContext.get();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ids");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format("「数据集」%s - %s", opName, this.getModel().getValue("name")));
        jobInfo.setId(ID.genStringId());
        // The task class and the click class are named by string. They must match classes that
        // exist under these exact names.
        jobInfo.setTaskClassname("kd.ai.ids.plugin.form.gpe.DataStatisticsTask");

        jobInfo.setRunByLang(rc.getLang());
        jobInfo.setRunByOrgId(rc.getOrgId());
        jobInfo.setRunByUserId(rc.getCurrUserId());
        jobInfo.setRunConcurrently(true);

        String filterJson = (String) this.getModel().getValue("filter_tag");

        GpeRequestContext gpeRequestContext = new GpeRequestContext(RequestContext.get());

        Map<String,Object> params = new HashMap<>();
        params.put("id",datasetId);
        params.put("qFilter", filterJson);
        params.put("onlyExecuteDataStatistic", onlyExecuteDataStatistic);
        // totalCount is 0 when only statistics are run, because click passes 0.
        params.put("totalCount", totalCount);
        // The request context is passed as a JSON string in the job parameters.
        params.put("gpeRequestContext", JSONObject.toJSONString(gpeRequestContext));

        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(String.format("%s进度",opName));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        // Timeout in seconds: 86400 is 24 hours.
        jobFormInfo.setTimeout(86400);
        jobFormInfo.setClickClassName("kd.ai.ids.plugin.form.gpe.DataStatisticsClickTask");
        IdsJobForm.dispatch(jobFormInfo,this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // The task callback id is compared case-sensitively, while the filter callback id is
        // compared ignoring case.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }else if(StringUtils.equalsIgnoreCase(actionId, KEY_SET_FILTER) && returnData != null) {
            JSONObject dataJo = JsonUtils.parseObj(returnData);
            if(dataJo != null) {
                String filterJson = dataJo.toJSONString();
                // "filter" holds only a display caption. The actual filter JSON lives in
                // filter_tag, which the count, the task and the filter form all read.
                this.getModel().setValue("filter", "过滤条件");
                this.getModel().setValue("filter_tag", filterJson);
            }
        }
    }

    /**
     * 同步数据完成回调
     */
    private void taskCallBack(Object returnData) {
        // Does nothing unless the result is a Map holding non-blank "taskinfo" for a finished task
        // with non-empty data. Unfinished or empty results change nothing on the form.
        if (returnData == null) {
            return;
        }

        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if(result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        // 任务执行完成
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            JSONObject dataJo = JSONObject.parseObject(data);
                            long id = dataJo.getLong("id");
                            JSONObject syncDataResultJo = dataJo.getJSONObject("syncDataResult");
                            boolean dataStatistics = dataJo.getBooleanValue("dataStatistics");

                            Tab tab = (Tab) this.getControl(KEY_TAB);
                            String currentTab = tab.getCurrentTab();
                            // On a successful sync the form is marked synced and the sync button
                            // stays disabled, so a dataset is synced once.
                            if (syncDataResultJo.getBooleanValue("status")) {
                                long attachmentId = syncDataResultJo.getLong("attachmentid");
                                DynamicObject attachmentDo = BusinessDataServiceHelper.loadSingle(attachmentId, IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId());

                                this.getModel().setValue("issyncdata", YesNoEnum.YES.getKey());
                                this.getView().setEnable(Boolean.FALSE, KEY_BARITEM_SYNC_DATA);

                                this.getModel().setValue("attachmentid", attachmentDo);
                                this.getView().updateView("attachmentid");
                                // Only the tab that is showing is refreshed. The other tab reloads
                                // when it is selected in tabSelected.
                                if (StringUtils.equalsIgnoreCase(currentTab, KEY_TAB_PREVIEWDATA)) {
                                    previewData();
                                }

                                // dataStatistics false means the sync succeeded but the statistics
                                // step failed. The fail panel is shown with its message, and the
                                // sync button is re-enabled there.
                                if (dataStatistics) {
                                    DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(id, IdsFormIdEnum.IDS_GPE_DATASET.getId());
                                    this.getModel().setValue("summary_tag", datasetDo.getString("summary_tag"));
                                    this.getModel().setValue("requestid", datasetDo.getString("requestid"));
                                    if (StringUtils.equalsIgnoreCase(currentTab, KEY_TAB_DATASTATISTICS)) {
                                        loadDataStatistics();
                                    }
                                } else {
                                    String failMsg = dataJo.getString("dataStatisticsFailMsg");
                                    setDataStatisticsFlexVisible(ExecuteStatusEnum.FAIL.getKey(), failMsg, null);
                                    this.getView().showMessage(failMsg);
                                }
                            } else {
                                this.getView().showMessage(String.format("同步失败-%s", syncDataResultJo.getString("failMsg")));
                                this.getView().setEnable(Boolean.TRUE, KEY_BARITEM_SYNC_DATA);
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // 关闭时不检查数据变更
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        e.getChangeSet();
        // Choosing a data source copies its split char, header flag and metadata into the dataset.
        // It then rebuilds the field grid, replacing any types, roles or names edited there.
        if (StringUtils.equalsIgnoreCase(name, "datasource")) {
            DynamicObject dataSourceDo = (DynamicObject) this.getModel().getValue("datasource");
            if (dataSourceDo != null) {
                Object dataSourceId = dataSourceDo.getPkValue();
                DynamicObject dataSourceDetailDo = BusinessDataServiceHelper.loadSingle(dataSourceId,
                        IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());
                String splitChar = dataSourceDetailDo.getString("splitchar");
                boolean firstLinecolName = dataSourceDetailDo.getBoolean("firstlinecolname");
                String metadataStr = dataSourceDetailDo.getString("metadata_tag");
                this.getModel().setValue("splitchar", splitChar);
                this.getModel().setValue("firstlinecolname", firstLinecolName);
                this.getModel().setValue("metadata", "数据集元数据");
                this.getModel().setValue("metadata_tag", metadataStr);

                loadPlainFieldList();
            }
        }
    }

    /**
     * 从元数据取数据集关联的对象
     */
    private String getEntityNumberFromMetadata(String metadataStr) {
        // Returns null when the metadata is empty or has no FieldInfo. The filter button then does
        // nothing.
        String entityId = null;
        if (StringUtils.isNotEmpty(metadataStr)) {
            DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                FieldInfo fieldInfo = fieldInfoList.get(0);
                entityId = fieldInfo.getEntityNumber();
            }
        }
        return entityId;
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control ctl = (Control) evt.getSource();
        final String btnKey = ctl.getKey();
        switch (btnKey) {
            case BTN_RE_EXECUTE:
            case BTN_EXECUTE_STATISTIC:
                // Both buttons rerun only the statistics on the current record, with a count of 0.
                asyncSyncDataTask((long) this.getModel().getDataEntity(true).getPkValue(), true, 0);
                break;
            case KEY_BTN_FILTER:
                String metadataStr = (String) this.getModel().getValue("metadata_tag");
                // The filter form needs a data source first, because the entity comes from its
                // metadata.
                if(StringUtils.isEmpty(metadataStr)) {
                    this.getView().showTipNotification("请先选择数据源");
                    return;
                }

                String entityId = getEntityNumberFromMetadata(metadataStr);
                if(StringUtils.isNotEmpty(entityId)) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                    String entityName = mainEntityType.getDisplayName().getLocaleValue();

                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("entityId", entityId);

                    String filterJson = (String) this.getModel().getValue("filter_tag");
                    customParams.put("qFilter",filterJson);

                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_FILTERGRID.getId());
                    formShowParameter.setCaption(String.format("通用过滤 - %s", entityName));
                    formShowParameter.setCustomParams(customParams);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_SET_FILTER));
                    this.getView().showForm(formShowParameter);
                }
                break;
            default:
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The three statistics entries are enabled on a new record.
        this.getView().setEnable(Boolean.TRUE, KEY_ENTRYENTITY_OVERVIEW,KEY_ENTRYENTITY_CATEGORY,KEY_ENTRYENTITY_NUM);
    }

    /**
     * 加载数据统计
     */
    private void loadDataStatistics() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String summaryStr = dataEntity.getString("summary_tag");
        if (StringUtils.isNotEmpty(summaryStr)) {
            setDataStatisticsFlexVisible(ExecuteStatusEnum.SUCCESS.getKey(), null, summaryStr);
        } else {
            // No stored summary: ask for the execution status instead, which may start the polling
            // loop.
            log.info("summary_tag is empty");
            refreshRequestStatus();
        }
    }

    /**
     * 显示数据统计
     */
    private void showDataStatistics(String summaryStr) {
        List<PlainField> allPlainFieldList = loadPlainFieldList();
        // Fields keyed by fieldKey. On duplicate keys the first field wins, so toMap does not
        // throw.
        Map<String, PlainField> map = allPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
        // 显示数据统计界面
        this.getView().setVisible(Boolean.TRUE, FLEX_DATA_STATISTICS);

        // The three entries are cleared first, so repeated loads replace the rows instead of
        // appending to them.
        this.getModel().deleteEntryData(KEY_ENTRYENTITY_OVERVIEW);
        this.getModel().deleteEntryData(KEY_ENTRYENTITY_CATEGORY);
        this.getModel().deleteEntryData(KEY_ENTRYENTITY_NUM);

        JSONObject summaryJo = JSONObject.parseObject(summaryStr);

        // 数据概览
        JSONArray overviewStatisticsJa = summaryJo.getJSONArray("overview_statistics");
        // A missing array counts as empty, and that section is then left blank.
        int metricSize = overviewStatisticsJa != null ? overviewStatisticsJa.size() : 0;
        if (overviewStatisticsJa != null && metricSize > 0) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_OVERVIEW, metricSize);
            for (int index = 0; index < overviewStatisticsJa.size(); index++) {
                JSONObject jo = (JSONObject) overviewStatisticsJa.get(index);
                String name = jo.getString("name");
                // value may be a number. String.valueOf turns a missing value into the text
                // "null".
                String value = String.valueOf(jo.get("value"));
                String unit = jo.getString("unit");

                this.getModel().setValue(KEY_VAR_NAME, name, index);
                this.getModel().setValue(KEY_VAR_VALUE, value, index);
                this.getModel().setValue(KEY_VAR_UNIT, unit, index);
            }
        }

        //变量与特征
        //-分类变量
        JSONArray cateVarStatisticsJa = summaryJo.getJSONArray("categorical_variable_statistics");
        int cateVarSize = cateVarStatisticsJa != null ? cateVarStatisticsJa.size() : 0;
        if (cateVarStatisticsJa != null && cateVarSize > 0) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_CATEGORY, cateVarSize);
            JSONArray plotJa = new JSONArray();
            for (int index = 0; index < cateVarStatisticsJa.size(); index++) {

                JSONObject jo = (JSONObject) cateVarStatisticsJa.get(index);
                String id = jo.getString("id");
                PlainField plainField = map.get(id);
                if(plainField != null && !StringUtils.equalsIgnoreCase(id, plainField.getDisplayName())) {
                    // When the display name differs from the id, the label becomes "display(id)".
                    // For example, id "amt" with display "Sales" gives "Sales(amt)". This label is
                    // also used in the chart title.
                    id = String.format("%s(%s)", plainField.getDisplayName(), id);
                }
                this.getModel().setValue(String.format("%s%s", KEY_CATEGORY_PREFIX, "varname"), id, index);

                JSONArray indicatorJa = jo.getJSONArray("indicator");
                if (indicatorJa != null && indicatorJa.size() > 0) {
                    for (int i = 0; i < indicatorJa.size(); i++) {
                        JSONObject indicatorJo = (JSONObject) indicatorJa.get(i);
                        String indicatorId = indicatorJo.getString("id");
                        String name = indicatorJo.getString("name");
                        String value = String.valueOf(indicatorJo.get("value"));
                        String unit = indicatorJo.getString("unit");

                        // Column keys are built as prefix + indicator id + suffix. For example,
                        // indicator "mean" fills c_mean_name, c_mean_value and c_mean_unit. A
                        // matching column must exist in the entry for each indicator id.
                        this.getModel().setValue(String.format("%s%s_%s", KEY_CATEGORY_PREFIX, indicatorId, "name"), name, index);
                        this.getModel().setValue(String.format("%s%s_%s", KEY_CATEGORY_PREFIX, indicatorId, "value"), value, index);
                        this.getModel().setValue(String.format("%s%s_%s", KEY_CATEGORY_PREFIX, indicatorId, "unit"), unit, index);
                    }
                }

                // Each variable must carry a "plot" object. Axis names, title, type and a fresh
                // uniqueId are added to it before it is sent to the chart control.
                JSONObject plotJo = jo.getJSONObject("plot");
                plotJo.put("xName", "变量值");
                plotJo.put("yName", "次数");
                plotJo.put("title", String.format("%s-频次统计（TOP50）", id));
                plotJo.put("type", "bar");
                plotJo.put("uniqueId", ID.genStringId());

                plotJa.add(plotJo);
            }

            Map<String, Object> customData = new HashMap<>();
            customData.put("data", plotJa);
            customData.put("timestamp", KDDateUtils.now().getTime());
            customData.put("containerId", AI_GPE_CATE_STATISTICS);
            customData.put("pageId", this.getView().getPageId());

            CustomControl customControl = this.getControl(AI_GPE_CATE_STATISTICS);
            customControl.setData(customData);
        }

        //-数值变量
        JSONArray numVarStatisticsJa = summaryJo.getJSONArray("numerical_variable_statistics");
        int numVarSize = numVarStatisticsJa != null ? numVarStatisticsJa.size() : 0;
        if (numVarStatisticsJa != null && numVarSize > 0) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_NUM, numVarSize);
            JSONArray plotJa = new JSONArray();
            for (int index = 0; index < numVarStatisticsJa.size(); index++) {
                JSONObject jo = (JSONObject) numVarStatisticsJa.get(index);
                String id = jo.getString("id");
                PlainField plainField = map.get(id);
                if(plainField != null && !StringUtils.equalsIgnoreCase(id, plainField.getDisplayName())) {
                    id = String.format("%s(%s)", plainField.getDisplayName(), id);
                }
                this.getModel().setValue(String.format("%s%s", KEY_NUM_PREFIX, "varname"), id, index);

                JSONArray indicatorJa = jo.getJSONArray("indicator");
                if (indicatorJa != null && indicatorJa.size() > 0) {
                    for (int i = 0; i < indicatorJa.size(); i++) {
                        JSONObject indicatorJo = (JSONObject) indicatorJa.get(i);
                        String indicatorId = indicatorJo.getString("id");
                        String name = indicatorJo.getString("name");
                        String value = String.valueOf(indicatorJo.get("value"));
                        String unit = indicatorJo.getString("unit");

                        // Same key scheme as the category entry, with the n_ prefix. For example,
                        // indicator "mean" fills n_mean_value.
                        this.getModel().setValue(String.format("%s%s_%s", KEY_NUM_PREFIX, indicatorId, "name"), name, index);
                        this.getModel().setValue(String.format("%s%s_%s", KEY_NUM_PREFIX, indicatorId, "value"), value, index);
                        this.getModel().setValue(String.format("%s%s_%s", KEY_NUM_PREFIX, indicatorId, "unit"), unit, index);
                    }
                }

                JSONObject plotJo = jo.getJSONObject("plot");
                plotJo.put("xName", "变量值区间");
                plotJo.put("yName", "次数");
                plotJo.put("title", String.format("%s-频率分布", id));
                plotJo.put("type", "histogram");
                plotJo.put("uniqueId", ID.genStringId());
                plotJa.add(plotJo);
            }

            Map<String, Object> customData = new HashMap<>();
            customData.put("data", plotJa);
            customData.put("timestamp", KDDateUtils.now().getTime());
            customData.put("containerId", AI_GPE_NUM_STATISTICS);
            customData.put("pageId", this.getView().getPageId());

            CustomControl customControl = this.getControl(AI_GPE_NUM_STATISTICS);
            customControl.setData(customData);
        }
    }

    /**
     * 刷新请求id的执行状态
     */
    private void refreshRequestStatus() {
        // An empty requestid leaves the panels as they are. executestatus must hold an integer
        // string, or parseInt throws.
        final String requestId = (String) this.getModel().getValue("requestid");
        if (StringUtils.isNotEmpty(requestId)) {
            DynamicObject datasetDo = getModel().getDataEntity(true);
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());

            String executeStatus = datasetDo.getString("executestatus");
            int status = Integer.parseInt(executeStatus);
            String failMsg = datasetDo.getString("failmsg_tag");
            String summaryStr = datasetDo.getString("summary_tag");
            setDataStatisticsFlexVisible(status, failMsg, summaryStr);
        }
    }

    /**
     * Shows exactly one of the statistics, calculating and fail panels for the status. Any other
     * status value changes nothing.
     */
    private void setDataStatisticsFlexVisible(int status, String failMsg, String summary) {
        if (status == ExecuteStatusEnum.SUCCESS.getKey()) {
            // 数据达标停止更新和轮询
            this.getView().setVisible(Boolean.FALSE, FLEX_CALCULATING, FLEX_FAIL, FLEX_EMPTY);
            this.getView().setVisible(Boolean.TRUE, FLEX_DATA_STATISTICS);
            // Success with an empty summary keeps the statistics panel visible but fills nothing.
            if (StringUtils.isEmpty(summary)) {
                this.getView().showTipNotification("执行成功 - 无数据统计结果");
            } else {
                showDataStatistics(summary);
            }
        } else if (status == ExecuteStatusEnum.INIT.getKey() || status == ExecuteStatusEnum.EXECUTING.getKey()) {
            // 正在计算中 - 没有数据 - 未成功 未失败
            this.getView().setVisible(Boolean.FALSE, FLEX_FAIL, FLEX_DATA_STATISTICS, FLEX_EMPTY);
            this.getView().setVisible(Boolean.TRUE, FLEX_CALCULATING);
            // Polling loop. The counter starts at REFRESH_TIME_TOTAL (3), and a client callback
            // fires every REFRESH_TIME ms (1000). The counter runs 3 → 2 → 1 → 0, so about 3
            // seconds pass before refreshRequestStatus reloads the status. An INIT or EXECUTING
            // result lands here again and restarts the countdown.
            this.getView().addClientCallBack(KEY_ACTION_UPDATE_TIME, REFRESH_TIME);
            this.getCache().put(KEY_LABELAP_REFRESH_TIME, String.valueOf(REFRESH_TIME_TOTAL));
            this.setLabelText(KEY_LABELAP_REFRESH_TIME, String.valueOf(REFRESH_TIME_TOTAL));
        } else if (status == ExecuteStatusEnum.FAIL.getKey()) {
            // 失败界面 - 重新执行
            this.getView().setVisible(Boolean.FALSE, FLEX_CALCULATING, FLEX_DATA_STATISTICS, FLEX_EMPTY);
            this.getView().setVisible(Boolean.TRUE, FLEX_FAIL);
            // A failure re-enables sync so the user can run it again.
            this.getView().setEnable(Boolean.TRUE, KEY_BARITEM_SYNC_DATA);
            this.setLabelText(LABELAP_FAIL_MSG, failMsg);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        final String action = e.getName();

        if (StringUtils.equalsIgnoreCase(action, KEY_ACTION_UPDATE_TIME)) {
            int refreshTime = getRefrshTime() - 1;
            this.getCache().put(KEY_LABELAP_REFRESH_TIME, String.valueOf(refreshTime));
            
            this.setLabelText(KEY_LABELAP_REFRESH_TIME, String.valueOf(refreshTime));
            
            if (refreshTime > 0) {
                this.getView().addClientCallBack(KEY_ACTION_UPDATE_TIME, REFRESH_TIME);
            } else {
                // 倒计时结束，刷新执行状态
                refreshRequestStatus();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置单据标题
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        String formTitle = StringUtils.isEmpty(name.getLocaleValue()) ? "数据集" : String.format("数据集 - %s", name.getLocaleValue());
        this.getView().setFormTitle(new LocaleString(formTitle));

        // After a sync the filter button and the vector control are locked, and the filter text is
        // greyed with "fc".
        Boolean isSyncData = (Boolean) this.getModel().getValue("issyncdata");
        if (isSyncData) {
            this.getView().setEnable(Boolean.FALSE, KEY_BTN_FILTER,KEY_VECTORAP);
            Map<String, Object> map = new HashMap<>();
            map.put("fc", "#999999");
            this.getView().updateControlMetadata(KEY_BTN_FILTER, map);
        }

        // Every bind starts from the empty panel. The statistics and preview panels appear only
        // after a tab is loaded.
        this.getView().setVisible(Boolean.FALSE, FLEX_CALCULATING, FLEX_FAIL, FLEX_EMPTY, FLEX_DATA_STATISTICS,
                FLEX_PREVIEW_CSV_DATA);
        this.getView().setVisible(Boolean.TRUE, FLEX_EMPTY);
        loadPlainFieldList();
    }

    /**
     * 数据预览
     */
    private void previewData() {
        List<PlainField> allPlainFieldList = loadPlainFieldList();

        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject attachmentDo = dataEntity.getDynamicObject("attachmentid");
        if (attachmentDo != null) {
            String splitChar = dataEntity.getString("splitchar");
            String splitRegex = StrUtils.splitCharRegex(splitChar);
            Boolean firstLineColName = dataEntity.getBoolean("firstlinecolname");
            // The proxy address is read from the root organisation's parameters, while the row
            // limit in afterDoOperation uses the current organisation.
            IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
            String attachmentFileUrl = AttachmentTools.getAttachmentFileUrl((Long) attachmentDo.getPkValue(), idsParameter.getCosmicProxyIp());
            if (StringUtils.isNotEmpty(attachmentFileUrl)) {
                this.getView().setVisible(Boolean.TRUE, FLEX_PREVIEW_CSV_DATA);
                this.getView().setVisible(Boolean.FALSE, FLEX_PREVIEW_EMPTY);
                String content = AwsS3Utils.readS3File(attachmentFileUrl);

                // The limit of 102 splits off at most 101 whole lines plus one last piece holding
                // the unsplit rest. With a header, lines 1 to 100 fill the 100 rows; without one,
                // lines 0 to 99 do. Either way the break below fires before that last piece is
                // parsed.
                String[] lineArr = content.split("\\r?\\n", 102);
                JSONArray dataJa = new JSONArray();
                if (lineArr != null && lineArr.length > 0) {
                    for (int i = 0; i < lineArr.length; i++) {
                        // With a header line, line 0 holds column names and is skipped.
                        if (i == 0 && firstLineColName) {
                            continue;
                        }
                        JSONObject rowJo = new JSONObject();
                        for (int j = 0; j < allPlainFieldList.size(); j++) {
                            String fieldKey = allPlainFieldList.get(j).getFieldKey();
                            // splitChar is taken as plain text, where "\\u0001" stands for the
                            // character 1. Columns are matched to fields by position.
                            String[] split = lineArr[i].split(splitRegex);

                            String fieldValue = null;
                            // A line with fewer columns than there are fields gets null for the
                            // missing ones.
                            if (j > split.length - 1) {
                                fieldValue = null;
                            } else {
                                fieldValue = split[j];
                            }
                            rowJo.put(fieldKey, fieldValue);
                        }
                        dataJa.add(rowJo);

                        // The preview is capped at 100 data rows.
                        if (dataJa.size() == 100) {
                            break;
                        }
                    }
                }

                Map<String, Object> customParams = new HashMap<>();
                customParams.put("fields", JSONObject.toJSONString(allPlainFieldList));
                customParams.put("data", JSONObject.toJSONString(dataJa));

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_PREVIEW_DATA.getId());
                formShowParameter.setCustomParams(customParams);
                // The preview form is embedded inside the preview panel rather than opened as a
                // window.
                formShowParameter.getOpenStyle().setTargetKey(FLEX_PREVIEW_CSV_DATA);
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().setVisible(Boolean.FALSE, FLEX_PREVIEW_CSV_DATA);
                this.getView().setVisible(Boolean.TRUE, FLEX_PREVIEW_EMPTY);
            }
        }
    }

    /**
     * 加载字段表
     */
    private List<PlainField> loadPlainFieldList() {
        // Rebuilds the field grid from the first FieldInfo of metadata_tag whenever that FieldInfo
        // has fields. It returns an empty list when there is no metadata.
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String metadataStr = dataEntity.getString("metadata_tag");
        DataSourceMetadata metadata = null;
        List<PlainField> allPlainFieldList = new ArrayList<>();
        if (StringUtils.isNotEmpty(metadataStr)) {
            metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                FieldInfo fieldInfo = fieldInfoList.get(0);

                allPlainFieldList = fieldInfo.getPlainFieldList();
                if (CollectionUtils.isNotEmpty(allPlainFieldList)) {
                    // 重建字段分录
                    int colSize = allPlainFieldList.size();
                    this.getModel().deleteEntryData(KEY_CSV_FIELD_ENTRYENTITY);
                    IDataModel dataModel = this.getModel();
                    dataModel.batchCreateNewEntryRow(KEY_CSV_FIELD_ENTRYENTITY, colSize);
                    for (int i = 0; i < allPlainFieldList.size(); i++) {
                        PlainField plainField = allPlainFieldList.get(i);
                        dataModel.setValue("csvfieldkey", plainField.getFieldKey(), i);
                        dataModel.setValue("csvdisplayname", plainField.getDisplayName(), i);
                        dataModel.setValue("csvfieldtype", plainField.getFieldType(), i);
                        dataModel.setValue("csvfieldrole", plainField.getFieldRole(), i);

                        // The key column is read-only per row, because cacheMetadata matches grid
                        // rows to source fields by this key.
                        this.getView().setEnable(Boolean.FALSE, i, "csvfieldkey");
                    }
                }
            }
        }
        return allPlainFieldList;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        RequestContext.get();
        final String tabKey = tabSelectEvent.getTabKey();

        // Every tab switch first writes the grid edits into metadata_tag, so preview and
        // statistics use the current roles and names. Without a data source there is nothing to
        // write.
        DynamicObject dataSourceDo = (DynamicObject) this.getModel().getValue("datasource");
        if (dataSourceDo != null) {
            dataSourceDo = BusinessDataServiceHelper.loadSingle(dataSourceDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());

            cacheMetadata(dataSourceDo);
        }

        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_PREVIEWDATA)) {
            previewData();
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_DATASTATISTICS)) {
            loadDataStatistics();
        }

    }
}
