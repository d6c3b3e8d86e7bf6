package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.enumtype.AttachmentSourceEnum;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.enumtype.gpe.ErrorCodeEnum;
import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.utils.AwsS3Utils;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.PermUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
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
 * 数据源单据插件
 */
public class DataSourceFormPlugin extends BaseFormPlugin implements UploadListener, TabSelectListener {

    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";
    private static final String KEY_OP_PREVIEW_DATA = "previewdata";
    private static final String KEY_OP_SAVE_DS = "saveds";
    private static final String KEY_OP_SELECT_FIELD = "selectfield";
    private static final String KEY_FLEX_EMPTY = "flexempty";
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";
    private static final String KEY_FLEX_TREE = "flextree";
    private static final String KEY_FLEX_TREEEMPTY ="flextreeempty";
    private static final String CACHE_KEY_TEMP_NAME = "tempName";
    private static final String CACHE_KEY_IS_INIT = "isInit";
    private static final String KEY_FIELD_ENTRYENTITY = "fieldentryentity";
    private static final String KEY_CSV_FIELD_ENTRYENTITY = "csvfieldentryentity";
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String KEY_FLEX_PREVIEWCSVDATA = "flexpreviewcsvdata";
    private static final String KEY_FLEX_PREVIEWBIZOBJDATA = "flexpreviewbizobjdata";
    private static final String KEY_FLEX_PREVIEW_CSVEMPTY = "flexpreviewcsvempty";
    private static final String KEY_FLEX_PREVIEW_BIZOBJ_EMPTY = "flexpreviewbizobjempty";
    private static final String KEY_TABAP_BIZOBJ = "tabapbizobj";
    private static final String KEY_TABAP_CSV = "tabapcsv";
    private static final String KEY_TAB_FIELD ="tabpageapfield";
    private static final String KEY_TAB_BIZOBJ_PREVIEWDATA ="tabbizobjpreviewdata";
    private static final String KEY_TAB_CSV_PREVIEWDATA ="tabcsvpreviewdata";
    private static final String CACHE_KEY_TEMPFILEURL ="tempFileUrl";
    public static final String KEY_BARITEM_SELECTFIELD = "baritemselectfield";
    private static final int MAX_TEXT_FILE_SIZE = 100 * 1024 * 1024;

    public boolean isInit(){
        String isInit = getCache().get(CACHE_KEY_IS_INIT);
        return Boolean.parseBoolean(isInit);
    }
    @Override
    public void initialize() {

        super.initialize();
    }

