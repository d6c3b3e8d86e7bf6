/*
 * Edits a scheme that maps the fields of a chosen business object to the fields a prediction
 * scheme produces. The prediction scheme's fields are its dataset's time, target,
 * prediction-object and dimension fields, plus one metric per target and algorithm. When a
 * prediction record or business object is picked, the combo lists are rebuilt and the mapping rows
 * are recreated. The custom savescheme operation runs its validations first and calls the real
 * save only if all of them pass. On opening an existing record, business-object fields missing
 * from its saved mapping are appended and saved. The page-cache flag autoSetScheme lets the
 * prediction-record handler set the scheme without the scheme handler clearing the record again.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.entity.model.BizObjField;
import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.gpe.AlgorithmEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Also registered as the F7 listener of the predictrecord field, so beforeF7Select can narrow that
 * list by the chosen scheme.
 */
public class BizTransSchemeFormPlugin  extends BaseFormPlugin implements BeforeF7SelectListener {
    /**
     * 保存方案按钮标识
     */
    private static final String KEY_BTN_SAVESCHEME = "savescheme";


    /**
     * 预测任务队列配置字段
     */
    private static final String KEY_ADVCONAP_QUEUE = "advconapqueue";

    /**
     * 是否接收预测数据字段
     */
    private static final String KEY_FLEX_RECEIVENOTICE = "flexreceivenotice";

    /**
     * 插入字段按钮
     */
    private static final String KEY_INSERT_FIELD_BTN = "insertfieldbtn";

    /**
     * 是否自动设置预测规则方案（true：由选择预测记录触发；false：非选择预测记录触发）
     */
    private static final String CACHE_KEY_AUTO_SET_SCHEME = "autoSetScheme";

