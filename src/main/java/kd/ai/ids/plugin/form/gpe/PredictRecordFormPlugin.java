/*
 * Backs the edit page of a prediction run record. After data binding it loads the record's scheme
 * and dataset and builds the field list from the scheme config and the first-sheet metadata of the
 * dataset. It adds one generated metric column for each pair of target field and algorithm, then
 * reads up to 100 rows of the record's CSV attachment from S3 and shows them in an embedded
 * preview form. The CSV header fixes the field order, and that ordered list is put in the page
 * cache; tabSelected reads it back to fill the read-only field entry, so the field tab shows rows
 * only after a preview has run. Toolbar operations open result analysis in a new tab, or an
 * evaluation modal whose returned data opens the analysis form.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.gpe.AlgorithmEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.utils.AwsS3Utils;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 预测执行记录编辑页面动态表单
 */
public class PredictRecordFormPlugin extends BaseFormPlugin implements TabSelectListener {

    /**
     * Entry entity on the field-list tab; loadPlainFieldList makes it read-only and tabSelected
     * rewrites its rows from the cached field list.
     */
    private final static String KEY_CSV_FIELD_ENTRYENTITY = "csvfieldentryentity";

    /**
     * 文件内容预览显示控件
     */
    private final static String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * 文件内容预览显示控件-文件内容
     */
    private final static String FLEX_PREVIEW_CSV_DATA = "flexpreviewcsvdata";

    /**
     * 文件内容预览显示控件-为空提示
     */
    private final static String FLEX_PREVIEW_EMPTY = "flexpreviewempty";

    /**
     * 结果分析
     */
    private static final String KEY_OP_RESULT_ANALYSIS = "resultanalysis";

    /**
     * 预测评估
     */
    private static final String KEY_OP_EVALUATION = "evaluation";

    /**
     * 标签
     */
    private static final String KEY_TABAP = "tabap";

    /**
     * 标签-字段列表
     */
    private static final String KEY_TAB_FIELD_LIST = "tabfieldlist";

    /**
     * 排好序的完整的字段列表
     */
    private static final String CACHE_KEY_SORTED_PLAIN_FIELD_LIST = "sortedPlainFieldList";

    /**
     * Reads back the JSON list that previewData stored after ordering fields by the CSV header.
     * Returns an empty list when nothing was cached, for example when the record has no attachment
     * URL, and the field tab then stays unchanged.
     */
    private List<PlainField> getSortedPlainFieldList() {
        List<PlainField> plainFieldList = new ArrayList<>();
        String s = getCache().get(CACHE_KEY_SORTED_PLAIN_FIELD_LIST);
        if (StringUtils.isNotEmpty(s)) {
            plainFieldList = JSONArray.parseArray(s, PlainField.class);
        }
        return plainFieldList;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Registers toolbar clicks and the tab listener; without the tab listener tabSelected is never
     * called and the field entry stays empty.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = this.getControl(KEY_TABAP);
        tab.addTabSelectListener(this);
    }