    public List<PlainField> getSelectedPlainFieldList(){
        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        List<PlainField> selectedPlainFieldList = new ArrayList<>();
        if (dataEntitys != null && dataEntitys.length > 0) {
            for (DynamicObject rowDo : dataEntitys) {
                String fieldKey = rowDo.getString("fieldkey");
                String fieldId = rowDo.getString("fieldid");
                String fieldName = rowDo.getString("fieldname");
                String fieldType = rowDo.getString("fieldtype");
                String fieldRole = rowDo.getString("fieldrole");
                String displayName = rowDo.getString("displayname");
                String entityKey = rowDo.getString("entitykey");
                PlainField plainField  = new PlainField();
                plainField.setFieldId(fieldId);
                plainField.setFieldKey(fieldKey);
                plainField.setFieldName(fieldName);
                plainField.setFieldType(fieldType);
                plainField.setFieldRole(fieldRole);
                plainField.setDisplayName(displayName);
                plainField.setEntityKey(entityKey);
                selectedPlainFieldList.add(plainField);
            }
        }
        return selectedPlainFieldList;
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        AttachmentPanel attachmentPanel = getView().getControl(KEY_ATTACHMENTPANELAP);
        attachmentPanel.addUploadListener(this);
        Tab tab = (Tab) getControl(KEY_TABAP_BIZOBJ);
        tab.addTabSelectListener(this);
        Tab tabCsv = (Tab) getControl(KEY_TABAP_CSV);
        tabCsv.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equalsIgnoreCase(tabKey,KEY_TAB_BIZOBJ_PREVIEWDATA)) {
            getView().hideLoading();
            getView().setVisible(false, KEY_BARITEM_SELECTFIELD);
            previewData();
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_FIELD)) {
            getView().setVisible(true, KEY_BARITEM_SELECTFIELD);
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_CSV_PREVIEWDATA)) {
            String tempFileUrl = getCache().get(CACHE_KEY_TEMPFILEURL);
            previewCsvData(tempFileUrl,false);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        if (StringUtils.equals(operationKey, KEY_OP_PREVIEW_DATA)) {
            previewData();
        } else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_SAVE_DS)) {
            // 已被数据集引用的数据源不允许修改，同时禁用保存按钮
            long pkValue = (long) getModel().getDataEntity().getPkValue();
            if (pkValue != 0) {
                ORM orm = ORM.create();
                QFilter qFilter = new QFilter("datasource", "=", pkValue);
                int count = orm.count(this.getClass().getName(), IdsFormIdEnum.IDS_GPE_DATASET.getId(), qFilter.toArray());
                if (count > 0) {
                    getView().showTipNotification("“数据集”的字段“数据源”引用了此数据，不能被修改。");
                    getView().setEnable(false, KEY_OP_SAVE_DS);
                    return;
                }
            }
            String type = (String) getModel().getValue("type");
            if (StringUtils.equalsIgnoreCase(type,DataSourceTypeEnum.CSV.getId())) {
                AttachmentPanel attachmentPanel = getView().getControl(KEY_ATTACHMENTPANELAP);
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                DynamicObject attachmentDo = (DynamicObject) getModel().getValue("attachmentid");
                if (attachmentDo == null &&CollectionUtils.isEmpty(attachmentData)) {
                    getView().showTipNotification("请上传CSV文件");
                    return;
                }
            }
            if (updatePageValue(type, false)) {
                return;
            }
            // 对业务对象来说，字段是必须要选择的
            if (StringUtils.equalsIgnoreCase(type,DataSourceTypeEnum.BIZOBJ.getId())) {
                List<PlainField> allPlainFieldList = getSelectedPlainFieldList();
                if (CollectionUtils.isEmpty(allPlainFieldList)) {
                    getView().showTipNotification("请选择“字段”。");
                    return;
                }
            }
            getModel().setValue("status", BillStatusEnum.AUDITED.getId());
            getView().invokeOperation("save");
            uploadTempAttachment();
            // 对CSV类型来说，在保存后，根据已保存的附件重新加载字段与预览数据
            if (StringUtils.equalsIgnoreCase(type,DataSourceTypeEnum.CSV.getId())) {
                previewCsvHeader(null);
                previewCsvData(null,true);
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_SELECT_FIELD)) {
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
            updatePageValue(DataSourceTypeEnum.BIZOBJ.getId(),false);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(IdsFormIdEnum.IDS_GPE_BIZOBJ_FIELD_SEL.getId());
            fsp.setCustomParam("entityNumber",getEntityNumber());
            fsp.setCustomParam("metadata_tag",getModel().getValue("metadata_tag"));
            fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_SELECT_FIELD));
            StyleCss css = new StyleCss();
            // 窗口打开宽度 = 浏览器宽度 * 0.6
            css.setWidth("60%");
            // 窗口打开高度 = 浏览器高度 * 0.8
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
            getView().hideLoading();
        }
    }

    private void uploadTempAttachment() {
        String tempFileUrl = getCache().get(CACHE_KEY_TEMPFILEURL);
        String fileName = getCache().get(CACHE_KEY_TEMP_NAME);
        if (StringUtils.isNotEmpty(tempFileUrl)) {
            long dataSourceId = (long) getModel().getDataEntity(true).getPkValue();
            // 生成附件
            DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId());
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
            String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
            long id = ID.genLongId();
            attachmentDo.set("id", id);
            attachmentDo.set("number", number);
            attachmentDo.set("name", fileName);
            attachmentDo.set("status", BillStatusEnum.AUDITED.getId());
            attachmentDo.set("enable", YesNoEnum.YES.getKeyStr());
            attachmentDo.set("masterid", id);
            attachmentDo.set("source", AttachmentSourceEnum.IDS_GPE_DATASOURCE.getId());
            attachmentDo.set("sourceid", dataSourceId);
            String content = loadTextFileString(tempFileUrl);
            InputStream in = IOUtils.toInputStream(content, Charset.forName("utf-8"));
            int fileSize = 0;
            try {
                fileSize = in.available();
                attachmentDo.set("filesize", fileSize);
                SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
                boolean uploadSuccess = upload(attachmentDo, in, fileName);
                if (uploadSuccess) {
                    // 临时文件上传到附件成功后，需要进行一些处理：1. 删除临时文件，2. 数据源设置上附件id，3. 附件面板隐藏，附件显示上传附件
                    DynamicObject dataSourceDo = getModel().getDataEntity(true);
                    dataSourceDo.set("attachmentid", attachmentDo);
                    SaveServiceHelper.save(new DynamicObject[]{dataSourceDo});
                    getModel().setValue("attachmentid", attachmentDo);
                    showAttachment();
                    deleteAttachment(dataSourceDo);
                    getCache().remove(CACHE_KEY_TEMPFILEURL);
                }
            } catch (Exception e) {
                log.error("error:" + e.getMessage(),e);
            }
        }
    }

    private void deleteAttachment(DynamicObject dataSourceDo) {
        // 临时附件处理
        AttachmentPanel attachmentPanel = getControl(KEY_ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            for (Map<String, Object> attachmentData : attachmentDataList) {
                attachmentPanel.remove(attachmentData);
            }
        }
        AttachmentServiceHelper.remove(IdsFormIdEnum.IDS_GPE_DATASOURCE.getId(),dataSourceDo.getPkValue());
    }

    private void showAttachment() {
        // 若已显示附件，隐藏附件面板。若未显示附件，显示
        DynamicObject attachmentDo = (DynamicObject) getModel().getValue("attachmentid");
        boolean hasAttachment = attachmentDo != null;
        getView().setVisible(!hasAttachment, KEY_ATTACHMENTPANELAP);
        getView().setVisible(hasAttachment, "attachmentid");
    }

    private boolean upload(DynamicObject attachmentDo,InputStream inputStream,String fileName) {
        // 上传到附件
        RequestContext rc = RequestContext.get();
        boolean uploadSuccess = false;
        try {
            if (!StringUtils.endsWithIgnoreCase(fileName, ".csv")) {
                fileName = String.format("%s.csv", fileName);
            }
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            String uploadPath = String.format("%s/%s/%s/%s/%s/%s", rc.getTenantId(),
                    rc.getAccountId(), today, IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId(), attachmentDo.getPkValue(), fileName);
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
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(),
                    KEY_ATTACHMENTPANELAP, attachments);
            uploadSuccess = true;
            log.info("上传成功：" + path);
        } catch (Exception e) {
            uploadSuccess = false;
            log.error("error:" + e.getMessage(),e);
        }
        return uploadSuccess;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equalsIgnoreCase(actionId, KEY_OP_SELECT_FIELD) && returnData != null) {
            JSONObject dataJo = JsonUtils.parseObj(returnData);
            if (dataJo != null) {
                String entityNumber = dataJo.getString("entityNumber");
                updateBizObjValue(entityNumber);
                String metadataTag = dataJo.getString("metadata_tag");
                getModel().setValue("metadata_tag",metadataTag);
                initEntityFieldData();
            }
        }
    }

    private void updateBizObjValue (String entityNumber) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                    new QFilter("number", "=", entityNumber).toArray());
            getModel().setValue(KEY_BD_ENTITYNUMBER,bosEntityobject);
            getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }
    private boolean updatePageValue (String type,boolean isInit) {
        if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())) {
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            if (name == null || name.isEmpty() || StringUtils.isEmpty(name.getLocaleValue())) {
                String tempName = getCache().get(CACHE_KEY_TEMP_NAME);
                LocaleString localeName = new LocaleString(tempName);
                getModel().setValue("name", localeName);
            }
            EntryGrid entryGrid = getControl(KEY_CSV_FIELD_ENTRYENTITY);
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            List<PlainField> plainFieldList = new ArrayList<>();
            boolean fieldKeyHasEmpty = false;
            boolean fieldNameHasEmpty = false;
            if (dataEntitys != null) {
                for (DynamicObject rowDo : dataEntitys) {
                    String fieldKey = rowDo.getString("csvfieldkey");
                    String fieldType = rowDo.getString("csvfieldtype");
                    String fieldRole = rowDo.getString("csvfieldrole");
                    String displayName = rowDo.getString("csvdisplayname");
                    PlainField plainField = new PlainField();
                    plainField.setFieldKey(fieldKey);
                    plainField.setFieldType(fieldType);
                    plainField.setFieldRole(fieldRole);
                    plainField.setDisplayName(displayName);
                    plainFieldList.add(plainField);
                    if (StringUtils.isEmpty(fieldKey)) {
                        fieldKeyHasEmpty = true;
                    }
                    if (StringUtils.isEmpty(displayName)) {
                        fieldNameHasEmpty = true;
                    }
                }
            }
            if (!isInit) {
                if (fieldKeyHasEmpty) {
                    getView().showTipNotification("字段标识不允许为空");
                    return true;
                }
                if (fieldNameHasEmpty) {
                    getView().showTipNotification("字段名称不允许为空");
                    return true;
                }
            }
            DataSourceMetadata metadata = new DataSourceMetadata();
            List<FieldInfo> fieldInfoList = new ArrayList<>();
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setEntityNumber(DataSourceTypeEnum.CSV.getId());
            fieldInfo.setPlainFieldList(plainFieldList);
            fieldInfoList.add(fieldInfo);
            metadata.setFieldInfoList(fieldInfoList);
            String metadataStr = JSONObject.toJSONString(metadata);
            getModel().setValue("metadata", String.format("%s配置", DataSourceTypeEnum.CSV.getName()));
            getModel().setValue("metadata_tag", metadataStr);
        } else if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
            String entityNumber = getEntityNumber();
            if (StringUtils.isEmpty(entityNumber)) {
                getView().showTipNotification("请选择“业务对象”。");
                return true;
            }
            List<PlainField> allPlainFieldList = getSelectedPlainFieldList();
            DataSourceMetadata model = new DataSourceMetadata();
            List<FieldInfo> fieldInfoList = new ArrayList<>();
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setEntityNumber(entityNumber);
            fieldInfo.setPlainFieldList(allPlainFieldList);
            fieldInfoList.add(fieldInfo);
            model.setFieldInfoList(fieldInfoList);
            String modelStr = JSONObject.toJSONString(model);
            DynamicObject entityNumberDo = (DynamicObject)getModel().getValue(KEY_BD_ENTITYNUMBER);
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            if (name == null || name.isEmpty() || StringUtils.isEmpty(name.getLocaleValue())) {
                LocaleString localeName = new LocaleString(entityNumberDo.getString("name"));
                getModel().setValue("name", localeName);
            }
            getModel().setValue("splitchar","\\u0001");
            getModel().setValue("metadata",String.format("%s配置",DataSourceTypeEnum.BIZOBJ.getName()));
            getModel().setValue("metadata_tag",modelStr);

            initEntityFieldData();

        }
        return false;

    }

    @Override
    public void upload(UploadEvent evt) {
        getModel().setValue("metadata_tag",null);
        for (Object obj : evt.getUrls()) {
            Map<String, Object> urlMap = (Map<String, Object>) obj;
            Integer size = (Integer) urlMap.get("size");
            if (size != null && size > MAX_TEXT_FILE_SIZE) {
                evt.setCancelMsg("最大支持上传100M的文件");
                evt.setCancel(true);
                break;
            }
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        getView().setEnable(true, KEY_OP_SAVE_DS);
        getCache().put(CACHE_KEY_IS_INIT, "true");
        for (Object obj : evt.getUrls()) {
            Map<String, Object> fileMap = (Map<String, Object>) obj;
            // 附件保存后，获取文件下载路径
            String tempFileUrl = (String) fileMap.get("url");
            String name = (String) fileMap.get("name");
            if (StringUtils.isNotEmpty(name)) {
                name = name.split("\\.")[0];
                getCache().put(CACHE_KEY_TEMP_NAME, name);
                getModel().setValue("name", new LocaleString(name));
                getCache().put(CACHE_KEY_TEMPFILEURL, tempFileUrl);
                previewCsvHeader(tempFileUrl);
                previewCsvData(tempFileUrl,false);
            }
        }
        getCache().remove(CACHE_KEY_IS_INIT);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
        getModel().deleteEntryData(KEY_CSV_FIELD_ENTRYENTITY);
    }

    private void previewCsvHeader(String tempFileUrl) {
        DynamicObject attachmentDo = (DynamicObject) getModel().getValue("attachmentid");
        if(attachmentDo == null && StringUtils.isEmpty(tempFileUrl)) {
            // 没有附件并且没有临时附件的时候，不用预览
            return;
        }
        String url = tempFileUrl;
        if (StringUtils.isEmpty(tempFileUrl)) {
            IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
            url = AttachmentTools.getAttachmentFileUrl((long)attachmentDo.getPkValue(), idsParameter.getCosmicProxyIp());
        }
        if (StringUtils.isEmpty(url)) {
            return;
        }
        String content = null;
        if (StringUtils.isNotEmpty(tempFileUrl)) {
            content = loadTextFileString(url);
        } else {
            content = AwsS3Utils.readS3File(url);
        }
        char firstChar = content.isEmpty() ? 0 : content.charAt(0);
        if (firstChar == 65279) {
            // 去除BOM字符
            content = content.substring(1);
        }
        // 只取文件开头的部分行用于解析
        String[] lineArr = content.split("\\r?\\n",102);
        String[] colArr = null;
        String splitChar = (String) getModel().getValue("splitchar");
        Boolean firstLineColName = (Boolean)getModel().getValue("firstlinecolname");
        List<PlainField> allPlainFieldList = new ArrayList<>();
        if (lineArr != null && lineArr.length > 0) {
            getCache().put(CACHE_KEY_IS_INIT, "true");
            try {
                // 因为此处需要取第一行的列(表头列)，所以直接用break处理掉。完全可以改用lineArr[0]来取列数据
                for (int i = 0; i < lineArr.length; i++) {
                    if (i == 0) {
                        colArr = lineArr[i].split(Pattern.quote(splitChar));
                        int colSize = colArr.length;
                        getModel().deleteEntryData(KEY_CSV_FIELD_ENTRYENTITY);
                        IDataModel dataModel = getModel();
                        dataModel.batchCreateNewEntryRow(KEY_CSV_FIELD_ENTRYENTITY, colSize);
                        allPlainFieldList = getPlainFieldListFromMetadata(DataSourceTypeEnum.CSV.getId());
                        if (CollectionUtils.isEmpty(allPlainFieldList)) {
                            for (int index = 0; index < colArr.length; index++) {
                                String colName = colArr[index];
                                String fieldKey = colName.replaceAll("\\.", "_");
                                // 默认字符串类型，有数据行时按第一条数据推断
                                String fieldType = FieldTypeEnum.STRING.getId();
                                if (lineArr.length > 1) {
                                    String[] firstDataLineArr = lineArr[1].split(Pattern.quote(splitChar), -1);
                                    String fieldValue = firstDataLineArr[index];
                                    fieldType = EntityUtils.getFieldTypeByFieldValue(fieldValue);
                                }
                                // 默认显示与字段标识相同
                                String displayName = fieldKey;
                                String fieldRole = EntityUtils.getFieldRoleByFieldType(fieldType);
                                PlainField plainField = new PlainField();
                                plainField.setFieldKey(fieldKey);
                                plainField.setFieldType(fieldType);
                                plainField.setDisplayName(displayName);
                                plainField.setFieldRole(fieldRole);
                                allPlainFieldList.add(plainField);
                            }
                        }
                        for (int index = 0; index < allPlainFieldList.size(); index++) {
                            PlainField plainField = allPlainFieldList.get(index);
                            getModel().setValue("csvfieldkey", plainField.getFieldKey(), index);
                            getModel().setValue("csvdisplayname", plainField.getDisplayName(), index);
                            getModel().setValue("csvfieldtype", plainField.getFieldType(), index);
                            getModel().setValue("csvfieldrole", plainField.getFieldRole(), index);
                            // 首行为字段名称时，字段标识不可编辑
                            if (firstLineColName) {
                                getView().setEnable(false, index, "csvfieldkey");
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                CommonUtil.getStackTrace(e);
                getView().showErrorNotification("解析文件内容异常，请检查文件后重新上传");
                getView().setEnable(false, KEY_OP_SAVE_DS);
            }
            getCache().remove(CACHE_KEY_IS_INIT);
        }
    }

    private void previewCsvData(String tempFileUrl, boolean isInit) {
        // 先显示空预览
        getView().setVisible(false,KEY_FLEX_PREVIEWCSVDATA);
        getView().setVisible(true,KEY_FLEX_PREVIEW_CSVEMPTY);
        updatePageValue(DataSourceTypeEnum.CSV.getId(),isInit);
        DynamicObject attachmentDo = (DynamicObject) getModel().getValue("attachmentid");
        if(attachmentDo == null && StringUtils.isEmpty(tempFileUrl)) {
            // 没有附件并且没有临时附件的时候，不用预览
            return;
        }
        String url = tempFileUrl;
        if (StringUtils.isEmpty(tempFileUrl)) {
            IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
            url = AttachmentTools.getAttachmentFileUrl((long)attachmentDo.getPkValue(), idsParameter.getCosmicProxyIp());
        }
        if (StringUtils.isEmpty(url)) {
            return;
        }

        String content = null;
        if (StringUtils.isNotEmpty(tempFileUrl)) {
            // 上传前
            content = loadTextFileString(url);
        } else {
            // 上传后
            content = AwsS3Utils.readS3File(url);
        }
        // 只取文件开头的部分行用于预览
        String[] lineArr = content.split("\\r?\\n",102);
        String splitChar = (String) getModel().getValue("splitchar");
        Boolean firstLineColName = (Boolean)getModel().getValue("firstlinecolname");
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(DataSourceTypeEnum.CSV.getId());
        JSONArray dataJa = new JSONArray();
        getView().setVisible(false,KEY_FLEX_PREVIEW_CSVEMPTY);
        getView().setVisible(true,KEY_FLEX_PREVIEWCSVDATA);
        if (lineArr != null && lineArr.length > 0) {
            try {
                // 从第一条数据开始
                for (int i = 0; i < lineArr.length; i++) {
                    if (firstLineColName && i == 0) {
                        continue;
                    }
                    String line = lineArr[i];
                    if (StringUtils.isEmpty(line)) {
                        continue;
                    }
                    JSONObject rowJo = new JSONObject();
                    for (int index = 0; index < allPlainFieldList.size(); index++) {
                        PlainField plainField = allPlainFieldList.get(index);
                        String fieldKey = plainField.getFieldKey();
                        rowJo.put(fieldKey,line.split(Pattern.quote(splitChar), -1)[index]);
                    }
                    dataJa.add(rowJo);
                    if (dataJa.size() == 100) {
                        break;
                    }
                }
            } catch (Exception e) {
                CommonUtil.getStackTrace(e);
                getView().showErrorNotification("解析文件内容异常，请检查文件后重新上传");
                getView().setEnable(false, KEY_OP_SAVE_DS);
            }
            Map<String,Object> customParams = new HashMap<>();
            customParams.put("fields",JSONObject.toJSONString(allPlainFieldList));
            customParams.put("data",JSONObject.toJSONString(dataJa));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_PREVIEW_DATA.getId());
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setTargetKey(KEY_FLEX_PREVIEWCSVDATA);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(formShowParameter);
        }
    }

    private String loadTextFileString(String fileUrl) {
        // 加载临时文件，获取文件内容
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        byte[] bt = null;
        int len = 0;
        ByteArrayOutputStream out = null;
        InputStream inStream = null;
        try {
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(2);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (len < MAX_TEXT_FILE_SIZE
                    && (read = inStream.read(buffer, 0, Math.min(buffer.length, MAX_TEXT_FILE_SIZE - len))) != -1) {
                out.write(buffer, 0, read);
                len += read;
            }
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode(ErrorCodeEnum.FAIL.getId(), String.format("%s：%s", ErrorCodeEnum.FAIL.getName(), e.getMessage())));
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                CommonUtil.getStackTrace(e);
            }
        }
        if (out != null) {
            bt = out.toByteArray();
            len = bt.length;
        }
        return new String(bt, 0, len, Charset.forName("utf-8"));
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
        if (StringUtils.equalsIgnoreCase(name,"entitynumber")) {
            loadModelData();
        } else if (StringUtils.equalsIgnoreCase(name, "type")) {
            String type = (String) changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
                getModel().setValue("splitchar","\\u0001");
            } else if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())) {
                getModel().setValue("splitchar",",");
            }
        } else if (StringUtils.equalsIgnoreCase(name, "splitchar")) {
            // 切换后需要清除已有的元数据
            getModel().setValue("metadata",null);
            getModel().setValue("metadata_tag",null);
            String tempFileUrl = getCache().get(CACHE_KEY_TEMPFILEURL);
            previewCsvHeader(tempFileUrl);
            previewCsvData(tempFileUrl,false);
        } else if (StringUtils.equalsIgnoreCase(name, "firstlinecolname")) {
            Boolean firstLineColName = (Boolean)changeData[0].getNewValue();
            EntryGrid entryGrid = getControl(KEY_CSV_FIELD_ENTRYENTITY);
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            if (!firstLineColName) {
                if (dataEntitys != null && dataEntitys.length > 0) {
                    for (int i = 0;i < dataEntitys.length;i++) {
                        getView().setEnable(true,i,"csvfieldkey");
                    }
                    getView().showTipNotification("请配置字段标识与显示名称");
                }

            } else {
                // 标记初始化中，重新生成表头时不联动修改显示名称
                getCache().put(CACHE_KEY_IS_INIT,"true");
                String tempFileUrl = getCache().get(CACHE_KEY_TEMPFILEURL);
                previewCsvHeader(tempFileUrl);
                previewCsvData(tempFileUrl,false);
                getCache().remove(CACHE_KEY_IS_INIT);
            }

        } else if (StringUtils.equalsIgnoreCase(name,"csvfieldkey")) {
            if (!isInit()) {
                EntryGrid entryGrid = getControl(KEY_CSV_FIELD_ENTRYENTITY);
                int focusRow = entryGrid.getEntryState().getFocusRow();
                String fieldKey = (String)changeData[0].getNewValue();
                getModel().setValue("csvdisplayname",fieldKey,focusRow); // 默认显示名称等于字段标识
            }
        }
    }

    private void previewData() {
        getView().setVisible(false,KEY_FLEX_PREVIEWBIZOBJDATA);
        getView().setVisible(true,KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        String entityNumber = getEntityNumber();
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
        if (CollectionUtils.isEmpty(allPlainFieldList)) {
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
        List<String> fieldIdList = allPlainFieldList.stream().map(PlainField::getFieldId).distinct().collect(Collectors.toList());
        String selectFields = StringUtils.join(fieldIdList, ",");
        DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber, selectFields, null, null, 100);
        JSONArray dataJa = new JSONArray();
        getView().setVisible(false,KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        getView().setVisible(true,KEY_FLEX_PREVIEWBIZOBJDATA);
        if (doc != null && doc.size() > 0) {
            for (DynamicObject dynamicObject : doc) {
                JSONObject rowJo = new JSONObject();
                for (int i = 0; i < allPlainFieldList.size(); i++) {
                    PlainField plainField = allPlainFieldList.get(i);
                    String fieldKey = plainField.getFieldKey();
                    String fieldId = plainField.getFieldId();
                    Object fieldValue = dynamicObject.get(fieldId);
                    if (fieldValue != null && (StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATE.getId())
                            || StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATETIME.getId()))) {
                        fieldValue = KDDateFormatUtils.getDateFormat().format(fieldValue);
                    }
                    String fieldValueStr = fieldValue != null ? fieldValue.toString() : "";
                    rowJo.put(fieldKey, fieldValueStr);
                }
                dataJa.add(rowJo);
            }
        }
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("fields",JSONObject.toJSONString(allPlainFieldList));
        customParams.put("data",JSONObject.toJSONString(dataJa));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_PREVIEW_DATA.getId());
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setTargetKey(KEY_FLEX_PREVIEWBIZOBJDATA);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        getView().showForm(formShowParameter);
        getView().hideLoading();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean hasPermission = PermUtils.hasPermission(RequestContext.get().getCurrUserId(), "open", "third_app", "QXX0009");
        if (!hasPermission) {
            throw new KDBizException(new ErrorCode(ErrorCodeEnum.NO_SAVE_THIRD_APP_PERMISSION.getId(),
                    ErrorCodeEnum.NO_SAVE_THIRD_APP_PERMISSION.getName()));
        }
        IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
        openAPIService().initOpenAPIThirdApp(idsParameter);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getCache().put(CACHE_KEY_IS_INIT,"true");
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        String formTitle = StringUtils.isEmpty(name.getLocaleValue()) ? "数据源" :
                String.format("数据源 - %s", name.getLocaleValue());
        getView().setFormTitle(new LocaleString(formTitle));
        getCache().put(CACHE_KEY_TEMP_NAME, name.getLocaleValue());
        loadModelData();
        String type = (String)getModel().getValue("type");
        if (StringUtils.equalsIgnoreCase(type,DataSourceTypeEnum.CSV.getId())) {
            previewCsvHeader(null);
            previewCsvData(null,true);
        }
        getCache().remove(CACHE_KEY_IS_INIT);
        showAttachment();
    }

    private String getEntityNumber () {
        DynamicObject entityNumberDo = (DynamicObject)getModel().getValue(KEY_BD_ENTITYNUMBER);
        String entityNumber = "";
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getString("number");
        }
        return entityNumber;
    }
    private void loadModelData () {
        String entityNumber = getEntityNumber();
        getView().setVisible(false,
                KEY_FLEX_ENTITY_STRUCTURE,KEY_FLEX_EMPTY,KEY_FLEX_ENTITY_STRUCTURE,KEY_FLEX_TREE);
        if (StringUtils.isNotEmpty(entityNumber)) {
            getView().setVisible(false,
                    KEY_FLEX_EMPTY,KEY_FLEX_TREEEMPTY);
            getView().setVisible(true,
                    KEY_FLEX_ENTITY_STRUCTURE,KEY_FLEX_TREE);
            initEntityFieldData();
            return;
        }
        getView().setVisible(false,
                KEY_FLEX_ENTITY_STRUCTURE,KEY_FLEX_TREE);
        getView().setVisible(true,
                KEY_FLEX_EMPTY,KEY_FLEX_TREEEMPTY);
    }
    private List<PlainField> getPlainFieldListFromMetadata (String entityNumber) {
        List<PlainField> plainFieldList = new ArrayList<>();
        String modelStr = (String) getModel().getValue("metadata_tag");
        DataSourceMetadata model = null;
        if (StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr,DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            // 当前只有一个值
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }
    private void initEntityFieldData () {
        String entityNumber = getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
        // 初始化“字段”属性设置
        getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
        int size = allPlainFieldList.size();
        if (size > 0) {
            IDataModel dataModel = getModel();
            dataModel.batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);
            for (int i = 0; i < allPlainFieldList.size(); i++) {
                PlainField plainField = allPlainFieldList.get(i);
                dataModel.setValue("fieldkey", plainField.getFieldKey(),i);
                dataModel.setValue("fieldname", plainField.getFieldName(),i);
                dataModel.setValue("displayname", plainField.getDisplayName(),i);
                dataModel.setValue("fieldtype", plainField.getFieldType(),i);
                dataModel.setValue("fieldrole", plainField.getFieldRole(),i);
                dataModel.setValue("fieldid", plainField.getFieldId(),i);
                dataModel.setValue("entitykey", plainField.getEntityKey(),i);
                getView().setEnable(false,i,"fieldkey");
                getView().setEnable(false,i,"fieldname");
            }
        }
    }
}
