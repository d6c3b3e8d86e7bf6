package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.AttachmentSourceEnum;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.gpe.DataSetTypeEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.EntityUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 抽取评估数据集的任务
 *
 */
public class SyncEvaluationDatasetTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(SyncEvaluationDatasetTask.class);

    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

    private IIdsParameterService idsParameterService(){
        return Services.get(IIdsParameterService.class);
    }

    /**
     * 任务定时同步数据
     * @param params 参数字典
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        int progress = 0;
        String desc = "";
        String opName = "抽取评估数据集";
        long schemeId = (long)params.get("scheme");
        long predictDatasetId = (long)params.get("id");

        //方案
        DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(schemeId, IdsFormIdEnum.IDS_GPE_SCHEME.getId());
        //数据集
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(predictDatasetId, IdsFormIdEnum.IDS_GPE_DATASET.getId());

        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject evaluationDatasetDo = (DynamicObject) cloneUtils.clone(datasetDo);

        //编码
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(evaluationDatasetDo.getDataEntityType().getName(), evaluationDatasetDo, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, evaluationDatasetDo);
        String name = evaluationDatasetDo.getString("name");
        long evaluationDatasetId = ID.genLongId();
        evaluationDatasetDo.set("id", evaluationDatasetId);
        evaluationDatasetDo.set("number", number);
        evaluationDatasetDo.set("masterid", evaluationDatasetId);
        evaluationDatasetDo.set("name", new LocaleString(String.format("%s-评估", name)));
        evaluationDatasetDo.set("type", String.format(",%s,",DataSetTypeEnum.EVALUATION.getId()));
        evaluationDatasetDo.set("creator", rc.getCurrUserId());
        evaluationDatasetDo.set("modifier", rc.getCurrUserId());
        evaluationDatasetDo.set("createtime", KDDateUtils.now());
        evaluationDatasetDo.set("modifytime", KDDateUtils.now());

        evaluationDatasetDo.set("requestid", null);
        evaluationDatasetDo.set("summary", null);
        evaluationDatasetDo.set("summary_tag", null);
        evaluationDatasetDo.set("fieldvalueinfo", null);

        SaveServiceHelper.save(new DynamicObject[]{evaluationDatasetDo});

        desc = String.format("%s - 准备执行...", opName);
        feedbackProgress(progress, desc, null);

        HashMap<String,Object> result = new HashMap<>();
        boolean syncDataResult = syncdata(evaluationDatasetDo, opName, schemeDo);
        int errcode = syncDataResult ? BaseResult.SUCCESS : BaseResult.FAIL;

        result.put("errcode",errcode);
        result.put("syncData",syncDataResult);
        result.put("id",evaluationDatasetId);
        feedbackCustomdata(result);
    }

    /**
     * 获取实体源字段的值，写入到csv并上传到文件服务
     */
    private boolean syncdata(DynamicObject datasetDo, String opName, DynamicObject schemeDo){
        int progress = 25;
        String desc = String.format("%s - 执行中...", opName);
        feedbackProgress(progress, desc, null);

        boolean uploadSuccess = false;
        InputStream in = null;
        JSONObject fieldValueInfoJo = null;
        long attachmentId = 0;
        try {
            String fileName = String.format("%s.csv", ID.genLongId());
            DynamicObject dataSourceDo = datasetDo.getDynamicObject("datasource");
            Object dataSourceId = dataSourceDo.getPkValue();
            DynamicObject dataSourceDetailDo = BusinessDataServiceHelper.loadSingle(dataSourceId, IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());
            String type = dataSourceDetailDo.getString("type");

            //字段最大值等信息
            fieldValueInfoJo = new JSONObject();

            if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())){
                //业务单据实体数据源

                long orgId = OrgUnitServiceHelper.getOrgService().getRootOrgId();
                IdsParameter idsParameter = idsParameterService().getIdsParameter(orgId);

                String splitChar = datasetDo.getString("splitchar");//csv文件分隔符
                String metadataStr = datasetDo.getString("metadata_tag");//元数据信息
                //需要从业务单据实体获取数据的元数据(带选中状态)
                if (StringUtils.isNotEmpty(metadataStr)) {
                    DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    StringBuilder contentSb = new StringBuilder();

                    char split = splitChar.charAt(0);
                    if (StringUtils.equalsIgnoreCase(splitChar, "\\u0001")){
                        split = (char) 1;
                    }

                    for (FieldInfo fieldInfo : fieldInfoList) {
                        List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                        if (StringUtils.isNotEmpty(contentSb) && !StringUtils.endsWith(contentSb, System.lineSeparator())) {
                            contentSb.append(System.lineSeparator());
                        }
                        //字段键值首行
                        for (PlainField plainField : plainFieldList) {
                            String fieldValue = plainField.getFieldKey();
                            if (StringUtils.isEmpty(contentSb) || StringUtils.endsWith(contentSb, System.lineSeparator())){
                                contentSb.append(fieldValue);
                            }else {
                                contentSb.append(split).append(fieldValue);
                            }
                        }
                        contentSb.append(System.lineSeparator());

                        List<String> fieldIdList = plainFieldList.stream().map(e -> e.getFieldId()).collect(Collectors.toList());
                        String selectFields = StringUtils.join(fieldIdList, ",");//获取单据的字段值
                        //从方案中获取日期范围

                        Date predictStartDate = schemeDo.getDate("predictstartdate");
                        int predictLength = schemeDo.getInt("predictlength");
                        String timeGranularity = schemeDo.getString("timegranularity");
                        List<String> predictPeroidList = DateUtils.calPredictPeriod(predictStartDate, predictLength, timeGranularity);
                        Date startDate = null;
                        Date endDate = null;
                        if (CollectionUtils.isNotEmpty(predictPeroidList)) {
                            String predictStartDateStr = predictPeroidList.get(0);
                            String predictEndDateStr = predictPeroidList.get(predictPeroidList.size() - 1);
                            endDate = KDDateUtils.addDays(KDDateUtils.parseDate(predictEndDateStr), 1);//截止日期
                            startDate = KDDateUtils.parseDateTime(String.format("%s %s", predictStartDateStr, "00:00:00"));//起始日期
                        }
                        String configTag = schemeDo.getString("config_tag");
                        SchemeConfig schemeConfig = JSONObject.parseObject(configTag, SchemeConfig.class);
                        String entityNumber = fieldInfo.getEntityNumber();

                        String filterJson = datasetDo.getString("filter_tag");//过滤条件
                        PlainField timePlainField = plainFieldList.stream().filter(e -> e.getFieldKey().equalsIgnoreCase(schemeConfig.getFtimefield())).findFirst().get();
                        String timeFieldId = timePlainField.getFieldId();
                        filterJson = excludeTimeFieldFilter(filterJson, timeFieldId);//去除过滤条件的直接关于时间字段的过滤条件
                        QFilter timefieldQFilter = new QFilter(timeFieldId, ">=", startDate).and(timeFieldId, "<=", endDate);
                        if (StringUtils.isNotEmpty(filterJson)){
                            QFilter qFilter = EntityUtils.transFilterJson2QFilter(entityNumber, filterJson);
                            if (qFilter != null) {
                                timefieldQFilter.and(qFilter);
                            }
                        }

                        QFilter[] qFilters = timefieldQFilter.toArray();

                        DynamicObjectCollection lineDoc = QueryServiceHelper.query(entityNumber, selectFields, qFilters, "id desc", idsParameter.getMaxRowCount());
                        if (lineDoc != null && lineDoc.size() > 0) {
                            for (int i = 0; i < lineDoc.size(); i++) {
                                DynamicObject lineDo = lineDoc.get(i);
                                StringBuilder lineSb = new StringBuilder();
                                for (PlainField plainField : plainFieldList) {
                                    String fieldKey = plainField.getFieldKey();
                                    String fieldId = plainField.getFieldId();
                                    Object fieldValue = lineDo.get(fieldId);
                                    String fieldValueStr = fieldValue != null ? fieldValue.toString() : "";
                                    if (fieldValue != null
                                            && (StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATE.getId())
                                            || StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATETIME.getId()))){
                                        Date dateValue = (Date)fieldValue;
                                        String dateValueStr = KDDateFormatUtils.getDateFormat().format(dateValue);
                                        fieldValueStr = dateValueStr;
                                        String fieldMaxId = String.format("%s_%s", fieldKey, "max");
                                        String maxDateStr = dateValueStr;
                                        //取最大值
                                        String oldMaxDateStr = fieldValueInfoJo.getString(fieldMaxId);
                                        if (StringUtils.isNotEmpty(oldMaxDateStr)){
                                            Date oldMaxDate = KDDateUtils.parseDate(oldMaxDateStr);
                                            if (dateValue.before(oldMaxDate)){
                                                maxDateStr = oldMaxDateStr;
                                            }
                                        }
                                        fieldValueInfoJo.put(fieldMaxId, maxDateStr);
                                    }
                                    if (StringUtils.isEmpty(lineSb)){
                                        lineSb.append(fieldValueStr);
                                    }else {
                                        lineSb.append(split).append(fieldValueStr);
                                    }
                                }
                                contentSb.append(lineSb);
                                if (i != lineDoc.size() - 1) {
                                    contentSb.append(System.lineSeparator());
                                }
                            }
                        }
                        log.info(contentSb.toString());
                    }
                    in = IOUtils.toInputStream(contentSb.toString(), Charset.forName("utf-8"));//设置csv编码类型
                }

            }

            if (in!=null){
                attachmentId = ID.genLongId();
                DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId());
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
                String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
                attachmentDo.set("id",attachmentId);
                attachmentDo.set("number",number);
                attachmentDo.set("name",fileName);
                attachmentDo.set("status", BillStatusEnum.AUDITED.getId());
                attachmentDo.set("enable", YesNoEnum.YES.getKeyStr());
                attachmentDo.set("masterid",attachmentId);
                attachmentDo.set("source",AttachmentSourceEnum.IDS_GPE_DATASET.getId());
                attachmentDo.set("sourceid", datasetDo.getPkValue());
                int fileSize = 0;
                try {
                    fileSize = in.available();
                    attachmentDo.set("filesize", fileSize);
                    SaveServiceHelper.save(new DynamicObject[]{attachmentDo});

                    uploadSuccess = upload(attachmentDo, in, fileName);
                    if (uploadSuccess){
                        datasetDo.set("fieldvalueinfo", fieldValueInfoJo.toJSONString());
                        datasetDo.set("enable", EnableEnum.AVAIL.getKey());
                        datasetDo.set("issyncdata", YesNoEnum.YES.getKey());
                        datasetDo.set("attachmentid", attachmentDo);
                        SaveServiceHelper.save(new DynamicObject[]{datasetDo});

                        progress = 50;
                        desc = String.format("%s - 执行成功", opName);
                        feedbackProgress(progress, desc, null);
                    }
                } catch (Exception e) {
                    log.error("error:" + e.getMessage(), e);
                }

            }
        }catch (Exception e){
            log.error("syncdata error:" + e.getMessage(), e);
        }finally {
            CommonUtil.safeClose(in);
        }
        return uploadSuccess;
    }

    /**
     * 去除过滤条件中针对时间字段的过滤条件
     */
    private String excludeTimeFieldFilter(String filterJson, String timeFieldId){
        if (StringUtils.isNotEmpty(filterJson)){
            JSONObject filterJo = JSONObject.parseObject(filterJson);
            if (filterJo != null){
                JSONArray filterRowJa = filterJo.getJSONArray("filterRow");
                JSONArray newFilterRowJa = new JSONArray();
                if (filterRowJa != null){
                    for (Object o : filterRowJa) {
                        JSONObject jo = (JSONObject) o;
                        String fieldName = jo.getString("fieldName");
                        if (StringUtils.equalsIgnoreCase(timeFieldId,fieldName)){
                            continue;
                        }
                        newFilterRowJa.add(jo);
                    }
                }
                filterJo.put("filterRow", newFilterRowJa);
                filterJson = filterJo.toJSONString();
            }
        }
        return filterJson;
    }

    /**
     * 上传到附件文件服务并关联到附件面板
     * @param attachmentDo 附件容器
     * @param inputStream 要上传的文件流
     * @param fileName 要上传的文件名
     */
    private boolean upload(DynamicObject attachmentDo, InputStream inputStream, String fileName) {
        RequestContext rc = RequestContext.get();
        boolean uploadSuccess = false;
        try {
            if (!StringUtils.endsWithIgnoreCase(fileName, ".csv")) {
                fileName = String.format("%s.csv", fileName);
            }

            String today = DateFormatUtils.format(KDDateUtils.now(),"yyyyMMdd");
            String uploadPath = String.format("%s/%s/%s/%s/%s/%s",
                    rc.getTenantId(),
                    rc.getAccountId(),
                    today,
                    IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId(),
                    attachmentDo.getPkValue(),
                    fileName

            );
            FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            int size = inputStream.available();
            String path = fs.upload(fi);
            Map uploadFileMap = new HashMap();
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
            uploadFileMap.put("billPkId", attachmentDo.get("id"));
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());
            uploadFileMap.put("name", fileName);
            uploadFileMap.put("url", uploadPath);
            uploadFileMap.put("size", size);
            uploadFileMap.put("status", "success");

            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(uploadFileMap);
            // 关联附件到附件面板
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(),
                    attachmentDo.getPkValue(),
                    KEY_ATTACHMENTPANELAP,
                    attachments);

            uploadSuccess = true;
            log.info("上传成功：" + path);
        } catch (Exception e) {
            uploadSuccess = false;
            log.error("error:" + e.getMessage(), e);
        }
        return uploadSuccess;
    }

}