    /**
     * Handles the two Donothing operations by operate key, compared ignoring case, and both read
     * the current record. Result analysis opens in a new main tab captioned with the record
     * number. Evaluation opens a 780x380 modal whose close callback carries KEY_OP_EVALUATION as
     * its action id, so that closedCallBack can recognise it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_RESULT_ANALYSIS)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                String number = dataEntity.getString("number");
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                fsp.setCaption(String.format("结果分析-%s", number));
                fsp.setCustomParam("recordId", dataEntity.getPkValue());
                // 使用新选项卡的方式进行展示
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_EVALUATION)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_PRE_EVALUATION.getId());
                fsp.setCustomParam("recordId", dataEntity.getPkValue());

                // The action id must match the check in closedCallBack, or the modal's return data
                // is ignored.
                fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_EVALUATION));
                StyleCss css = new StyleCss();
                css.setWidth("780px");
                css.setHeight("380px");
                fsp.getOpenStyle().setInlineStyleCss(css);

                // 以模态窗口方式展示
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * Only an evaluation modal whose return data is non-null and parses to a JSON object leads
     * anywhere. The result analysis form is then opened with the returned recordId and
     * evaluationDatasetCacheId and captioned with the returned number; getLongValue gives 0 when
     * recordId is missing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equalsIgnoreCase(actionId, KEY_OP_EVALUATION)) {
            if (returnData != null) {
                JSONObject dataJo = JsonUtils.parseObj(returnData);
                if (dataJo != null) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                    fsp.setCaption(String.format("预测评估-%s", dataJo.getString("number")));
                    fsp.setCustomParam("recordId", dataJo.getLongValue("recordId"));
                    fsp.setCustomParam("evaluationDatasetCacheId", dataJo.getString("evaluationDatasetCacheId"));

                    // 使用新选项卡的方式进行展示
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                }
            }
        }
    }
    
    /**
     * Turns off the data-change check before the base handling, so closing is not held up by model
     * changes such as the field rows that tabSelected writes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    /**
     * Builds the preview each time data is bound. The scheme and dataset are loaded again by
     * primary key before their properties are read; if either reference is empty, no field list is
     * built and the preview controls are left as they are.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject predictRecordDo = this.getModel().getDataEntity(true);
        DynamicObject schemeDo = predictRecordDo.getDynamicObject("scheme");
        if (schemeDo != null) {
            schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(), IdsFormIdEnum.IDS_GPE_SCHEME.getId());
            DynamicObject datasetDo = schemeDo.getDynamicObject("dataset");
            if (datasetDo != null) {
                datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
                List<PlainField> allPlainFieldList = loadPlainFieldList(schemeDo, datasetDo);
                previewData(predictRecordDo, datasetDo, allPlainFieldList);
            }
        }
    }

    /**
     * 加载字段基础信息
     */
    private List<PlainField> loadPlainFieldList(DynamicObject schemeDo, DynamicObject datasetDo) {
        // Parses the scheme config JSON; the time field, the target fields, the Fpreobjfield list
        // and the Fdimfield list, in that order, form the set of columns to keep.
        String fconfigStr = schemeDo.getString("config_tag");
        SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr, SchemeConfig.class);
        String timefield = schemeConfig.getFtimefield();
        String algorithmStr = schemeDo.getString("algorithm");
        // 目标字段
        List<String> targetFieldList = schemeConfig.getFtargetfield();
        // 全部字段列表
        List<String> allfieldList = new ArrayList<>();
        allfieldList.add(timefield);
        allfieldList.addAll(targetFieldList);
        allfieldList.addAll(schemeConfig.getFpreobjfield());
        allfieldList.addAll(schemeConfig.getFdimfield());
        // 算法
        List<String> algorithmList = StrUtils.splitStr2List(algorithmStr);

        // 全部的字段信息
        List<PlainField> allPlainFieldList = new ArrayList<>();

