package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.Field;
import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.enumtype.UploadTypeEnum;
import kd.ai.ids.core.enumtype.XtypeEnum;
import kd.ai.ids.core.enumtype.gpe.DataSourceTypeEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.enumtype.gpe.FieldTypeEnum;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodePartialVariables;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务数据模型字段选择界面插件
 */
public class BizobjFieldSelDlgFormPlugin extends BaseFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener,
        BeforeBindDataListener, F7SelectedListRemoveListener, F7SelectedListSortListener, RowClickEventListener {

    /**
     * 业务模型控件
     */
    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";

    /**
     * 空白页面
     */
    private static final String KEY_FLEX_EMPTY = "flexempty";

    /**
     * 实体、字段信息界面
     */
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";

    /**
     * 实体树界面
     */
    private static final String KEY_FLEX_TREE = "flextree";

    /**
     * 实体树界面-空白页
     */
    private static final String KEY_FLEX_TREEEMPTY = "flextreeempty";

    /**
     * 显示实体基本信息
     */
    private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";

    /**
     * 显示实体对应的数据表基本信息
     */
    private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";

    /**
     * 显示实体对应的数据表的字段数量
     */
    private static final String KEY_LABELAP_FIELD_COUNT = "labelapfieldcount";

    /**
     * 树视图控件
     */
    private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";

    /**
     * 缓存信息-当前选中的实体对应的标识-entityKey
     */
    private static final String CACHE_KEY_CURR_ENTITY_KEY = "currEntityKey";

    /**
     * 缓存信息-每个实体对应的已选中的字段列表
     *
     * 比如：
     * CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + Entity_1：Entity_1中已选中的字段列表
     * CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + Entity_2：Entity_2中已选中的字段列表
     */
    private static final String CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX = "selectedFieldList_";

    /**
     * 缓存信息-每个实体对应的所有字段列表
     *
     * 比如：
     * CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + Entity_1：Entity_1中所有的字段列表
     * CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + Entity_2：Entity_2中所有的字段列表
     */
    private static final String CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX = "allFieldList_";

    /**
     * 缓存信息-所有实体标识集合-entityKeyList
     */
    private static final String CACHE_KEY_ALL_ENTITY_KEY_LIST = "allEntityKey";

    /**
     * 缓存信息-标记插件是否开始初始化
     */
    private static final String CACHE_KEY_IS_INIT = "isInit";

    /**
     * 缓存信息--已选中的字段列表（ValueTextItem的列表）
     */
    private static final String CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST = "selectedValueTextItemList";

    /**
     * 字段列表
     */
    private static final String KEY_FIELD_ENTRYENTITY = "fieldentryentity";

    /**
     * 在树中是否显示实体编码
     */
    private static final String KEY_SHOW_ENTITY_NUMBER = "showentitynumber";

    /**
     * 确认按钮
     */
    private static final String KEY_BTN_OK = "btnok";

    /**
     * 取消按钮
     */
    private static final String KEY_BTN_CANCEL = "btncancel";

    /**
     * 已选中的实体字段F7控件
     */
    public final static String KEY_F7_SELECTEDLISTAP = "f7selectedlistap";

    /**
     * 是否开始初始化
     * @return
     */
    public boolean isInit() {
        String isInit = this.getCache().get(CACHE_KEY_IS_INIT);
        return Boolean.parseBoolean(isInit);
    }

    /**
     * 获取当前实体的标识
     *
     * @return
     */
    public String getCurrEntityKey() {
        return this.getCache().get(CACHE_KEY_CURR_ENTITY_KEY);
    }

    /**
     * 获取实体对应的已经选择的字段列表
     *
     * @param entityKey 实体标识
     * @return 该实体对应的已经选择的字段列表
     */
    public List<PlainField> getSelectedPlainFieldList(String entityKey) {
        return this.getCache().getAsList(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }

    /**
     * 获取该实体对应的所有字段列表
     *
     * @param entityKey 实体标识
     * @return 该实体对应的所有字段列表
     */
    public List<PlainField> getAllPlainFieldList(String entityKey) {
        return this.getCache().getAsList(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }

    /**
     * 获取所有的实体标识
     *
     * @return 所有的实体标识集合
     */
    public List<String> getAllEntityKeyList() {
        return this.getCache().getAsList(CACHE_KEY_ALL_ENTITY_KEY_LIST, String.class);
    }

    /**
     * 获取已选中的字段列表
     *
     * @return
     */
    public List<ValueTextItem> getSelectedValueTextItemList() {
        return this.getCache().getAsList(CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST, ValueTextItem.class);
    }

    /**
     * 获取实体的所有字段信息集合，并缓存
     *
     * @param entityModelData 缓存的map对象
     * @param entity          实体对象
     */
    private void putEntityToCache(Map<String, String> entityModelData, Entity entity) {
        JSONObject entityJo = (JSONObject) JSON.toJSON(entity);
        //去除子实体信息，避免缓存过多
        entityJo.remove("children");
        entityModelData.put("EntityCache_" + entity.getKey(), entityJo.toJSONString());
    }

    /**
     * 从缓存中获取指定实体模型字段信息列表
     *
     * @param key 实体key
     * @return 当前实体对应的所有字段信息(不包括子节点信息)
     */
    private Entity getEntityFromCache(String key) {
        String entityStr = this.getCache().get("EntityCache_" + key);
        if (StringUtils.isEmpty(entityStr)) {
            return null;
        }
        return JSON.parseObject(entityStr, Entity.class);
    }

    /**
     * 注册字段列表的行勾选监听，同步维护已选字段缓存
     */
    @Override
    public void initialize() {
        super.initialize();
        final EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
            @Override
            public void selectRowsChange(SelectRowsEvent evt) {
                SelectRowsEventListener.super.selectRowsChange(evt);

                String currEntityKey = getCurrEntityKey();
                List<PlainField> allPlainFieldList = getAllPlainFieldList(currEntityKey);

                List<Integer> newRows = evt.getNewRows();
                List<Integer> oldRows = evt.getOldRows();
                if (allPlainFieldList.size() == newRows.size() && newRows.size() - oldRows.size() > 1) {
                    //不支持全选操作
                    getView().showTipNotification("不支持全选操作，请根据实际场景选择字段。");

                    if (oldRows != null) {
                        int[] oldRowArr = new int[oldRows.size()];
                        for (int i = 0; i < oldRows.size(); i++) {
                            oldRowArr[i] = oldRows.get(i).intValue();
                        }
                        entryGrid.selectRows(oldRowArr, 0);
                    }
                    return;
                }

                List<Integer> subtractRows = null;
                boolean isAddField = false;
                if (newRows.size() > oldRows.size()) {
                    //add
                    subtractRows = (List<Integer>) CollectionUtils.subtract(newRows, oldRows);
                    isAddField = true;
                } else {
                    //remove
                    subtractRows = (List<Integer>) CollectionUtils.subtract(oldRows, newRows);
                }

                if (CollectionUtils.isNotEmpty(subtractRows)) {
                    int row = subtractRows.get(0);
                    List<PlainField> selectedPlainFieldList = new ArrayList<>();
                    if (subtractRows.size() == 1) {
                        EntryData entryData = entryGrid.getEntryData();

                        DynamicObject[] dataEntitys = entryData.getDataEntitys();
                        DynamicObject rowDo = dataEntitys[row];
                        String fieldKey = dataEntitys[row].getString("fieldkey");
                        selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);

                        Optional<PlainField> first = selectedPlainFieldList.stream().filter(plainField -> fieldKey.equals(plainField.getFieldKey())).findFirst();
                        if (first.isPresent()) {
                            //表示需要移除
                            selectedPlainFieldList = selectedPlainFieldList.stream().filter(e -> !StringUtils.equalsIgnoreCase(e.getFieldKey(), fieldKey)).collect(Collectors.toList());
                        } else {
                            String fieldId = rowDo.getString("fieldid");
                            String fieldName = rowDo.getString("fieldname");
                            String fieldType = rowDo.getString("fieldtype");
                            String displayName = rowDo.getString("displayname");
                            String fieldRole = rowDo.getString("fieldrole");
                            PlainField plainField = new PlainField();
                            plainField.setFieldId(fieldId);
                            plainField.setFieldKey(fieldKey);
                            plainField.setFieldName(fieldName);
                            plainField.setFieldType(fieldType);
                            plainField.setEntityKey(currEntityKey);
                            plainField.setDisplayName(displayName);
                            plainField.setFieldRole(fieldRole);
                            //需要添加
                            selectedPlainFieldList.add(plainField);
                        }
                    } else if (subtractRows.size() > 1) {
                        if (isAddField) {
                            if (newRows != null && newRows.size() == allPlainFieldList.size()) {
                                selectedPlainFieldList = allPlainFieldList;
                            } else {
                                for (int i = 0; i < newRows.size(); i++) {
                                    selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i).intValue()));
                                }
                            }
                        } else {
                            if (subtractRows.size() == allPlainFieldList.size()) {
                                if (CollectionUtils.isEmpty(newRows)) {
                                    selectedPlainFieldList.clear();
                                } else {
                                    selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                                }
                            } else {
                                selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                                if (newRows != null) {
                                    selectedPlainFieldList.clear();
                                    for (int i = 0; i < newRows.size(); i++) {
                                        selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i).intValue()));
                                    }
                                }
                            }
                        }
                    }
                    cacheSelectRowData(row, selectedPlainFieldList);
                }
            }
        });
    }

    /**
     * 行单击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        evt.getRow();
    }



    /**
     * 缓存当前实体修改的数据，
     * @param focusRowIndex 焦点行的行下标
     * @param selectedPlainFieldList 选中的字段列表
     */
    private void cacheSelectRowData(int focusRowIndex, List<PlainField> selectedPlainFieldList) {
        //所选字段
        String currEntityKey = this.getCurrEntityKey();
        this.getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList);
        Entity entity = this.getEntityFromCache(currEntityKey);
        if (entity != null) {
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity, focusRowIndex);
        }
        //更新选中字段列表
        this.showInF7SelectList();
    }

    /**
     * 注册插件的监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(KEY_BTN_CANCEL, KEY_BTN_OK);

        F7SelectedList f7SelectedList = this.getControl(KEY_F7_SELECTEDLISTAP);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        f7SelectedList.addF7SelectedListSortListener(this);

        EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * F7 多选列表赋值
     */
    private void showInF7SelectList() {
        List<ValueTextItem> valueTextItemList = this.getSelectedValueTextItemList();
        //清空
        valueTextItemList.clear();
        F7SelectedList f7SelectedList = this.getControl(KEY_F7_SELECTEDLISTAP);
        List<String> allEntityKeyList = this.getAllEntityKeyList();
        for (String entityKey : allEntityKeyList) {
            List<PlainField> selectedPlainFieldList = this.getSelectedPlainFieldList(entityKey);
            if (CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
                for (PlainField plainField : selectedPlainFieldList) {
                    ValueTextItem item = new ValueTextItem(plainField.getFieldId(), plainField.getDisplayName());
                    valueTextItemList.add(item);
                }
            }
        }
        f7SelectedList.addItems(valueTextItemList);
    }

    /**
     * 按钮点击方法
     *
     * @Param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            case KEY_BTN_OK:
                String entityNumber = getEntityNumber();
                List<String> allEntityKeyList = getAllEntityKeyList();
                List<PlainField> allPlainFieldList = new ArrayList<>();
                for (String entityKey : allEntityKeyList) {
                    List<PlainField> selectedPlainFieldList = this.getSelectedPlainFieldList(entityKey);
                    if (CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
                        allPlainFieldList.addAll(selectedPlainFieldList);
                    }
                }
                if (CollectionUtils.isEmpty(allPlainFieldList)) {
                    getView().showTipNotification("至少选择一个字段。");
                    return;
                }
                DataSourceMetadata metadata = new DataSourceMetadata();
                List<FieldInfo> fieldInfoList = new ArrayList<>();
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setEntityNumber(entityNumber);
                fieldInfo.setPlainFieldList(allPlainFieldList);
                fieldInfoList.add(fieldInfo);
                metadata.setFieldInfoList(fieldInfoList);
                String metadataTag = JSONObject.toJSONString(metadata);
                JSONObject dataJo = new JSONObject();
                dataJo.put("entityNumber", entityNumber);
                dataJo.put("metadata_tag", metadataTag);
                //缓存数据，关闭界面的时候，回传父界面
                this.getCache().put("dlgResult", dataJo.toJSONString());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭事件，回传选择结果给父界面
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //不用校验数据改变
        e.setCheckDataChange(false);
        super.beforeClosed(e);
        this.getView().returnDataToParent(this.getCache().get("dlgResult"));
    }

    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_BD_ENTITYNUMBER)) {
            DynamicObject newDo = (DynamicObject) changeData[0].getNewValue();
            String entityNumber = newDo != null ? newDo.getString("number") : "";

            //清空当前字段选中列表缓存
            this.getCache().removeWithKeyPrefix(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX);
            //加载模型数据
            loadModelData(entityNumber);
        } else if (StringUtils.equalsIgnoreCase(name, KEY_SHOW_ENTITY_NUMBER)) {
            //树形结构重新渲染
            updateTreeNodes();
        } else if (StringUtils.equalsIgnoreCase(name, "type")) {
            //更改分隔符的值
            String type = (String) changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())) {
                getModel().setValue("splitchar", "\\u0001");
            } else if (StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())) {
                getModel().setValue("splitchar", ",");
            }
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        log.info("");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * 数据绑定之后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //完成数据绑定后就开始加载模型数据
        this.getCache().put(CACHE_KEY_IS_INIT, "true");
        String entityNumber = getEntityNumber();
        loadModelData(entityNumber);
        String currEntityKey = getCurrEntityKey();
        //初始缓存
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
        cacheSelectRowData(0, selectedPlainFieldList);
        this.getCache().remove(CACHE_KEY_IS_INIT);
    }

    /**
     * 获取当前业务实体编码
     *
     * @return 业务实体编码
     */
    private String getEntityNumber() {
        //获取传入的参数，进行初始化赋值
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam("entityNumber");
        DynamicObject entityDo = (DynamicObject) this.getModel().getValue("entitynumber");
        if (entityDo != null) {
            entityNumber = entityDo.getString("number");
        }
        return entityNumber;
    }

    /**
     * 树节点单击事件
     *
     * @param treeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String entityKey = (String) treeNodeEvent.getNodeId();
        log.info("#####treeNodeClick entityKey : {}" + entityKey);
        Entity entity = this.getEntityFromCache(entityKey);
        if (entity != null) {
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity, 0);
        }
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    /**
     * 加载数据源-业务模型实体结构
     *
     * @param entityNumber 业务模型实体编码
     * @return EntityCatalog 业务模型实体结构数据
     */
    private EntityCatalog loadDatasourceModelData(String entityNumber) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        EntityCatalog entityEntityCatalog = new EntityCatalog();
        entityEntityCatalog.setId(entityNumber);
        entityEntityCatalog.setText(mainEntityType.getName());
        entityEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        entityEntityCatalog.setParentid(mainEntityType.getAppId());
        Entity entity = getEntityStructByMainEntityType(entityEntityCatalog, mainEntityType);

        String bizAppNumber = mainEntityType.getBizAppNumber();
        QFilter filter = new QFilter("number", "=", bizAppNumber);
        DynamicObject bizAppDo =
                QueryServiceHelper.queryOne("bos_devportal_bizapp",
                        "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible",
                        filter.toArray());
        String bizAppId = bizAppDo.getString("id");
        String bizCloudId = bizAppDo.getString("bizcloud");

        DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID(bizCloudId);
        EntityCatalog allEntityCatalog = new EntityCatalog();
        allEntityCatalog.setId("0");
        allEntityCatalog.setParentid("0");
        allEntityCatalog.setText("全部");
        allEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        allEntityCatalog.setEntity(null);
        allEntityCatalog.setChildren(null);

        List<EntityCatalog> bizCloudEntityCatalogList = new ArrayList<>();
        EntityCatalog bizCloudCatalog = new EntityCatalog();
        bizCloudCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizCloudCatalog.setId(bizCloudDo.getString("id"));
        bizCloudCatalog.setParentid("0");
        bizCloudCatalog.setText(bizCloudDo.getString("name"));
        bizCloudCatalog.setEntity(null);

        List<EntityCatalog> bizAppEntityCatalogList = new ArrayList<>();
        EntityCatalog bizAppEntityCatalog = new EntityCatalog();
        bizAppEntityCatalog.setId(bizAppId);
        bizAppEntityCatalog.setParentid(bizCloudId);
        bizAppEntityCatalog.setText(bizAppDo.getString("name"));
        bizAppEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizAppEntityCatalog.setEntity(null);

        List<EntityCatalog> bizObjectList = new ArrayList<>();
        EntityCatalog bizObjectEntityCatalog = new EntityCatalog();
        bizObjectEntityCatalog.setId(entityNumber);
        bizObjectEntityCatalog.setParentid(bizAppId);
        bizObjectEntityCatalog.setText(mainEntityType.getDisplayName().getLocaleValue());
        bizObjectEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        bizObjectEntityCatalog.setEntity(entity);
        bizObjectEntityCatalog.setChildren(null);
        bizObjectList.add(bizObjectEntityCatalog);

        if (!CollectionUtils.isEmpty(bizObjectList)) {
            bizAppEntityCatalog.setChildren(bizObjectList);
            bizAppEntityCatalogList.add(bizAppEntityCatalog);
        }
        if (!CollectionUtils.isEmpty(bizAppEntityCatalogList)) {
            bizCloudCatalog.setChildren(bizAppEntityCatalogList);
        }
        if (!CollectionUtils.isEmpty(bizCloudCatalog.getChildren())) {
            bizCloudEntityCatalogList.add(bizCloudCatalog);
        }
        allEntityCatalog.setChildren(bizCloudEntityCatalogList);

        return allEntityCatalog;
    }

    /**
     * 根据实体编码加载业务模型数据
     *
     * @param entityNumber 实体编码
     */
    private void loadModelData(String entityNumber) {
        //设置当选择所选的实体编码时，自动带出
        this.updateBizObjValue(entityNumber);
        //先隐藏实体信息面板和树面板
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
        if (StringUtils.isNotEmpty(entityNumber)) {
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            //根据实体模型数据获取树，并初始化字段面板
            EntityCatalog entityCatalog = loadDatasourceModelData(entityNumber);
            boolean showEntityNumber = (boolean) this.getModel().getValue(KEY_SHOW_ENTITY_NUMBER);
            TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
            tv.deleteAllNodes();
            String rootId = entityCatalog.getId();
            TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin"), Boolean.TRUE);
            rootNode.setIsOpened(true);
            Entity initEntity = null;
            TreeNode initTreeNode = null;
            List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
            Map<String, String> cache = new HashMap<>();
            List<String> allEntityKeyList = new ArrayList<>();
            for (EntityCatalog bizCloudEntityCatalog : bizCloudList) {
                TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(), bizCloudEntityCatalog.getKey(),
                        bizCloudEntityCatalog.getText(), Boolean.TRUE);
                tn1.setIcon("kdfont kdfont-jiaoben_yewuyun");
                tn1.setIsOpened(true);
                List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
                for (EntityCatalog appEntityCatalog : appList) {
                    TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(), appEntityCatalog.getKey(),
                            appEntityCatalog.getText(), Boolean.TRUE);
                    tn2.setIsOpened(true);
                    tn2.setIcon("kdfont kdfont-yingyongguanli");
                    List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                    for (EntityCatalog entityEntityCatalog : entityList) {
                        Entity entity = entityEntityCatalog.getEntity();
                        if (entity == null) {
                            continue;
                        }
                        String entityKey = entity.getKey();
                        String entityId = entity.getId();
                        String entityName = entityEntityCatalog.getText();
                        if (showEntityNumber) {
                            entityName = String.format("%s(%s)", entityName, entityId);
                        }
                        allEntityKeyList.add(entityKey);
                        TreeNode tn3 = new TreeNode(entityEntityCatalog.getParentid(), entityKey,
                                entityName, Boolean.TRUE);
                        tn2.addChild(tn3);
                        tn3.setIsOpened(true);
                        if (initEntity == null) {
                            initEntity = entity;
                            initTreeNode = tn3;
                            //数据初始化
                            initPlainFieldCache();
                            initEntityFieldData(initEntity, 0);
                        }
                        entity.setEntityId(entity.getId());
                        putEntityToCache(cache, entity);
                        List<Entity> entityChildrenList = entity.getChildren();
                        if (!CollectionUtils.isEmpty(entityChildrenList)) {
                            for (Entity childrenEntity : entityChildrenList) {
                                allEntityKeyList.add(childrenEntity.getKey());
                                childrenEntity.setEntityId(entity.getId());
                                this.putEntityToCache(cache, childrenEntity);
                                List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                                boolean isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren()) ? true : false;
                                String childrenEntityId = childrenEntity.getId();
                                String childrenEntityName = childrenEntity.getName();
                                if (showEntityNumber) {
                                    childrenEntityName = String.format("%s(%s)", childrenEntityName, childrenEntityId);
                                }
                                TreeNode tn4 = new TreeNode(entity.getKey(), childrenEntity.getKey(), childrenEntityName, isParent);
                                tn3.addChild(tn4);
                                tn4.setIsOpened(true);
                                if (!CollectionUtils.isEmpty(subEntityChildrenList)) {
                                    for (Entity subChildrenEntity : subEntityChildrenList) {
                                        allEntityKeyList.add(subChildrenEntity.getKey());
                                        subChildrenEntity.setEntityId(entity.getId());
                                        this.putEntityToCache(cache, subChildrenEntity);
                                        List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
                                        boolean subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList) ? true : false;
                                        String subChildrenEntityId = subChildrenEntity.getId();
                                        String subChildrenEntityName = subChildrenEntity.getName();
                                        if (showEntityNumber) {
                                            subChildrenEntityName = String.format("%s(%s)", subChildrenEntityName, subChildrenEntityId);
                                        }
                                        TreeNode tn5 = new TreeNode(entity.getKey(), subChildrenEntity.getKey(),
                                                subChildrenEntityName, subEntityIsParent);
                                        tn4.addChild(tn5);
                                        tn5.setIsOpened(true);
                                    }
                                }
                            }
                        }
                    }
                    tn1.addChild(tn2);
                }
                rootNode.addChild(tn1);
            }
            getCache().put(CACHE_KEY_ALL_ENTITY_KEY_LIST, allEntityKeyList);
            tv.addNode(rootNode);
            tv.setRootVisible(false);
            if (initTreeNode != null) {
                tv.focusNode(initTreeNode);
            }
            getCache().put(cache);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
        }
    }

    /**
     * 设置业务模型默认值
     *
     * @param entityNumber 业务模型编码
     */
    private void updateBizObjValue(String entityNumber) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", entityNumber).toArray());
            this.getModel().setValue(KEY_BD_ENTITYNUMBER, bosEntityobject);
            this.getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }

    //通过元数据初始化已选字段缓存
    private void initPlainFieldCache() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String metadataStr = (String) fsp.getCustomParam("metadata_tag");
        if (StringUtils.isNotEmpty(metadataStr)) {
            DataSourceMetadata metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);
            String entityNumber = getEntityNumber();
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                Map<String, List<PlainField>> map = plainFieldList.stream().collect(Collectors.groupingBy(PlainField::getEntityKey));
                Set<Map.Entry<String, List<PlainField>>> entries = map.entrySet();
                for (Map.Entry<String, List<PlainField>> entry : entries) {
                    String entityKey = entry.getKey();
                    this.getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, entry.getValue());
                }
            }
        }
    }

    /**
     * 更改业务实体编码的展示形式
     * 使用的是在树上更改的
     */
    private void updateTreeNodes() {
        String entityNumber = getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        //根据实体模型数据
        EntityCatalog entityCatalog = loadDatasourceModelData(entityNumber);
        boolean showEntityNumber = (boolean) this.getModel().getValue(KEY_SHOW_ENTITY_NUMBER);
        TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        List<TreeNodePartialVariables> nodes = new ArrayList<>();
        List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
        for (EntityCatalog bizCloudEntityCatalog : bizCloudList) {
            List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
            for (EntityCatalog appEntityCatalog : appList) {
                List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                for (EntityCatalog entityEntityCatalog : entityList) {
                    Entity entity = entityEntityCatalog.getEntity();
                    if (entity == null) {
                        continue;
                    }
                    String entityKey = entity.getKey();
                    String entityId = entity.getId();
                    String entityName = entityEntityCatalog.getText();
                    if (showEntityNumber) {
                        entityName = String.format("%s(%s)", entityName, entityId);
                    }
                    TreeNodePartialVariables tnpv3 = new TreeNodePartialVariables();
                    tnpv3.setId(entityKey);
                    tnpv3.setText(entityName);
                    nodes.add(tnpv3);
                    List<Entity> entityChildrenList = entity.getChildren();
                    if (!CollectionUtils.isEmpty(entityChildrenList)) {
                        for (Entity childrenEntity : entityChildrenList) {
                            childrenEntity.setEntityId(entity.getId());
                            List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                            String childrenEntityId = childrenEntity.getId();
                            String childrenEntityName = childrenEntity.getName();
                            if (showEntityNumber) {
                                childrenEntityName = String.format("%s(%s)", childrenEntityName, childrenEntityId);
                            }
                            TreeNodePartialVariables tnpv4 = new TreeNodePartialVariables();
                            tnpv4.setId(childrenEntity.getKey());
                            tnpv4.setText(childrenEntityName);
                            nodes.add(tnpv4);
                            if (!CollectionUtils.isEmpty(subEntityChildrenList)) {
                                for (Entity subChildrenEntity : subEntityChildrenList) {
                                    subChildrenEntity.setEntityId(entity.getId());
                                    String subChildrenEntityId = subChildrenEntity.getId();
                                    String subChildrenEntityName = subChildrenEntity.getName();
                                    if (showEntityNumber) {
                                        subChildrenEntityName = String.format("%s(%s)", subChildrenEntityName, subChildrenEntityId);
                                    }
                                    TreeNodePartialVariables tnpv5 = new TreeNodePartialVariables();
                                    tnpv5.setId(subChildrenEntity.getKey());
                                    tnpv5.setText(subChildrenEntityName);
                                    nodes.add(tnpv5);
                                }
                            }
                        }
                    }
                }
            }
        }
        tv.updateNodeProps(nodes);
    }

    /**
     * 初始化实体及字段信息
     *
     * @param entity         实体元数据
     * @param focusRowIndex  焦点行下标
     */
    private void initEntityFieldData(Entity entity, int focusRowIndex) {
        if (entity == null) {
            return;
        }
        //实体基本信息
        Label entityBaseInfoLabel = this.getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
        entityBaseInfoLabel.setText(String.format("%s：%s(%s)", ResManager.loadKDString("实体", "ApplicationConfigPlugin_12", "ai-ids-plugin"), entity.getName(), entity.getId()));
        //实体对应的数据库基本信息
        Label tableBaseInfoLabel = this.getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
        tableBaseInfoLabel.setText(String.format("%s：%s", ResManager.loadKDString("表名", "ApplicationConfigPlugin_13", "ai-ids-plugin"), entity.getTableName()));
        List<Field> fieldList = CommonUtil.emptyIfNull(entity.getFields());
        this.setLabelText(KEY_LABELAP_FIELD_COUNT, String.format("字段数量：%s", fieldList.size()));
        String currEntityKey = entity.getKey();
        this.getCache().put(CACHE_KEY_CURR_ENTITY_KEY, currEntityKey);
        this.getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);

        EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);

        int size = fieldList.size();
        IDataModel dataModel = this.getModel();
        dataModel.batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);

        List<PlainField> selectedPlainFieldList = this.getSelectedPlainFieldList(currEntityKey);
        List<String> selectedFieldKeyList = new ArrayList<>();

        Map<String, PlainField> plainFieldMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
            selectedFieldKeyList = selectedPlainFieldList.stream().map(PlainField::getFieldKey).collect(Collectors.toList());
            plainFieldMap = selectedPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
        }
        int[] selectRows = new int[selectedFieldKeyList.size()];
        int selectRowIndex = 0;
        List<PlainField> allPlainFieldList = new ArrayList<>(10);
        for (int i = 0; i < fieldList.size(); i++) {
            Field field = fieldList.get(i);
            String fieldName = field.getName();
            String fieldId = field.getFieldName();
            String fieldKey = field.getKey();
            String fieldType = field.getFieldType();
            String displayName = field.getName();
            String fieldRole = this.getFieldRoleByFieldType(fieldType);

            PlainField plainField = plainFieldMap.get(fieldKey);
            if (plainField != null) {
                if (StringUtils.isNotEmpty(plainField.getFieldRole())) {
                    fieldRole = plainField.getFieldRole();
                }
                if (StringUtils.isNotEmpty(plainField.getDisplayName())) {
                    displayName = plainField.getDisplayName();
                }
                if (StringUtils.isNotEmpty(plainField.getFieldType())) {
                    fieldType = plainField.getFieldType();
                }
            }

            if (plainField == null) {
                plainField = new PlainField();
            }
            plainField.setFieldId(fieldId);
            plainField.setFieldKey(fieldKey);
            plainField.setFieldName(fieldName);
            plainField.setFieldType(fieldType);
            plainField.setEntityKey(currEntityKey);
            plainField.setDisplayName(displayName);
            plainField.setFieldRole(fieldRole);
            allPlainFieldList.add(plainField);
            dataModel.setValue("fieldkey", fieldKey, i);
            dataModel.setValue("fieldname", fieldName, i);
            dataModel.setValue("displayname", displayName, i);
            dataModel.setValue("fieldtype", fieldType, i);
            dataModel.setValue("fieldrole", fieldRole, i);
            dataModel.setValue("fieldid", fieldId, i);
            if (selectedFieldKeyList.contains(field.getKey())) {
                selectRows[selectRowIndex++] = i;
            }
            this.getView().setEnable(Boolean.FALSE, i, "fieldkey");
            this.getView().setEnable(Boolean.FALSE, i, "fieldname");
            this.getView().setEnable(Boolean.FALSE, i, "fieldtype");
        }
        this.getCache().put(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + currEntityKey, allPlainFieldList);
        this.getView().updateView(KEY_FIELD_ENTRYENTITY);
        entryGrid.selectRows(Arrays.copyOf(selectRows, selectRowIndex), focusRowIndex);
    }

    /**
     * 根据字段类型获取字段的角色，时间、维度还是指标
     *
     * @param fieldType 字段类型
     * @return 字段的角色
     */
    private String getFieldRoleByFieldType(String fieldType) {
        String fieldRole = FieldRoleEnum.DIM.getId();
        if (StringUtils.isNotEmpty(fieldType)) {
            if (fieldType.equalsIgnoreCase(FieldTypeEnum.DATE.getId()) || fieldType.equalsIgnoreCase(FieldTypeEnum.DATETIME.getId())) {
                fieldRole = FieldRoleEnum.TIME.getId();
            } else if (fieldType.equalsIgnoreCase(FieldTypeEnum.INT.getId()) || fieldType.equalsIgnoreCase(FieldTypeEnum.DECIMAL.getId())) {
                fieldRole = FieldRoleEnum.METRIC.getId();
            } else if (fieldType.equalsIgnoreCase(FieldTypeEnum.LONG.getId()) || fieldType.equalsIgnoreCase(FieldTypeEnum.STRING.getId()) || fieldType.equalsIgnoreCase(FieldTypeEnum.BOOLEAN.getId())) {
                fieldRole = FieldRoleEnum.DIM.getId();
            }
        }
        return fieldRole;
    }

    /**
     * 业务模型字段结构实体解析
     *
     * @param entityCatalog    当前数据源实体
     * @param mainEntityType entityMetadata 实体元数据
     * @return 字段结构实体
     */
    public Entity getEntityStructByMainEntityType(EntityCatalog entityCatalog, MainEntityType mainEntityType) {
        Entity entity = null;
        if (mainEntityType == null || StringUtils.isEmpty(mainEntityType.getAlias())) {
            return entity;
        }
        entity = new Entity();
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();

        Map<String, EntityType> idBillEntityTypeMap = new HashMap<>();
        Map<String, List<EntityType>> idEntryTypeListMap = new HashMap<>();
        Map<String, List<EntityType>> idSubEntityTypeListMap = new HashMap<>();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String key = entry.getKey();
            EntityType entityType = entry.getValue();
            if (entityType instanceof SubEntryType) {
                log.info("#####" + entityType.getName() + "是子单据体");
                String parentName = entityType.getParent().getName();
                List<EntityType> entityTypeList = idSubEntityTypeListMap.getOrDefault(parentName, new ArrayList<>());
                entityTypeList.add(entityType);
                idSubEntityTypeListMap.put(parentName, entityTypeList);
                continue;
            }

            if (entityType instanceof EntryType) {
                log.info("#####" + entityType.getName() + "是单据体");
                String parentName = entityType.getParent().getName();
                List<EntityType> entityTypeList = idEntryTypeListMap.getOrDefault(parentName, new ArrayList<>());
                entityTypeList.add(entityType);
                idEntryTypeListMap.put(parentName, entityTypeList);
                continue;
            }

            if (entityType instanceof BillEntityType) {
                log.info("#####" + entityType.getName() + "是单据头");
                idBillEntityTypeMap.put(key, entityType);
                continue;
            }
        }
        Map<String, List<Field>> entityFieldListMap = new HashMap<>();
        String displayName = "";
        if (mainEntityType.getDisplayName() != null) {
            displayName = mainEntityType.getDisplayName().getLocaleValue();
        }
        getEntityFieldListMap(mainEntityType.getName(), displayName, mainEntityType.getProperties(), entityFieldListMap);
        String keyPrefixId = entityCatalog.getParentid();
        for (Map.Entry<String, EntityType> entry : idBillEntityTypeMap.entrySet()) {
            String billEntityTypeName = entry.getKey();
            EntityType billEntity = entry.getValue();

            String billEntityKey = keyPrefixId + "_" + billEntityTypeName;
            fillEntity(entityCatalog.getParentid(), billEntityKey, entity, billEntity, entityFieldListMap, "");

            List<Entity> entryEntityList = new ArrayList<>();
            List<EntityType> entryTypeList = idEntryTypeListMap.get(billEntityTypeName);
            if (!CollectionUtils.isEmpty(entryTypeList)) {
                for (EntityType entityType : entryTypeList) {
                    String entryName = entityType.getName();
                    Entity entryEntity = new Entity();
                    String entryEntityKey = keyPrefixId + "_" + billEntityTypeName + "_" + entityType.getName();
                    fillEntity(entityType.getParent().getName(), entryEntityKey, entryEntity, entityType, entityFieldListMap, entryName);

                    String entityTypeName = entityType.getName();
                    List<EntityType> subEntityTypeList = idSubEntityTypeListMap.get(entityTypeName);
                    List<Entity> subEntityList = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(subEntityTypeList)) {
                        for (EntityType subEntityType : subEntityTypeList) {
                            String subEntryName = subEntityType.getName();

                            Entity subEntity = new Entity();
                            String subEntityKey = keyPrefixId + "_" + billEntityTypeName + "_" + entityTypeName + "_" + subEntityType.getName();
                            fillEntity(subEntityType.getParent().getName(), subEntityKey, subEntity, subEntityType, entityFieldListMap, entryName + "." + subEntryName);

                            List<Field> subEntityFieldList = subEntity.getFields();
                            subEntity.setFields(subEntityFieldList);
                            subEntity.setChildren(new ArrayList<>());

                            if (StringUtils.isNotEmpty(subEntity.getTableName())) {
                                subEntityList.add(subEntity);
                            }
                        }
                    }
                    List<Field> entryEntityFieldList = entryEntity.getFields();
                    entryEntity.setFields(entryEntityFieldList);
                    entryEntity.setChildren(subEntityList);

                    if (StringUtils.isNotEmpty(entryEntity.getTableName())) {
                        entryEntityList.add(entryEntity);
                    }
                }
            }
            entity.setChildren(entryEntityList);
        }
        entityCatalog.setEntity(entity);

        return entity;
    }

    /**
     * 获取父实体的Id
     */
    private String getParentEntityId(IDataEntityType dataEntityType) {
        String parentId = "";
        while (dataEntityType != null) {
            String pid = dataEntityType.getName();
            if (StringUtils.isEmpty(parentId)) {
                parentId = pid;
            } else {
                parentId = String.format("%s.%s", pid, parentId);
            }
            dataEntityType = dataEntityType.getParent();
        }
        if (!StringUtils.contains(parentId, '.')) {
            parentId = "";
        } else {
            parentId = parentId.substring(parentId.indexOf('.') + 1);
        }
        return parentId;
    }

    /**
     * 设置实体字段信息
     *
     * @param entityName
     * @param entityDisplayName
     * @param properties
     * @param entityFieldListMap
     */
    private void getEntityFieldListMap(String entityName, String entityDisplayName, DataEntityPropertyCollection properties, Map<String, List<Field>> entityFieldListMap) {
        List<Field> fieldList = new ArrayList<>();

        List<String> keyList = new ArrayList<>();
        for (IDataEntityProperty dp : properties) {
            if (dp.getName().contains("f7")) {
                log.info("");
            }
            String parentEntityId = getParentEntityId(dp.getParent());
            if (dp instanceof EntryProp) {
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if (entry.getDisplayName() != null) {
                    displayName = entry.getDisplayName().getLocaleValue();
                }
                getEntityFieldListMap(entry.getName(), displayName, entryProperties, entityFieldListMap);
            } else {
                if (!canShow(dp)) {
                    continue;
                }
                String originKey = dp.getName();
                String mainKey = originKey;
                String pkName = "";
                if (dp.getParent() != null && dp.getParent().getPrimaryKey() != null) {
                    pkName = dp.getParent().getPrimaryKey().getName();
                }
                String mainDisplayName = getDisplayName(dp);
                if (StringUtils.equalsIgnoreCase(pkName, mainKey) && StringUtils.isNotEmpty(entityDisplayName)) {
                    mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
                }
                if (StringUtils.isNotEmpty(parentEntityId)) {
                    mainKey = String.format("%s.%s", parentEntityId, mainKey);
                }

                String mainName = dp.getAlias();
                if (StringUtils.isEmpty(mainName)) {
                    mainName = mainKey.replaceAll("\\.", "_");
                }
                if (originKey.equalsIgnoreCase("id") || originKey.equalsIgnoreCase("seq")) {
                    if (StringUtils.isNotEmpty(parentEntityId)) {
                        mainName = String.format("f%s_%s", entityName, originKey);
                    }
                } else {
                    mainName = String.format("f%s", originKey);
                }
                mainName = mainName.toLowerCase();
                if (dp instanceof BasedataProp) {
                    if (dp.getName().contains("f7")) {
                        log.info("");
                    }
                    BasedataProp bd = (BasedataProp) dp;
                    DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                    DataEntityPropertyCollection subPS = ref.getProperties();
                    String baseEntityName = bd.getBaseEntityId();
                    String baseEntityDisplayName = baseEntityName;

                    if (StringUtils.isNotEmpty(baseEntityName)) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                        if (dataEntityType != null && dataEntityType.getDisplayName() != null) {
                            baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                        }
                    }
                    for (IDataEntityProperty subDP : subPS) {
                        if (!canShow(subDP)) {
                            continue;
                        }
                        String fieldType = EntityUtils.getFieldTypeNameByDp(subDP);
                        String subKey = subDP.getName();
                        String subDisplayName = getDisplayName(subDP);

                        String subName = subDP.getAlias();
                        if (StringUtils.isEmpty(subName)) {
                            subName = subKey.replaceAll("\\.", "_");
                        }

                        Field field = new Field();
                        field.setEnumKv(null);
                        field.setName(String.format("%s.%s", mainDisplayName, subDisplayName));
                        if (StringUtils.equalsIgnoreCase("id", subKey)) {
                            field.setRefEntityId(baseEntityName);
                            field.setRefEntityName(baseEntityDisplayName);
                        }
                        field.setFieldName(String.format("%s.%s", mainKey, subKey));

                        String key = String.format("%s_%s", mainName, subName);
                        key = key.toLowerCase();
                        field.setKey(key);
                        field.setFieldType(fieldType);
                        field.setBaseFieldKey(null);
                        if (!keyList.contains(field.getKey())) {
                            fieldList.add(field);
                            keyList.add(field.getKey());
                        }
                    }
                } else {
                    if (dp.isDbIgnore()) {
                        continue;
                    }
                    String fieldType = EntityUtils.getFieldTypeNameByDp(dp);
                    Field field = new Field();
                    field.setEnumKv(null);
                    field.setName(mainDisplayName);
                    field.setFieldName(mainKey);
                    field.setKey(mainName);
                    field.setFieldType(fieldType);
                    field.setBaseFieldKey(null);
                    if (!keyList.contains(field.getKey())) {
                        fieldList.add(field);
                        keyList.add(field.getKey());
                    }
                }
            }
        }
        entityFieldListMap.put(entityName, fieldList);
    }

    private boolean canShow(IDataEntityProperty dp) {
        return !(dp instanceof DynamicLocaleProperty) && StringUtils.isNotEmpty(dp.getAlias());
    }

    /**
     * 获取本地化的显示值
     *
     * @param dp
     * @return
     */
    private String getDisplayName(IDataEntityProperty dp) {
        LocaleString displayName = dp.getDisplayName();
        if (displayName != null) {
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }

    /**
     * 填充实体信息
     */
    private Field fillEntity(String parentId, String entityKey, Entity entity, EntityType entityType,
                            Map<String, List<Field>> entityIdFieldListMap, String rootName) {
        String entityNumber = entityType.getName();
        List<Field> fieldList = entityIdFieldListMap.get(entityNumber);
        String entityName = entityType.getDisplayName().getLocaleValue();
        //实体的ID
        entity.setId(entityNumber);
        //实体标识
        entity.setKey(entityKey);
        //实体名称
        entity.setName(entityName);
        //增量更新方式
        entity.setUploadType(UploadTypeEnum.ALL.getKey());
        //增量更新字段key
        entity.setIncrementField(null);
        //父实体Id
        entity.setParentId(parentId);
        Field pkField = getPkField(entityType, rootName);
        if (pkField != null) {
            //主键字段名称
            entity.setPkFieldName(pkField.getFieldName());
            //主键字段类型
            entity.setPkFieldType(pkField.getFieldType());
        }

        //关联表名
        entity.setTableName(entityType.getAlias());
        //是否是单据组
        entity.setIsFormGroup(0);
        entity.setFields(fieldList);
        entity.setChildren(null);
        return pkField;
    }

    /**
     * 实体类型PK值
     *
     * @param entityType
     * @param rootName
     * @return
     */
    private Field getPkField(EntityType entityType, String rootName) {
        String primaryKey = entityType.getPrimaryKey().getAlias();
        String primaryFieldName = entityType.getPrimaryKey().getName();

        if (StringUtils.isNotEmpty(rootName)) {
            primaryFieldName = rootName + "." + primaryFieldName;
        }
        String pkFieldType = EntityUtils.getFieldTypeNameByDbType(entityType.getPrimaryKey().getDbType());
        //构造主键字段信息
        Field pkField = new Field();
        pkField.setKey(primaryKey);
        pkField.setBaseFieldKey(null);
        pkField.setEnumKv(null);
        pkField.setFieldName(primaryFieldName);
        pkField.setName(entityType.getDisplayName().getLocaleValue());
        pkField.setFieldType(pkFieldType);
        return pkField;
    }

    /**
     * 移除选择的字段-暂时不做处理
     * @param f7SelectedListRemoveEvent
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {

    }

    /**
     * 已选字段排序-暂时不做处理
     * @param f7SelectedListSortEvent
     */
    @Override
    public void sort(F7SelectedListSortEvent f7SelectedListSortEvent) {

    }
}