    /**
     * Boolean.parseBoolean yields false for a missing cache entry or any text other than "true",
     * so the flag counts as set only after the predictrecord branch of propertyChanged has stored
     * "true".
     */
    private boolean isAutoSetScheme(){
        String s = getCache().get(CACHE_KEY_AUTO_SET_SCHEME);
        return Boolean.parseBoolean(s);
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both hooks are needed: the button key feeds click, and the F7 listener feeds
        // beforeF7Select for predictrecord.
        this.addClickListeners(KEY_INSERT_FIELD_BTN);
        BasedataEdit bEdit = (BasedataEdit) getView().getControl("predictrecord");
        bEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();
        // Appends the selected filter-field key to the condition text with a space between them,
        // e.g. condition "a >" and field "qty" give "a > qty"; an empty condition becomes just
        // "qty".
        if(evtKey.equals(KEY_INSERT_FIELD_BTN)){
            String filterField = (String) this.getModel().getValue("filterfield");
            String filterCondition = (String) this.getModel().getValue("filtercondition");
            filterCondition= StringUtils.isEmpty(filterCondition)? filterField:String.format("%s %s",filterCondition,filterField);
            this.getModel().setValue("filtercondition",filterCondition);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();


        // A new business object or prediction record changes both sides of the mapping, so both
        // combo sources are rebuilt.
        if (StringUtils.equalsIgnoreCase(name, "bizobj")
                ||StringUtils.equalsIgnoreCase(name, "predictrecord")) {

            if(StringUtils.equalsIgnoreCase(name, "predictrecord")){
                // The flag is "true" while the scheme is set from the record, so the scheme branch
                // below sees an automatic change and leaves predictrecord alone; it returns to
                // "false" afterwards.
                getCache().put(CACHE_KEY_AUTO_SET_SCHEME,"true");
                DynamicObject predictRecordDo = (DynamicObject) changeData[0].getNewValue();
                if(predictRecordDo!=null){
                    // The scheme is taken from the selected record, which keeps the scheme and
                    // record consistent.
                    DynamicObject schemeDo = predictRecordDo.getDynamicObject("scheme");
                    getModel().setValue("scheme",schemeDo);
                    getModel().setValue("predictrecord",predictRecordDo);
                    getCache().put(CACHE_KEY_AUTO_SET_SCHEME,"false");
                }
            }

            this.getView().showLoading(new LocaleString(ResManager
                    .loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));

            // Passing true clears the mapping entry and recreates one row per business-object
            // field, so existing mappings are discarded when either source changes.
            initMappingFieldComboEdit(true);
            initFilterFieldComboEdit();

            this.getView().hideLoading();
        }else if(StringUtils.equalsIgnoreCase(name, "scheme")){
            // A manual scheme change clears the prediction record, because the record list is
            // filtered by scheme in beforeF7Select.
            if(!isAutoSetScheme()) {
                getModel().setValue("predictrecord",null);
            }
        }else if (StringUtils.equalsIgnoreCase(name, "bizobjfield")) {//字段
            // The row and old value are captured first so a duplicate can be reverted on the same
            // row.
            int rowIndex = changeData[0].getRowIndex();
            String oldValue = changeData[0].getOldValue() != null ? changeData[0].getOldValue().toString() : null;
            //校验字段是否重复
            EntryGrid entryGrid = this.getView().getControl("field_mapping_entry");
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            List<String> bizobjfieldList = new ArrayList<>();
            if(dataEntitys!=null&&dataEntitys.length>0){
                // Blank values are not collected, so any number of empty rows pass the duplicate
                // check.
                for (DynamicObject dynamicObject : dataEntitys) {
                    String bizobjfield = dynamicObject.getString("bizobjfield");
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(bizobjfield)) {
                        bizobjfieldList.add(bizobjfield);
                    }
                }
                long oldCount = bizobjfieldList.size();
                // Duplicates show up as fewer distinct values, e.g. rows A, B, A give 3 against 2,
                // so the edited cell is reset to its old value.
                long newCount = bizobjfieldList.stream().distinct().count();
                if(oldCount>newCount){
                    this.getView().showTipNotification(ResManager.loadKDString("业务对象字段不能重复",
                            "BizAssociateSchemeFormPlugin_0", "ai-ids-plugin",new Object[0]));
                    this.getModel().setValue("bizobjfield", oldValue, rowIndex);
                    return;
                }
            }
        }else if (StringUtils.equalsIgnoreCase(name, "receivenotice")) {//是否接收预测数据
            boolean receiveNotice = Boolean.parseBoolean(changeData[0].getNewValue().toString());
            // The panel holding the event settings is shown only while notices are received.
            setReceiveNoticeVisible(receiveNotice);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // savescheme is a no-op operation; its checks below run in order, and each failing check
        // returns before save is invoked.
        if(source instanceof Donothing){
            Donothing donothing =(Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(KEY_BTN_SAVESCHEME, operateKey)) {
                //判断方案是否已启用
                Object pkValue = getModel().getDataEntity().getPkValue();
                //是否启用方案
                if(pkValue!=null && Long.parseLong(pkValue.toString())>0L) {
                    // A positive key means the record was already saved, so its stored status is
                    // reloaded; a scheme whose stored status is the available value cannot be
                    // saved from here.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, IdsFormIdEnum.IDS_GPE_BIZ_TRANS_SCHEME.getId());
                    if (dynamicObject.getInt("status") == EnableEnum.AVAIL.getKey()) {
                        this.getView().showTipNotification(ResManager.loadKDString("不支持编辑已启用的方案",
                                "BizAssociateSchemeFormPlugin_1", "ai-ids-plugin",new Object[0]));
                        return ;
                    }
                }
                boolean receiveNotice = (boolean) getModel().getValue("receivenotice");
                String eventNumber = (String) getModel().getValue("eventnumber");
                // With notices enabled, an event number is required.
                if(receiveNotice&& StringUtils.isEmpty(eventNumber)){
                    this.getView().showTipNotification("启用事件通知时，事件编码不能为空");
                    return ;
                }

                EntryGrid entryGrid = this.getView().getControl("field_mapping_entry");
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                List<String> quotefieldList = new ArrayList<>();
                // Only rows with a non-empty quotefield count towards the rule that at least one
                // referenced data field is mapped.
                if(dataEntitys!=null&&dataEntitys.length>0){
                    for (DynamicObject dynamicObject : dataEntitys) {
                        String quotefield = dynamicObject.getString("quotefield");
                        if(org.apache.commons.lang3.StringUtils.isNotEmpty(quotefield)) {
                            quotefieldList.add(quotefield);
                        }
                    }
                }

                if(quotefieldList.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请至少配置一个引用数据字段",
                            "BizAssociateSchemeFormPlugin_2", "ai-ids-plugin",new Object[0]));
                    return ;
                }
                //检验customparams中的内容
                String customparams = (String) getModel().getValue("customparams");
                // customparams is optional, but when given it must parse to a JSON object: a parse
                // error is logged and leaves obj null, and text such as "[1]" or "3" parses to
                // something other than a JSONObject, so both are rejected.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(customparams)) {
                    Object obj = null;
                    try {
                        obj = JSON.parse(customparams);
                    } catch (Exception e) {
                        log.info(String.format("%s不是JSON字符串", customparams));
                    }
                    if (obj == null || !(obj instanceof JSONObject)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("自定义参数必须为JSON字符串",
                                "BizAssociateSchemeFormPlugin_3", "ai-ids-plugin",new Object[0]));
                        return;
                    }
                }
                // Reached only after every check passed; this starts the real save.
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * Builds the field list for a prediction scheme. The scheme's config_tag JSON names the fields
     * to keep, and the dataset's metadata_tag JSON supplies their definitions. Only the first
     * FieldInfo of the metadata is read. Metadata fields are kept in metadata order when their key
     * is one of the time, target, prediction-object or dimension keys. An empty list comes back
     * when the metadata text is empty or has no fields.
     */
    private List<PlainField> loadPlainFieldList(long schemeId){
        DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(schemeId, IdsFormIdEnum.IDS_GPE_SCHEME.getId());
        DynamicObject datasetDo = schemeDo.getDynamicObject("dataset");

        datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());