        if (datasetDo != null) {
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
            // The dataset's metadata_tag JSON describes the source columns; when it is empty the
            // method returns an empty list, and previewData then does nothing.
            String metadataStr = datasetDo.getString("metadata_tag");
            DataSourceMetadata metadata = null;
            if (StringUtils.isNotEmpty(metadataStr)) {
                metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                    // 获取第一个sheet
                    FieldInfo fieldInfo = fieldInfoList.get(0);
                    List<PlainField> tempAllPlainFieldList = fieldInfo.getPlainFieldList();
                    if (CollectionUtils.isNotEmpty(tempAllPlainFieldList)) {
                        // 去掉非选择的字段数据
                        // 全部字段全部装进去
                        Map<String, PlainField> fieldKeyPlainFieldMap = tempAllPlainFieldList.stream()
                                .collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                        // Kept fields follow the metadata order, not the scheme order; previewData
                        // later reorders them by the header anyway.
                        for (PlainField plainField : tempAllPlainFieldList) {
                            if (allfieldList.contains(plainField.getFieldKey())) {
                                allPlainFieldList.add(plainField);
                            }
                        }

                        // 基于目标字段，根据算法生成新的列信息
                        for (String targetfield : targetFieldList) {
                            PlainField targetPlainField = fieldKeyPlainFieldMap.get(targetfield);
                            for (String algorithm : algorithmList) {
                                PlainField plainField = new PlainField();
                                AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                                plainField.setFieldKey(String.format("%s_%s", targetfield, algorithm));
                                plainField.setDisplayName(String.format("%s_%s", targetPlainField.getDisplayName(), algorithmEnum.getName()));
                                plainField.setFieldRole(FieldRoleEnum.METRIC.getId());
                                plainField.setFieldType(targetPlainField.getFieldType());
                                allPlainFieldList.add(plainField);
                            }
                        }
                    }
                }
            }
        }
        // 字段列表只读不可编辑
        this.getView().setEnable(Boolean.FALSE, KEY_CSV_FIELD_ENTRYENTITY);
        return allPlainFieldList;
    }

    /**
     * csv文件预览
     */
    private void previewData(DynamicObject predictRecordDo, DynamicObject datasetDo, List<PlainField> allPlainFieldList) {
        // Does nothing, not even toggling the preview controls, when no dataset or no fields are
        // known.
        if (datasetDo != null && CollectionUtils.isNotEmpty(allPlainFieldList)) {
            // A record without an attachment (a failed prediction) counts as attachment 0, which
            // has no URL. The primary key is cast to Long.
            DynamicObject attachmentDo = predictRecordDo.getDynamicObject("attachmentid");
            long attachmentId = attachmentDo == null ? 0L : (Long) attachmentDo.getPkValue();
            String splitChar = datasetDo.getString("splitchar");
            String splitRegex = StrUtils.splitCharRegex(splitChar);
            boolean firstLineColName = true;
            // The IDS parameter of the root organisation supplies the proxy IP used to build the
            // attachment URL; an empty URL switches to the empty-state panel instead.
            IdsParameter idsParameter = this.idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
            String attachmentFileUrl = AttachmentTools.getAttachmentFileUrl(attachmentId, idsParameter.getCosmicProxyIp());
            if (StringUtils.isNotEmpty(attachmentFileUrl)) {
                // 显示csv预览
                this.getView().setVisible(Boolean.TRUE, FLEX_PREVIEW_CSV_DATA);
                // 隐藏为空提示
                this.getView().setVisible(Boolean.FALSE, FLEX_PREVIEW_EMPTY);
                // 读取内容，最多预览100行数据
                String content = AwsS3Utils.readS3File(attachmentFileUrl);
                // A limit of 102 splits at most 101 line breaks, so a large file is not cut into
                // all of its lines. Index 0 is the header and indexes 1 to 100 give the 100
                // preview rows before the break, so the unsplit remainder in the last element is
                // never read. Blank trailing lines are kept and become rows.
                String[] lineArr = content.split("\\r?\\n", 100 + 2);
                JSONArray dataJa = new JSONArray();
                // Header column index of each field in the reordered field list.
                List<Integer> colIndexList = new ArrayList<>();
                if (lineArr != null && lineArr.length > 0) {
                    for (int i = 0; i < lineArr.length; i++) {
                        // The first line is always taken as the header, since firstLineColName is
                        // never changed.
                        if (i == 0 && firstLineColName) {
                            // 第一行字段名称顺序
                            String firstLine = lineArr[0];
                            String[] colNameArr = firstLine.split(splitRegex);
                            // 按首行列名顺序对allPlainFieldList重新排序
                            List<PlainField> newPlainFieldList = new ArrayList<>();
                            Map<String, PlainField> plainFieldMap = allPlainFieldList.stream()
                                    .collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                            // Reorders the fields to header order and records each one's column
                            // index. Header columns with no matching field are skipped, and fields
                            // absent from the header are dropped. For header date,x,sales with
                            // fields sales and date, the list becomes date, sales and the indexes
                            // become 0, 2.
                            for (String colName : colNameArr) {
                                PlainField plainField = plainFieldMap.get(colName);
                                if (plainField != null) {
                                    newPlainFieldList.add(plainField);
                                    colIndexList.add(Arrays.asList(colNameArr).indexOf(colName));
                                }
                            }
                            // The reordered list replaces the input, so the data rows, the fields
                            // parameter and the cached copy all use header order; index j of this
                            // list pairs with index j of colIndexList.
                            allPlainFieldList = newPlainFieldList;

                            // 将排序后的字段列表缓存下来，字段列表页签使用
                            getCache().put(CACHE_KEY_SORTED_PLAIN_FIELD_LIST, JSONObject.toJSONString(allPlainFieldList));
                        } else {
                            JSONObject rowJo = new JSONObject();
                            for (int j = 0; j < allPlainFieldList.size(); j++) {
                                String fieldKey = allPlainFieldList.get(j).getFieldKey();
                                // Each field takes the value of its header column. A row with fewer
                                // values than that column gets null. For example, "a,b" against a
                                // field in the third column stores null.
                                String[] split = lineArr[i].split(splitRegex);
                                String fieldValue = null;
                                if (colIndexList.get(j) > split.length - 1) {
                                    fieldValue = null;
                                } else {
                                    fieldValue = split[colIndexList.get(j)];
                                }
                                rowJo.put(fieldKey, fieldValue);
                            }
                            dataJa.add(rowJo);
                            // Stops after 100 data rows; with the split limit this is reached at
                            // line index 100.
                            if (dataJa.size() == 100) {
                                break;
                            }
                        }
                    }
                }

                // The field list and rows go to the preview form as JSON strings; when the content
                // has only a header, data is an empty array.
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("fields", JSONObject.toJSONString(allPlainFieldList));
                customParams.put("data", JSONObject.toJSONString(dataJa));

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_PREVIEW_DATA.getId());
                formShowParameter.setCustomParams(customParams);
                // 使用容器的方式加载
                formShowParameter.getOpenStyle().setTargetKey(FLEX_PREVIEW_CSV_DATA);
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                this.getView().showForm(formShowParameter);
            } else {
                // 隐藏csv预览
                this.getView().setVisible(Boolean.FALSE, FLEX_PREVIEW_CSV_DATA);
                // 显示为空提示
                this.getView().setVisible(Boolean.TRUE, FLEX_PREVIEW_EMPTY);
            }

        }
    }

    /**
     * On the field-list tab, rebuilds the entry from the cached sorted fields. Existing rows are
     * deleted first so that repeated selections do not pile up duplicates. Then one row per field
     * is created and filled by index with key, display name, type and role in header order. With
     * no cached list the entry is left untouched.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_FIELD_LIST)) {
            List<PlainField> sortedPlainFieldList = this.getSortedPlainFieldList();
            if (CollectionUtils.isNotEmpty(sortedPlainFieldList)) {
                int colSize = sortedPlainFieldList.size();
                this.getModel().deleteEntryData(KEY_CSV_FIELD_ENTRYENTITY);
                IDataModel dataModel = this.getModel();
                dataModel.batchCreateNewEntryRow(KEY_CSV_FIELD_ENTRYENTITY, colSize);
                for (int i = 0; i < sortedPlainFieldList.size(); i++) {
                    PlainField plainField = sortedPlainFieldList.get(i);
                    dataModel.setValue("csvfieldkey", plainField.getFieldKey(), i);
                    dataModel.setValue("csvdisplayname", plainField.getDisplayName(), i);
                    dataModel.setValue("csvfieldtype", plainField.getFieldType(), i);
                    dataModel.setValue("csvfieldrole", plainField.getFieldRole(), i);
                }
            }
        }
    }
}
