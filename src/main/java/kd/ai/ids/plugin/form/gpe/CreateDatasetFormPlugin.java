/*
 * Drives a dataset-creation form. Choosing an entity in the datasource field builds a catalog tree
 * with a business cloud, a business app and the entity with its child entities. The clicked
 * entity's fields are listed in an entry grid, and sample rows are previewed for the fields the
 * user ticks. loadDatasourceModelData assembles the catalog, and loadModelData turns it into tree
 * nodes and caches each entity as JSON under its key. treeNodeClick and initEntityFieldData read
 * that cache back to refill the grid. The page cache is the shared state: it holds the current
 * entity key, one selected-field list per entity key, and the list of all entity keys. The grid's
 * selection listener writes those lists, and previewData merges them, queries up to 100 rows and
 * opens the preview form inside a container.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.Field;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.XtypeEnum;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered as tree-query, tree-click and before-bind listener; of these callbacks only
 * treeNodeClick does any work, queryTreeNodeChildren and beforeBindData are empty.
 */
public class CreateDatasetFormPlugin extends BaseFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, BeforeBindDataListener {
    /**
     * 选择的数据源
     */
    private static final String KEY_COMBO_DATASOURCE = "datasource";

    /**
     * 预览按钮
     */
    private static final String KEY_BAR_PREVIEW = "barpreview";

    /**
     * 保存按钮
     */
    private static final String KEY_BAR_SAVE = "barsave";

    /**
     * 空的页面提示
     */
    private static final String KEY_FLEX_EMPTY = "flexempty";

    /**
     * 模型结构信息区域
     */
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";

    /**
     * 业务对象的基本信息
     */
    private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";

    /**
     * 实体的基本信息
     */
    private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";

    /**
     * 字段数量信息
     */
    private static final String KEY_LABELAP_FIELD_COUNT = "labelapfieldcount";

    /**
     * 模型的树结构数据
     */
    private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";

    /**
     * 记录当前选择的数据model Key
     */
    private static final String CACHE_KEY_CURR_ENTITY_KEY = "currEntityKey";

    /**
     * 记录已选择的字段
     */
    private static final String CACHE_KEY_SELECTED_FIELD_LIST_PREFIX = "selectedFieldList_";

    /**
     * 记录所有业务模型的Key
     */
    private static final String CACHE_KEY_ALL_ENTITY_KEY_LIST = "allEntityKey";

    /**
     * 字段分录
     */
    private static final String KEY_ENTRYENTITY = "entryentity";


    /**
     * 字段名称
     */
    private static final String KEY_FIELD_NAME = "fieldname";

    /**
     * 字段
     */
    private static final String KEY_FIELD_KEY = "fieldkey";

    /**
     * 字段描述
     */
    private static final String KEY_FIELD_COMMENT = "fieldcomment";


    /**
     * 数据预览面板
     */
    private static final String KEY_FLEX_PREVIEWWRAP = "flexpreviewwrap";

    /**
     * 数据预览面板Flex
     */
    private static final String KEY_FLEX_PREVIEW = "flexpreview";

    /**
     * 关闭预览按钮
     */
    private static final String KEY_VECTORAP_CLOSE = "vectorapclose";

    /**
     * 数量信息
     */
    private static final String KEY_LABELAP_COUNT = "labelapcount";


    /**
     * Key of the entity whose fields the grid currently shows; it is written only by
     * initEntityFieldData.
     */
    public String getCurrEntityKey() {
        return this.getCache().get(CACHE_KEY_CURR_ENTITY_KEY);
    }

    /**
     * Each entity key has its own list, so ticks made on one tree node survive switching to
     * another node and back; the list is rewritten whole on every grid selection change.
     */
    public List<Field> getSelectedFieldList(String entityKey) {
        return this.getCache().getAsList(CACHE_KEY_SELECTED_FIELD_LIST_PREFIX + entityKey, Field.class);
    }

    /**
     * Written by loadModelData on each tree load, so previewData reads selections only for
     * entities of the datasource currently shown.
     */
    public List<String> getAllEntityKeyList() {
        return this.getCache().getAsList(CACHE_KEY_ALL_ENTITY_KEY_LIST, String.class);
    }

    private void putEntityToCache(Map<String, String> data, Entity entity){
        // Stores the entity without its children list; loadModelData caches each child separately
        // under its own key, so every cached value holds a single level.
        JSONObject entityJo = (JSONObject) JSON.toJSON(entity);
        entityJo.remove("children");
        // Writes into the caller's map rather than the page cache, so loadModelData can put every
        // entry in one call after the tree walk.
        data.put("EntityCache_" + entity.getKey(), entityJo.toJSONString());
    }