        String fconfigStr = schemeDo.getString("config_tag");
        SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr, SchemeConfig.class);
        String timefield = schemeConfig.getFtimefield();
        String algorithmStr = schemeDo.getString("algorithm");
        List<String> targetFieldList = schemeConfig.getFtargetfield();
        List<String> allfieldList = new ArrayList<>();
        allfieldList.add(timefield);
        allfieldList.addAll(targetFieldList);
        allfieldList.addAll(schemeConfig.getFpreobjfield());
        allfieldList.addAll(schemeConfig.getFdimfield());

        // algorithm is a delimited string that splitStr2List turns into keys, each of which later
        // yields one derived field per target.
        List<String> algorithmList = StrUtils.splitStr2List(algorithmStr);

        List<PlainField> allPlainFieldList = new ArrayList<>();
        if(datasetDo!=null) {
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(), IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String metadataStr = datasetDo.getString("metadata_tag");
            DataSourceMetadata metadata = null;
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(metadataStr)){
                metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
                List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
                if(CollectionUtils.isNotEmpty(fieldInfoList)){
                    FieldInfo fieldInfo = fieldInfoList.get(0);
                    List<PlainField> tempAllPlainFieldList = fieldInfo.getPlainFieldList();
                    if(CollectionUtils.isNotEmpty(tempAllPlainFieldList)){
                        Map<String, PlainField> fieldKeyPlainFieldMap = tempAllPlainFieldList.stream()
                                        .collect(Collectors.toMap(PlainField::getFieldKey, a->a, (k1,k2)->k1));
                        for (PlainField plainField : tempAllPlainFieldList) {
                            if(allfieldList.contains(plainField.getFieldKey())){
                                allPlainFieldList.add(plainField);
                            }
                        }
                        // Adds one metric field per target and algorithm, e.g. target "qty" with
                        // algorithms a1 and a2 gives keys "qty_a1" and "qty_a2". Each is named
                        // from qty's display name and the algorithm's name, and has qty's field
                        // type.
                        for (String targetfield : targetFieldList) {
                            PlainField targetPlainField = fieldKeyPlainFieldMap.get(targetfield);
                            for (String algorithm : algorithmList) {
                                PlainField plainField = new PlainField();
                                AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                                plainField.setFieldKey(String.format("%s_%s", targetfield, algorithm));
                                plainField.setDisplayName(String.format("%s_%s", targetPlainField.getDisplayName(),  algorithmEnum.getName()));
                                plainField.setFieldRole(FieldRoleEnum.METRIC.getId());
                                plainField.setFieldType(targetPlainField.getFieldType());
                                allPlainFieldList.add(plainField);
                            }
                        }
                    }
                }
            }
        }
        return allPlainFieldList;
    }



    /**
     * Needs both predictrecord and bizobj; if either is empty it does nothing. The plain fields
     * come from the record's scheme, not from the form's scheme field.
     */
    private void initMappingFieldComboEdit(boolean deleteEntryData){
        DynamicObject predictRecordDo = (DynamicObject)getModel().getValue("predictrecord");
        DynamicObject bizobjDo = (DynamicObject)getModel().getValue("bizobj");
        if(predictRecordDo==null||bizobjDo==null){
            return;
        }
        DynamicObject schemeDo = predictRecordDo.getDynamicObject("scheme");
        String entityNumber = bizobjDo.getString("number");

        List<PlainField> allPlainFieldList = loadPlainFieldList((Long)schemeDo.getPkValue());
        if(CollectionUtils.isNotEmpty(allPlainFieldList)){
            EntryGrid entryGrid = this.getView().getControl("field_mapping_entry");
            // The quotefield column lists the prediction fields, and the bizobjfield column lists
            // business-object fields whose type is in the int, long, float, char, date or datetime
            // lists.
            List<Control> controls = entryGrid.getControls();
            List<BizObjField> bizObjFieldList = getBizObjAllFieldList(entityNumber);
            for (Control control : controls) {
                if (control instanceof ComboEdit) {
                    ComboEdit comboEdit = (ComboEdit) control;
                    List<ComboItem> comboItemList = new ArrayList<>();
                    if (comboEdit.getKey().equals("quotefield")) {
                        for (int i = 0; i < allPlainFieldList.size(); i++) {
                            PlainField plainField = allPlainFieldList.get(i);
                            String id = plainField.getFieldKey();
                            String quoteFieldName = plainField.getDisplayName();

                            LocaleString comboItemText = new LocaleString(quoteFieldName);
                            ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
                            comboItemList.add(comboItem);
                        }
                    } else if (comboEdit.getKey().equals("bizobjfield")) {
                        for (int i = 0; i < bizObjFieldList.size(); i++) {
                            BizObjField bizObjField = bizObjFieldList.get(i);
                            int fieldType = bizObjField.getFieldType();
                            String fieldName = bizObjField.getFieldName();
                            String fieldCaption = bizObjField.getFieldCaption();
                            if (AppConstants.INT_LIST.contains(fieldType) ||
                                    AppConstants.LONG_LIST.contains(fieldType) ||
                                    AppConstants.FLOAT_LIST.contains(fieldType) ||
                                    AppConstants.CHAR_LIST.contains(fieldType) ||
                                    AppConstants.DATE_LIST.contains(fieldType)||
                                    AppConstants.DATETIME_LIST.contains(fieldType)) {
                                LocaleString comboItemText = new LocaleString(fieldCaption);
                                ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(fieldName));
                                comboItemList.add(comboItem);
                                comboEdit.setEnable("s", false, i);
                            }
                        }
                    }
                    // Runs for every ComboEdit in the grid, so any combo column other than the two
                    // handled above is given an empty item list.
                    comboEdit.setComboItems(comboItemList);
                }
            }

            // Rows are created for every business-object field, including those whose type kept
            // them out of the bizobjfield combo list.
            if(deleteEntryData) {
                this.getModel().deleteEntryData("field_mapping_entry");
                int rowCount = bizObjFieldList.size();
                // batchCreateNewEntryRow returns the indices of the new rows, which line up with
                // bizObjFieldList positions.
                int[] rowIndex = getModel().batchCreateNewEntryRow("field_mapping_entry", rowCount);
                for (int i = 0; i < rowCount; i++) {
                    BizObjField bizObjField = bizObjFieldList.get(i);
                    getModel().setValue("bizobjfield", bizObjField.getFieldName(), rowIndex[i]);
                }
            }

        }
    }

    /**
     * Uses the form's own scheme field and leaves the filter combo unchanged when no scheme is set
     * or it yields no fields.
     */
    private void initFilterFieldComboEdit(){
        DynamicObject schemeDo = (DynamicObject)getModel().getValue("scheme");
        if(schemeDo==null){
            return;
        }
        List<PlainField> plainFieldList = loadPlainFieldList((Long)schemeDo.getPkValue());
        if(plainFieldList!=null && plainFieldList.size()>0){
            ComboEdit filterFieldComboEdit = (ComboEdit) this.getControl("filterfield");
            List<ComboItem> comboItemList = new ArrayList<>(plainFieldList.size());
            for (PlainField plainField : plainFieldList) {
                String id = plainField.getFieldKey();
                String fieldName = plainField.getDisplayName();
                LocaleString comboItemText = new LocaleString(fieldName);
                ComboItem comboItem = new ComboItem(comboItemText, id);
                comboItemList.add(comboItem);
            }
            filterFieldComboEdit.setComboItems(comboItemList);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only an existing record has a primary key, so only then is its mapping extended before
        // the form binds data.
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        Object pkId = billShowParameter.getPkId();
        if(pkId!=null){
            String entityId = billShowParameter.getFormId();
            DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            // The saved record's business object number selects the metadata whose fields are
            // compared against the saved mapping.
            String bizobj = schemeDo.getDynamicObject("bizobj").getString("number");
            checkIfNewField(bizobj,schemeDo);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The request context supplies the organisation whose parameters decide whether the queue
        // field is shown.
        RequestContext rc = RequestContext.get();
        BillView billView = (BillView) e.getSource();
        BillShowParameter billShowParameter =(BillShowParameter) billView.getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        String entityId = billShowParameter.getFormId();
        // A new record keeps the default true, so the notice panel starts visible.
        boolean receiveNotice = true;

        setQueueConfigVisible(rc);
        if(pkId!=null){
            DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            // For an existing record the visibility follows the saved receivenotice value.
            receiveNotice = schemeDo.getBoolean("receivenotice");
            // False keeps the mapping rows loaded from the record and only refills the combo
            // items.
            initMappingFieldComboEdit(false);
            initFilterFieldComboEdit();
        }
        setReceiveNoticeVisible(receiveNotice);

    }

    /**
     * 检查是否有新的字段添加进了业务对象，如果有，将新的字段添加到方案字段映射关系中
     */
    private void checkIfNewField(String bizobj,DynamicObject schemeDo){
        // Every business-object field name not already in the saved mapping is appended as a new
        // row. seq continues from the current row count, e.g. 3 saved rows and 2 new fields give
        // seq 4 and 5. Rows for fields no longer in the business object are left in place.
        List<BizObjField> bizObjFieldList = getBizObjAllFieldList(bizobj);
        DynamicObjectCollection fieldMappingEntryDoc = schemeDo.getDynamicObjectCollection("field_mapping_entry");
        List<String> oldFieldList = new ArrayList<>();
        for (DynamicObject fieldMappingEntryDo : fieldMappingEntryDoc) {
            oldFieldList.add(fieldMappingEntryDo.getString("bizobjfield"));
        }
        boolean ifNewField = false;
        if(bizObjFieldList!=null&&bizObjFieldList.size()>0){
            int oldSeq = oldFieldList.size();
            for (BizObjField bizObjField : bizObjFieldList) {
                String fieldName = bizObjField.getFieldName();
                if(!oldFieldList.contains(fieldName)) {
                    oldSeq = oldSeq + 1;
                    DynamicObject fieldMappingDo = fieldMappingEntryDoc.addNew();
                    fieldMappingDo.set("seq", oldSeq);
                    fieldMappingDo.set("bizobjfield",fieldName);
                    ifNewField =true;
                }
            }
        }
        // Saving happens only when at least one row was added, so opening an unchanged scheme
        // writes nothing.
        if(ifNewField){
            SaveServiceHelper.save(new DynamicObject[]{schemeDo});
        }
    }

    /**
     * 获取业务对象的所有字段
     */
    private List<BizObjField> getBizObjAllFieldList(String bizobj){
        // Lists the primary key and fields of every entity in the business object's metadata. It
        // returns an empty list when the metadata is missing or its alias is empty.
        List<BizObjField> bizObjFieldList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizobj);
        if(mainEntityType!=null && StringUtils.isNotEmpty(mainEntityType.getAlias())){
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            Iterator<Map.Entry<String, EntityType>> entityIterator = allEntities.entrySet().iterator();
            while (entityIterator.hasNext()) {
                Map.Entry<String, EntityType> entry = entityIterator.next();
                EntityType entityType = entry.getValue();
                String entityName = entityType.getName();
                //加入主键，非单据头实体的字段加上实体名称
                ISimpleProperty primaryKey = entityType.getPrimaryKey();
                // The key gets the caption "ID". For entities that are not BillEntityType, names
                // and captions are prefixed with the entity, e.g. entity "entryentity" with key
                // "id" gives "entryentity.id".
                if (primaryKey!=null) {
                    BizObjField bizObjPkField = new BizObjField();
                    bizObjPkField.setEntryEntity(entityName);
                    bizObjPkField.setFieldType(primaryKey.getDbType());
                    String pkFieldName = primaryKey.getName();
                    String pkFieldCaption = "ID";
                    if(!(entityType instanceof BillEntityType)){
                        pkFieldName = String.format("%s.%s",entityName,pkFieldName);
                        pkFieldCaption = String.format("%s.%s",entityType.getDisplayName().getLocaleValue(),pkFieldCaption);
                    }
                    bizObjPkField.setFieldName(pkFieldName);
                    bizObjPkField.setFieldCaption(pkFieldCaption);
                    bizObjFieldList.add(bizObjPkField);
                }

                //原字段，非单据头实体加上实体名称
                Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
                if (fieldMap != null && !fieldMap.isEmpty()) {
                    Iterator<Map.Entry<String, IDataEntityProperty>> iterator = fieldMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        String fieldName = iterator.next().getKey();
                        IDataEntityProperty dp = fieldMap.get(fieldName);
                        // Properties with an empty alias are skipped before any prefixing or
                        // typing.
                        if(StringUtils.isEmpty(dp.getAlias())){
                            continue;
                        }
                        String fieldCaption = dp.getDisplayName().getLocaleValue();
                        if(!(entityType instanceof BillEntityType)){
                            fieldName = String.format("%s.%s",entityName,fieldName);
                            fieldCaption = String.format("%s.%s",entityType.getDisplayName().getLocaleValue(),fieldCaption);
                        }
                        BizObjField bizObjField = new BizObjField();
                        bizObjField.setFieldName(fieldName);
                        bizObjField.setFieldCaption(fieldCaption);
                        bizObjField.setEntryEntity(entityName);
                        // Only FieldProp and BasedataProp carry a DB type here; every other
                        // property kind is dropped by the continue.
                        if(dp instanceof FieldProp){
                            FieldProp fieldProp = (FieldProp)dp;
                            bizObjField.setFieldType(fieldProp.getDbType());
                        }else if(dp instanceof BasedataProp){
                            BasedataProp basedataProp = (BasedataProp) dp;
                            bizObjField.setFieldType(basedataProp.getDbType());
                        }else {
                            continue;
                        }
                        bizObjFieldList.add(bizObjField);
                    }
                }
            }
        }
        return bizObjFieldList;
    }

    /**
     * 设置预测任务队列配置项是否可见
     */
    private void setQueueConfigVisible(RequestContext rc){
        // The queue field is shown only when the organisation's parameters have the message-queue
        // setting on.
        IIdsParameterService idsParameterService = Services.get(IIdsParameterService.class);
        IdsParameter idsParameter = idsParameterService.getIdsParameter(rc.getOrgId());
        if (idsParameter.getMqConfig()){
            this.getView().setVisible(Boolean.TRUE, KEY_ADVCONAP_QUEUE);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_ADVCONAP_QUEUE);
        }
    }

    private void setReceiveNoticeVisible(boolean receiveNotice){
        this.getView().setVisible(receiveNotice, KEY_FLEX_RECEIVENOTICE);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Numbers a new record from the current epoch milliseconds, e.g. 1234 gives "SCHEME-1234",
        // and locks the field so it cannot be edited.
        getModel().setValue("number", "SCHEME-" +  (new Date()).getTime());
        this.getView().setEnable(Boolean.FALSE, "number");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        // When a scheme is chosen, the predictrecord list shows only records whose scheme key
        // equals it; with no scheme the list is left unfiltered.
        if(property.getName().equalsIgnoreCase("predictrecord")){
            DynamicObject schemeDo = (DynamicObject) getModel().getValue("scheme");
            if(schemeDo!=null){
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("scheme","=",schemeDo.getPkValue()));
                formShowParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }
}
