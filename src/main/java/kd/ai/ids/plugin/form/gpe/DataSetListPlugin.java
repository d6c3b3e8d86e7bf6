/*
 * Stops the enable status change on the GPE dataset list when any selected dataset has not synced
 * its data. Before an operation runs, a status conversion towards the available state makes the
 * plugin reload the selected rows by primary key and check each one's issyncdata flag. If any are
 * unsynced, their numbers go into a tip and the operation is cancelled. The plugin also listens
 * for item clicks on the toolbar.
 */
package kd.ai.ids.plugin.form.gpe;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
* 说明：GPE数据集列表插件
*/
public class DataSetListPlugin extends AbstractListPlugin {
    
    private final static String KEY_BARITEM_UPDATE_DATA = "updatedata";
    private final static String KEY_TOOLBARAP = "toolbarap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Subscribes to item clicks on the toolbar control keyed toolbarap.
        this.addItemClickListeners(KEY_TOOLBARAP);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        RequestContext ctx =  RequestContext.get();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only status-conversion operations are checked, and every other operation passes through
        // untouched.
        if(source instanceof StatusConvert)
        {
            StatusConvert statusConvert = (StatusConvert)source;
            // The type is compared case-insensitively with the name of the AVAIL state, so only
            // enabling is checked and disabling is never blocked.
            if(StringUtils.equalsIgnoreCase(statusConvert.getType(), EnableEnum.AVAIL.getName()))
            {
                ListSelectedRowCollection listSelectedData = statusConvert.getListSelectedData();
                Object[] pkArray= listSelectedData.getPrimaryKeyValues();
                // A blank dataset object is built only to get its entity type, which load needs to
                // read the selected rows by primary key.
                DynamicObject newDynamicObject = BusinessDataServiceHelper.
                newDynamicObject(IdsFormIdEnum.IDS_GPE_DATASET.getId());
                DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray, newDynamicObject.getDynamicObjectType());
                List<String> fnumberList = new ArrayList<>(10);
                for(DynamicObject datasetDo : selectedDynamicObjectArray)
                {
                    boolean isSyncData = datasetDo.getBoolean("issyncdata");
                    // Rows whose issyncdata flag is false are the ones that block enabling, and
                    // their numbers are collected for the message.
                    if(!isSyncData)
                    {
                        fnumberList.add(datasetDo.getString("number"));
                    }
                }
                if(CollectionUtils.isNotEmpty(fnumberList))
                {
                    // Numbers are joined with commas, so unsynced DS01 and DS02 fill %s as
                    // DS01,DS02, and the tip stays for 10000 ms.
                    this.getView().showTipNotification(String.format(ResManager.
                    loadKDString("%s未同步数据，不允许启用", "DataSetListPlugin_0", "ai-ids-plugin"),StringUtils.join(fnumberList.toArray(), ",")),10000);
                    // Cancelling stops the enable for every selected row, including rows that were
                    // already synced.
                    args.setCancel(true);
                }
            }
        }

    }


}