    private Entity getEntityFromCache(String entityKey){
        // Yields null for a node id no entity was cached under; treeNodeClick then does nothing.
        String s = this.getCache().get("EntityCache_" + entityKey);
        if(StringUtils.isEmpty(s)){
            return null;
        }
        return JSON.parseObject(s, Entity.class);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        // The listener maps the grid's selected row indexes back to Field objects and stores them
        // for the current entity.
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
            @Override
            public void selectRowsChange(SelectRowsEvent evt) {
                SelectRowsEventListener.super.selectRowsChange(evt);
                EntryGrid entryGrid = (EntryGrid) evt.getSource();
                int[] selectRows = entryGrid.getSelectRows();
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                String currEntityKey = getCurrEntityKey();
                // A fresh list replaces the stored one, so deselecting every row stores an empty
                // list instead of keeping the old selection.
                List<Field> selectedFieldList = new ArrayList<>();
                if(selectRows !=null && selectRows.length>0){
                    for(int rowIndex :selectRows){
                        DynamicObject rowDo = dataEntitys[rowIndex];
                        String fieldName = rowDo.getString(KEY_FIELD_NAME);
                        String fieldKey = rowDo.getString(KEY_FIELD_KEY);
                        String fieldComment = rowDo.getString(KEY_FIELD_COMMENT);
                        Field field = new Field();
                        // Columns are read crosswise to restore the original Field: a field with
                        // key a and fieldName b was written as fieldname=a, fieldkey=b, so here
                        // fieldKey b becomes fieldName and fieldName a becomes key.
                        field.setFieldName(fieldKey);
                        field.setKey(fieldName);
                        field.setName(fieldComment);
                        selectedFieldList.add(field);
                    }
                }
                // Stored under the current entity key, which initEntityFieldData sets before it
                // fills the grid rows.
                getCache().put(CACHE_KEY_SELECTED_FIELD_LIST_PREFIX+currEntityKey, selectedFieldList);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册
        TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        // Node clicks reach treeNodeClick; the close icon goes to click and toolbar items go to
        // itemClick.
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
        addClickListeners(KEY_VECTORAP_CLOSE);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        RequestContext.get();
        String itemKey = evt.getItemKey();
        // Preview builds and shows the sample; save only shows a tip and persists nothing here.
        if(StringUtils.equalsIgnoreCase(itemKey, KEY_BAR_PREVIEW)){
            previewData();
        }else if(StringUtils.equalsIgnoreCase(itemKey, KEY_BAR_SAVE)){
            this.getView().showTipNotification("save");
        }
    }

    /**
     * 属性变化时触发
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the datasource field reacts; a cleared value gives an empty number, which makes
        // loadDatasourceModelData show the empty panel instead of the tree.
        if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_DATASOURCE)) {
            DynamicObject newDo = (DynamicObject) changeData[0].getNewValue();
            String datasource = newDo != null ? newDo.getString("number") : "";
            loadDatasourceModelData(datasource);
        }
    }

    /**
     * 绑定事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            case KEY_VECTORAP_CLOSE:
                // Closing only hides the preview wrapper panel.
                this.getView().setVisible(false, new String[]{KEY_FLEX_PREVIEWWRAP});
                break;
        }
    }

    private void previewData(){
        // Only keys of the current tree are read, so selections cached under keys from another
        // datasource's tree are not included.
        List<String> allEntityKeyList = getAllEntityKeyList();
        List<Field> allFieldList = new ArrayList<>();
        for(String entityKey :allEntityKeyList){
            List<Field> selectedFieldList = this.getSelectedFieldList(entityKey);
            if(CollectionUtils.isNotEmpty(selectedFieldList)){
                allFieldList.addAll(selectedFieldList);
            }
        }
        // 没有选择任何字段
        if(CollectionUtils.isEmpty(allFieldList)){
            this.getView().showTipNotification("请先选择要预览的字段");
            return;
        }
        // 去重
        List<String> fieldKeyList = allFieldList.stream().map(Field::getFieldName).distinct().collect(Collectors.toList());
        String selectFields = StringUtils.join(fieldKeyList, ",");
        // Queries the main datasource entity with no filter and no ordering, capped at 100 rows.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getDatasource(), selectFields, null, null, 100);
        JSONArray dataJa = new JSONArray();
        int count = 0;
        if(doc !=null && doc.size()>0){
            for(DynamicObject dynamicObject:doc){
                JSONObject rowJo = new JSONObject();
                // Walks the full, undeduplicated list: each output row is keyed by Field.key and
                // valued from the column named by Field.fieldName, so a field listed twice just
                // overwrites its own entry.
                for(int i=0; i<allFieldList.size();i++){
                    Field field = allFieldList.get(i);
                    String fieldKey = field.getFieldName();
                    rowJo.put(field.getKey(), dynamicObject.get(fieldKey));
                }
                dataJa.add(rowJo);
            }
            // count equals the rows returned, so it is at most 100, and it stays 0 when the query
            // yields nothing.
            count = doc.size();
        }
        // The wrapper is shown and the count label set even without rows, so an empty result still
        // opens the preview showing (0条).
        this.getView().setVisible(true, new String[]{KEY_FLEX_PREVIEWWRAP});
        this.setLabelText(KEY_LABELAP_COUNT, String.format("(%s条)", count));
        // 子页面
        Map<String, Object> customParams = new HashMap<>();
        // The child form gets the field list and rows as JSON strings through custom parameters
        // and is rendered inside the preview flex panel rather than in a new window.
        customParams.put("fields", JSONObject.toJSONString(allFieldList));
        customParams.put("data", JSONObject.toJSONString(dataJa));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_PREVIEW_DATA.getId());
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setTargetKey(KEY_FLEX_PREVIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 新建单据时触发
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    /**
     * 单据初始化完成后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // All three panels start hidden; loadDatasourceModelData then shows either the tree panel
        // or the empty panel.
        this.getView().setVisible(false, new String[]{KEY_FLEX_ENTITY_STRUCTURE,KEY_FLEX_EMPTY, KEY_FLEX_PREVIEWWRAP});
        // The number field is filled with placeholder text.
        this.getModel().setValue("number", "自动生成");
        // Builds the tree at once when the datasource field already holds a default value;
        // otherwise the empty panel is shown.
        String datasource = getDatasource();
        loadDatasourceModelData(datasource);
    }

    /**
     * 获取选择的数据源
     * @return
     */
    private String getDatasource(){
        // Returns the chosen datasource's number, or an empty string when none is chosen.
        DynamicObject datasourceDo = (DynamicObject) this.getModel().getValue(KEY_COMBO_DATASOURCE);
        String datasource = "";
        if(datasourceDo !=null){
            datasource = datasourceDo.getString("number");
        }
        return datasource;
    }

    /**
     * treeview节点点击时
     * @param treeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // Entity-level node ids are entity keys, as set in loadModelData, so the id doubles as the
        // cache key; the cached copy lacks children, which initEntityFieldData does not need.
        String entityKey = (String) treeNodeEvent.getNodeId();
        log.info("#####treeNodeClick entityKey : {}", entityKey);
        Entity entity = getEntityFromCache(entityKey);
        if(entity!=null){
            log.info("##### entity:{}", JSONObject.toJSONString(entity));
            initEntityFieldData(entity);
        }
    }

    /**
     * treeView 查询刷新
     * @param treeNodeEvent
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    /**
     * 单据视图加载数据前调用
     *
     * @param beforeBindDataEvent
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    /**
     * 加载数据实体对象的结构数据
     *
     * @param datasource 数据实体的Number
     */
    private void loadDatasourceModelData(String datasource) {
        // A non-empty number builds the tree; an empty one falls through to show the empty-page
        // panel.
        if (StringUtils.isNotEmpty(datasource)) {
            this.getView().setVisible(false, new String[]{KEY_FLEX_EMPTY});
            this.getView().setVisible(true, new String[]{KEY_FLEX_ENTITY_STRUCTURE});
            // The entity's metadata supplies the name, app id, business app number and display
            // name used below.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(datasource);
            EntityCatalog entityEntityCatalog = new EntityCatalog();
            entityEntityCatalog.setId(datasource);
            entityEntityCatalog.setText(mainEntityType.getName());
            entityEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
            entityEntityCatalog.setParentid(mainEntityType.getAppId());

            // The entity structure with fields and child entities comes from the tenant model
            // service; this catalog is only its input and is not placed in the tree.
            Entity entity = tenantModelService().getEntityStructByMainEntityType(entityEntityCatalog, mainEntityType);

            String bizAppNumber = mainEntityType.getBizAppNumber();
            QFilter filter = new QFilter("number", "=", bizAppNumber);
            // Looks up the business app by number to get its id and business cloud id; these
            // become the parent ids linking the app and cloud catalog levels.
            DynamicObject bizAppDo = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible", filter.toArray());
            String bizAppId = bizAppDo.getString("id");
            String bizCloudId = bizAppDo.getString("bizcloud");

            DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID(bizCloudId);

            EntityCatalog allEntityCatalog = new EntityCatalog();
            // The root catalog uses id and parent id "0", and the cloud catalog points to it
            // through parent id "0".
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
            bizObjectEntityCatalog.setId(datasource);
            bizObjectEntityCatalog.setParentid(bizAppId);
            bizObjectEntityCatalog.setText(mainEntityType.getDisplayName().getLocaleValue());
            bizObjectEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
            bizObjectEntityCatalog.setEntity(entity);
            bizObjectEntityCatalog.setChildren(null);
            bizObjectList.add(bizObjectEntityCatalog);

            // Each list was just given one element, so these checks always pass and the result is
            // the single chain all, cloud, app, entity.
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
            loadModelData(allEntityCatalog);
            // Returning here skips the empty-panel branch below.
            return;
        }
        this.getView().setVisible(false, new String[]{KEY_FLEX_ENTITY_STRUCTURE});
        this.getView().setVisible(true, new String[]{KEY_FLEX_EMPTY});
    }

    /**
     * 加载到模型结构树图上面去
     * @param entityCatalog
     */
    private void loadModelData(EntityCatalog entityCatalog){
        // 获取tree
        TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        // Clears the old tree so switching datasources does not stack nodes.
        tv.deleteAllNodes();
        String rootId = entityCatalog.getId();
        // The root takes the catalog id but a fixed localized label, and setRootVisible(false)
        // later hides it, so cloud nodes appear at top level.
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-ids-plugin",new Object[0]), Boolean.TRUE);
        rootNode.setIsOpened(true);

        Entity initEntity = null;
        TreeNode initTreeNode = null;

        List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
        // 缓存的Entity
        Map<String, String> cache = new HashMap<>();
        // 所有Entity的key
        List<String> allEntityKeyList = new ArrayList<>();
        // Walks cloud, app and entity catalogs in order; an entity catalog without an Entity is
        // skipped and gets no tree node.
        for(EntityCatalog bizCloudEntityCatalog : bizCloudList){
            TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(), bizCloudEntityCatalog.getKey(), bizCloudEntityCatalog.getText(), true);
            tn1.setIcon("folder");
            tn1.setIsOpened(true);
            List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
            for(EntityCatalog appEntityCatalog : appList){
                TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(), appEntityCatalog.getKey(), appEntityCatalog.getText(), true);
                tn2.setIsOpened(true);
                List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                for(EntityCatalog entityEntityCatalog: entityList){
                    Entity entity = entityEntityCatalog.getEntity();
                    if(entity ==null){
                        continue;
                    }
                    String entityKey = entity.getKey();
                    allEntityKeyList.add(entityKey);
                    // The node id is the entity key, which treeNodeClick reads back as the cache
                    // key.
                    TreeNode tn3 = new TreeNode(entityEntityCatalog.getParentid(), entityKey, entityEntityCatalog.getText(), true);
                    tn2.addChild(tn3);
                    tn3.setIsOpened(true);
                    // The first entity met fills the grid, and its node is focused once the tree
                    // is added, so the page opens with fields shown.
                    if(initEntity == null){
                        initEntity = entity;
                        initTreeNode = tn3;
                        // 初始化实体的字段信息
                        this.initEntityFieldData(initEntity);
                    }
                    // Every level records the top entity's id as entityId: the entity itself, and
                    // each child and grandchild copy it from entity.getId().
                    entity.setEntityId(entity.getId());
                    this.putEntityToCache(cache, entity);
                    List<Entity> entityChildrenList = entity.getChildren();
                    if(!CollectionUtils.isEmpty(entityChildrenList)){
                        // Child entities get nodes under the entity node and are cached and listed
                        // like the entity itself.
                        for(Entity childrenEntity:entityChildrenList){
                            allEntityKeyList.add(childrenEntity.getKey());
                            childrenEntity.setEntityId(entity.getId());
                            this.putEntityToCache(cache, childrenEntity);
                            List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                            boolean isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren());
                            // isParent marks whether the child has entities below it.
                            TreeNode tn4 = new TreeNode(entity.getKey(), childrenEntity.getKey(), childrenEntity.getName(), isParent);
                            tn3.addChild(tn4);
                            tn4.setIsOpened(true);
                            if(!CollectionUtils.isEmpty(subEntityChildrenList)){
                                // Only two levels below the entity become nodes; a third level
                                // only sets the grandchild's isParent flag and is neither cached
                                // nor listed.
                                for(Entity subChildrenEntity:subEntityChildrenList){
                                    allEntityKeyList.add(subChildrenEntity.getKey());
                                    subChildrenEntity.setEntityId(entity.getId());
                                    this.putEntityToCache(cache, subChildrenEntity);
                                    List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
                                    boolean subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList);
                                    TreeNode tn5 = new TreeNode(entity.getKey(), subChildrenEntity.getKey(), subChildrenEntity.getName(), subEntityIsParent);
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

        // Replaces the key list from any earlier datasource; previewData iterates exactly this
        // list.
        this.getCache().put(CACHE_KEY_ALL_ENTITY_KEY_LIST, allEntityKeyList);

        tv.addNode(rootNode);
        tv.setRootVisible(false);
        // initTreeNode stays null when no catalog carried an entity; then nothing is focused and
        // the grid is not refilled.
        if(initTreeNode!=null){
            tv.focusNode(initTreeNode);
        }
        // Entity JSON entries land after initEntityFieldData already ran for the first entity,
        // which works because that call uses the entity object directly.
        this.getCache().put(cache);
    }

    /**
     * 初始化右侧字段信息
     * @param entity
     */
    private void initEntityFieldData(Entity entity){
        // A null entity leaves labels, grid and current key untouched.
        if(entity ==null){
            return;
        }
        // 业务对象基本信息
        Label entityBaseInfoLabel = this.getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
        // This label shows the entity name and id; the next shows its table name.
        entityBaseInfoLabel.setText(String.format("%s：%s(%s)", ResManager.loadKDString("业务对象",  "ApplicationConfigPlugin_12", "ai-ids-plugin", new Object[0]), entity.getName(), entity.getId()));
        // 实体基本信息
        Label tableBaseInfoLabel = this.getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
        tableBaseInfoLabel.setText(String.format("%s：%s",  ResManager.loadKDString("表名",  "ApplicationConfigPlugin_13", "ai-ids-plugin", new Object[0]), entity.getTableName()));

        // The field count label counts this list, which also sets how many grid rows are created.
        List<Field> fieldList = CommonUtil.emptyIfNull(entity.getFields());
        // 字段数量
        this.setLabelText(KEY_LABELAP_FIELD_COUNT, String.format("字段数量：%s", fieldList.size()));

        // Set before the grid is refilled so later selection changes are stored under this entity.
        String currEntityKey = entity.getKey();
        getCache().put(
                CACHE_KEY_CURR_ENTITY_KEY, currEntityKey
        );

        // 清空字段分录
        this.getModel().deleteEntryData(KEY_ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        int size = fieldList.size();
        IDataModel dataModel = this.getModel();
        // One row per field is created in a single batch and then filled by index below.
        dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY,size);
        // Earlier ticks for this entity are matched by Field.key to restore the selection; e.g.
        // stored keys b against fields a, b, c select row 1.
        List<Field> selectedFieldList = this.getSelectedFieldList(currEntityKey);
        List<String> selectedFieldKeyList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(selectedFieldList)){
            selectedFieldKeyList = selectedFieldList.stream().map(Field::getKey).collect(Collectors.toList());
        }
        // Sized by the number of stored keys; each matching field fills the next slot in field
        // order.
        int[] selectRows = new int[selectedFieldKeyList.size()];
        // 当前选择的
        int selectRowIndex = 0;
        for(int i=0; i<fieldList.size(); i++){
            Field field = fieldList.get(i);
            // The fieldname column gets Field.key and the fieldkey column gets Field.fieldName,
            // the crossed layout the selection listener reads back.
            dataModel.setValue(KEY_FIELD_NAME, field.getKey(), i);
            dataModel.setValue(KEY_FIELD_KEY, field.getFieldName(), i);
            dataModel.setValue(KEY_FIELD_COMMENT, field.getName(), i);
            if(selectedFieldKeyList.contains(field.getKey())){
                selectRows[selectRowIndex++] = i;
            }
        }
        // 默认选择的行
        entryGrid.selectRows(selectRows, 0);
        // 设置一下只能读
        this.getView().setEnable(false, new String[]{KEY_ENTRYENTITY});
    }
}
