package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.enumtype.AttachmentSourceEnum;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.ai.ids.core.query.gpe.AttachmentFileInfo;
import kd.ai.ids.core.query.gpe.DatasetField;
import kd.ai.ids.core.query.gpe.DatasetMetadata;
import kd.ai.ids.core.query.gpe.DatasetMetadataQuery;
import kd.ai.ids.core.query.gpe.GpeRequestContext;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IGpeServerService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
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

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class DataStatisticsTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(DataStatisticsTask.class);

    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

	public IGpeServerService gpeServerService() {
        return Services.get(IGpeServerService.class);
    }

    private IIdsParameterService idsParameterService() {
        return Services.get(IIdsParameterService.class);
    }

    /**
     * 后台任务执行入口
     *
     * @param rc       服务阐述信息
     * @param taskArgs 任务运行的额外参数
     * @throws KDException KD系统异常
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> taskArgs) throws KDException {
        log.info("start execute");
        int progress = 0;
        boolean onlyExecuteDataStatistic = (boolean) taskArgs.get("onlyExecuteDataStatistic");
        String opName = onlyExecuteDataStatistic ? "数据统计" : "同步数据";
        long datasetId = (Long) taskArgs.get("id");
        String filterJson = (String) taskArgs.get("qFilter");
        int totalCount = (int) taskArgs.get("totalCount");

        String gpeRequestContextStr = (String) taskArgs.get("gpeRequestContext");
        GpeRequestContext gpeRequestContext = JSONObject.parseObject(gpeRequestContextStr, GpeRequestContext.class);

        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(datasetId, IdsFormIdEnum.IDS_GPE_DATASET.getId());
        ILocaleString datasetNameLs = datasetDo.getLocaleString("name");
        String datasetName = datasetNameLs.getLocaleValue();
        String desc = String.format("%s - 准备执行...(%s)", opName, datasetName);
        feedbackProgress(progress, desc, null);
        HashMap<String, Object> result = new HashMap<>();
        JSONObject syncDataResultJo = new JSONObject();
        syncDataResultJo.put("status", true);
        DynamicObject syncedAttachmentDo = datasetDo.getDynamicObject("attachmentid");
        syncDataResultJo.put("attachmentid", syncedAttachmentDo == null ? null : syncedAttachmentDo.getPkValue());
        if (!onlyExecuteDataStatistic) {
            syncDataResultJo = syncdata(datasetDo, opName, datasetName, filterJson, totalCount);
        }
        if (syncDataResultJo.getBooleanValue("status")) {
            result = dataStatistics(progress, desc, datasetId, datasetDo, opName, datasetName, gpeRequestContext);
        }
        result.put("syncDataResult",syncDataResultJo);
        result.put("id",datasetId);
        feedbackCustomdata(result);
    }

    private HashMap<String, Object> dataStatistics(int progress, String desc, long datasetId, DynamicObject datasetDo,
            String opName, String datasetName, GpeRequestContext gpeRequestContext) {
        log.info("start dataStatistics");
        boolean dataStatisticsResult = false;
        String failMsg = "";
        String summary = "";
        long attachmentId = (long) datasetDo.getDynamicObject("attachmentid").getPkValue();
        IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
        String dataSetFileUrl = AttachmentTools.getAttachmentFileUrl(attachmentId,idsParameter.getCosmicProxyIp());
        String requestId = "";
        if (StringUtils.isNotEmpty(dataSetFileUrl)) {
            requestId = executeDataStatistics(datasetDo, dataSetFileUrl, gpeRequestContext);
			if (StringUtils.isNotEmpty(requestId)) {
				boolean needRetry = false;
				do {
					datasetDo = BusinessDataServiceHelper.loadSingle(datasetId,IdsFormIdEnum.IDS_GPE_DATASET.getId());
					summary = datasetDo.getString("summary_tag");
					String executeStatus = datasetDo.getString("executestatus");
					failMsg = datasetDo.getString("failmsg_tag");

					if (isStop() && StringUtils.isBlank(summary)) {
						failMsg = "执行失败 - 任务被终止";
						break;
					}
					int status = Integer.parseInt(executeStatus);
					if (status == ExecuteStatusEnum.INIT.getKey()) {
						needRetry = true;
						progress = 50;
						desc = "等待执行...";
					} else if (status == ExecuteStatusEnum.EXECUTING.getKey()) {
						needRetry = true;
						progress = 75;
						desc = "执行中...";
					} else if (status == ExecuteStatusEnum.SUCCESS.getKey()) {
						if (StringUtils.isNotEmpty(summary)) {
							needRetry = false;
							progress = 100;
							desc = "执行成功";
							dataStatisticsResult = true;
							datasetDo.set("summary", "概览统计");
							datasetDo.set("status", BillStatusEnum.AUDITED.getId());
							SaveServiceHelper.save(new DynamicObject[] { datasetDo });
						} else {
							needRetry = false;
							progress = 100;
							desc = "执行失败 - 数据统计结果为空";
							failMsg = desc;
						}
					} else if (status == ExecuteStatusEnum.FAIL.getKey()) {
						needRetry = false;
						progress = 100;
						desc = String.format("执行失败 - %s", StringUtils.isNotEmpty(failMsg) ? failMsg : "未知原因");
						failMsg = desc;
					}
					feedbackProgress(progress, String.format("%s - %s(%s)", opName, desc, datasetName), null);
					if (needRetry) {
						log.info("sleep 3s");
						ThreadUtils.sleep(3000);
					}
				} while (needRetry);
			}
		}
		HashMap<String, Object> result = new HashMap<>();
		result.put("dataStatistics",dataStatisticsResult);
		result.put("dataStatisticsFailMsg",failMsg);
		log.info("end dataStatistics");
		return result;
    }

    private String executeDataStatistics(DynamicObject datasetDo, String dataSetFileUrl, GpeRequestContext gpeRequestContext) {
        String requestId = UUID.randomUUID().toString();
        DatasetMetadataQuery metadataQuery = assemblyDatasetMetadataQuery(datasetDo);
        JSONObject datasetJo = new JSONObject();
        datasetJo.put("dataset", metadataQuery);
        JSONObject paramJo = new JSONObject();
        paramJo.put("dataset", dataSetFileUrl);
        paramJo.put("metadata", datasetJo);
        paramJo.put("requestId", requestId);

        CustomApiResult customApiResult = gpeServerService().getCustomApiResult(gpeRequestContext, "/gpes/algorithm/dataset/statistic/summary", paramJo);
        if (customApiResult.isStatus()) {
            datasetDo.set("requestid", requestId);
            datasetDo.set("executestatus", ExecuteStatusEnum.INIT.getKeyStr());
            SaveServiceHelper.save(new DynamicObject[]{datasetDo});
        } else {
            datasetDo.set("executestatus", ExecuteStatusEnum.FAIL.getKeyStr());
            datasetDo.set("failmsg_tag", customApiResult.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{datasetDo});
        }
        return requestId;
    }

    /**
     * 组装提交给AI服务进行数据统计时候需要的数据集元数据
     *
     * @param datasetDo 数据集对象
     * @return kd.ai.ids.core.query.gpe.DatasetMetadataQuery
     */
    private DatasetMetadataQuery assemblyDatasetMetadataQuery(DynamicObject datasetDo) {
        DatasetMetadataQuery metadataQuery = new DatasetMetadataQuery();
        metadataQuery.setSplitchar(datasetDo.getString("splitchar"));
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
                    } catch (IllegalAccessException e) {
                        CommonUtil.getStackTrace(e);
                    } catch (InvocationTargetException e) {
                        CommonUtil.getStackTrace(e);
                    }
                    datasetFieldList.add(datasetField);
                }
            }
        }
        datasetMetadata.setFieldList(datasetFieldList);
        metadataQuery.setMetadata(datasetMetadata);
        return metadataQuery;
    }

    private JSONObject syncdata(DynamicObject datasetDo, String opName, String datasetName, String filterJson, int totalCount) {
        log.info("start syncdata");
        JSONObject syncdataResultJo = new JSONObject();
        int progress = 25;
        String desc = String.format("%s - 执行中...", opName);
        feedbackProgress(progress, desc, null);
        InputStream in = null;
        JSONObject fieldValueInfoJo = null;
        boolean uploadResult = false;
        long attachmentId = 0L;
        try {
            String fileName = String.format("%s.csv", ID.genLongId());
            DynamicObject dataSourceDo = datasetDo.getDynamicObject("datasource");
            Object dataSourceId = dataSourceDo.getPkValue();
            DynamicObject dataSourceDetailDo = BusinessDataServiceHelper.loadSingle(dataSourceId, IdsFormIdEnum.IDS_GPE_DATASOURCE.getId());
            String type = dataSourceDetailDo.getString("type");
            DynamicObject dataSourceAttachmentDo = dataSourceDetailDo.getDynamicObject("attachmentid");

            fieldValueInfoJo = new JSONObject();
            if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())) {
                if (dataSourceAttachmentDo != null) {
                    IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
                    AttachmentFileInfo attachmentFileInfo = AttachmentTools.getAttachmentInfo((Long) dataSourceAttachmentDo.getPkValue(), idsParameter.getCosmicProxyIp());
                    fileName = attachmentFileInfo.getFileName();
                    in = attachmentFileInfo.getInputStream();
                }
            } else if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
                String splitChar = datasetDo.getString("splitchar");
                String metadataStr = datasetDo.getString("metadata_tag");
                if (StringUtils.isNotEmpty(metadataStr)) {
                    DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                    List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                    StringBuilder contentSb = new StringBuilder();
                    char split = splitChar.charAt(0);
                    if(StringUtils.equalsIgnoreCase(splitChar, "\\u0001")){
                        split = (char) 1;
                    }
                    for (FieldInfo fieldInfo : fieldInfoList) {
                        List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                        if (StringUtils.isNotEmpty(contentSb) && !StringUtils.endsWith(contentSb, System.lineSeparator())) {
                            contentSb.append(System.lineSeparator());
                        }
                        for (PlainField plainField : plainFieldList) {
                            String fieldValue = plainField.getFieldKey();
                            if (StringUtils.isEmpty(contentSb) || StringUtils.endsWith(contentSb, System.lineSeparator())) {
                                contentSb.append(fieldValue);
                            } else {
                                contentSb.append(split).append(fieldValue);
                            }
                        }
                        contentSb.append(System.lineSeparator());

                        List<String> fieldIdList = plainFieldList.stream().map(PlainField::getFieldId).collect(Collectors.toList());
                        if (!fieldIdList.contains("id")) {
                            fieldIdList.add(0, "id");
                        }
                        String selectFields = StringUtils.join(fieldIdList, ",");
                        String entityNumber = fieldInfo.getEntityNumber();
                        QFilter syncQFilter = null;
                        if (StringUtils.isNotEmpty(filterJson)) {
                             syncQFilter = EntityUtils.transFilterJson2QFilter(entityNumber, filterJson);
                        }
                        long orgId = OrgUnitServiceHelper.getOrgService().getRootOrgId();
                        IdsParameter idsParameter = Services.get(IIdsParameterService.class).getIdsParameter(orgId);
                        if (totalCount > idsParameter.getMaxRowCount()) {
                            totalCount = idsParameter.getMaxRowCount();
                        }
                        int page_size = 100000;
                        Object minPkValue = null;
                        int tempPages = totalCount / page_size;
                        int pages = totalCount % page_size == 0 ? tempPages : tempPages + 1;
                        log.info("[total]syncdata from {} with pages:{}, totalCount:{}", entityNumber, pages, totalCount);
                        for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
                            log.info("[page]syncdata from {} with pages:{}/{}, totalCount:{}, minPkValue:{}", entityNumber, pageIndex + 1, pages, totalCount, minPkValue);
                            QFilter qFilter = null;
                            if (minPkValue != null) {
                                qFilter = new QFilter("id", "<", minPkValue);
                            }
                            if (syncQFilter != null) {
                                qFilter = qFilter != null ? qFilter.and(syncQFilter) : syncQFilter;
                            }
                            QFilter[] qFilters = qFilter != null ? qFilter.toArray() : null;
                            DynamicObjectCollection lineDoc = QueryServiceHelper.query(entityNumber, selectFields, qFilters,
                                    String.format("%s desc", "id"), page_size);

                            if (lineDoc != null && lineDoc.size() > 0) {
                                for (int i = 0; i < lineDoc.size(); i++) {
                                    DynamicObject lineDo = lineDoc.get(i);
                                    if (i == lineDoc.size() - 1) {
                                        minPkValue = lineDo.get("id");
                                    }
                                    StringBuilder lineSb = new StringBuilder();
                                    for (PlainField plainField : plainFieldList) {
                                        String fieldKey = plainField.getFieldKey();
                                        String fieldId = plainField.getFieldId();
                                        Object fieldValue = lineDo.get(fieldId);
                                        String fieldValueStr = fieldValue != null ? fieldValue.toString() : "";
                                        if (fieldValue != null
                                                && StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATE.getId())
                                                || StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATETIME.getId())) {
                                            Date dateValue = null;
                                            try {
                                                dateValue = (Date) fieldValue;
                                                if (dateValue != null) {
                                                    String dateValueStr = KDDateFormatUtils.getDateFormat().format(dateValue);
                                                    fieldValueStr = dateValueStr;
                                                    String fieldMaxId = String.format("%s_%s", fieldKey, "max");
                                                    String maxDateStr = dateValueStr;
                                                    String oldMaxDateStr = fieldValueInfoJo.getString(fieldMaxId);
                                                    if (StringUtils.isNotEmpty(oldMaxDateStr)) {
                                                        Date oldMaxDate = KDDateUtils.parseDate(oldMaxDateStr);
														if (dateValue.before(oldMaxDate)) {
															maxDateStr = oldMaxDateStr;
														}
                                                    }
                                                    fieldValueInfoJo.put(fieldMaxId, maxDateStr);
                                                }
                                            } catch (ClassCastException e) {
                                                log.error("maxDateStr error:" + e.getMessage(), e);
                                                syncdataResultJo.put("status", false);
                                                syncdataResultJo.put("failMsg", String.format("%s字段无法转换为日期类型", fieldKey));
                                                return syncdataResultJo;
                                            }
                                        }
                                        if (StringUtils.isEmpty(lineSb)) {
                                            lineSb.append(fieldValueStr);
                                        } else {
                                            lineSb.append(split).append(fieldValueStr);
                                        }
                                    }
                                    contentSb.append(lineSb);
                                    if (pageIndex == pages - 1 && i == lineDoc.size() - 1) {
                                        //最后一行，不换行
                                    } else {
                                        contentSb.append(System.lineSeparator());
                                    }
                                }
                            }
                        }
                    }
                    in = IOUtils.toInputStream(contentSb.toString(), Charset.forName("utf-8"));
                }
            }
            if (in != null) {
                attachmentId = ID.genLongId();
                DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId());
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
                        attachmentDo.getDataEntityType().getName(), attachmentDo, null);
                String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
                attachmentDo.set("id", attachmentId);
                attachmentDo.set("number", number);
                attachmentDo.set("name", fileName);
                attachmentDo.set("status", BillStatusEnum.AUDITED.getId());
                attachmentDo.set("enable", YesNoEnum.YES.getKeyStr());
                attachmentDo.set("masterid", attachmentId);
                attachmentDo.set("source", AttachmentSourceEnum.IDS_GPE_DATASET.getId());
                attachmentDo.set("sourceid", datasetDo.getPkValue());
                int fileSize = 0;
                try {
                    fileSize = in.available();
                    attachmentDo.set("filesize", fileSize);
                    SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
                    uploadResult = upload(attachmentDo, in, fileName);
                } catch (Exception e) {
                    log.error("error:" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error("syncdata error:" + e.getMessage(), e);
        } finally {
            CommonUtil.safeClose(in);
        }

        if (uploadResult) {
            DynamicObject attachmentDo = BusinessDataServiceHelper.loadSingle(attachmentId, IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId());
            datasetDo.set("fieldvalueinfo", fieldValueInfoJo.toJSONString());
            datasetDo.set("enable", EnableEnum.AVAIL.getKey());
            datasetDo.set("issyncdata", YesNoEnum.YES.getKey());
            datasetDo.set("attachmentid", attachmentDo);
            SaveServiceHelper.save(new DynamicObject[]{datasetDo});
            progress = 50;
            desc = String.format("%s - 执行成功(%s)", opName, datasetName);
            feedbackProgress(progress, desc, null);
            syncdataResultJo.put("attachmentid", attachmentId);
            syncdataResultJo.put("status", true);
        } else {
            syncdataResultJo.put("status", false);
            syncdataResultJo.put("failMsg", "数据集文件上传失败");
        }
        log.info("end syncdata");
        return syncdataResultJo;
    }

    private boolean upload(DynamicObject attachmentDo, InputStream inputStream, String fileName) {
        RequestContext rc = RequestContext.get();
        boolean uploadResult = false;
        try {
            if (!StringUtils.endsWithIgnoreCase(fileName, ".csv")) {
                fileName = String.format("%s.csv", fileName);
            }
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            String uploadPath = String.format("%s/%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today,
                    IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId(), attachmentDo.getPkValue(), fileName);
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
            // 元数据，名称，ID，附件控件标识，附件表单数据
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), KEY_ATTACHMENTPANELAP, attachments);
            uploadResult = true;
            log.info("上传成功：" + path);
        } catch (Exception e) {
            uploadResult = false;
            log.error("error:" + e.getMessage(), e);
        }
        return uploadResult;
    }
}
