/*
 * Lets the user build a filter condition for a given entity in a dialog and returns it to the
 * opener as JSON. The opener passes the entity through the entityId custom parameter and, if it
 * wants, a previous condition through qFilter. Before binding, the filter grid is set to that
 * entity, and after binding the previous condition is restored. OK serializes the grid's current
 * condition into the page cache and closes the view. On closing, the cached string goes back to
 * the parent, and OK is the only code here that writes it.
 */
package kd.ai.ids.plugin.form.gpe;

import java.util.EventObject;

import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 说明：条件过滤控件获取
 */
public class FilterGridFormPlugin extends BaseFormPlugin {
    private final static String KEY_FILTERGRID = "filtergridap";
    private final static String KEY_BTN_OK = "btnok";
    
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Only the OK button gets a click listener.
        addClickListeners(KEY_BTN_OK);
	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // Clicks from any other control are ignored.
        if(KEY_BTN_OK.equals(btnKey)){
            FilterCondition filterCondition = this.getFilter();
            String filterStr = transFilterToStr(filterCondition);
            // The result is kept in the page cache because the view closes next, and beforeClosed
            // reads it back from there.
            this.getCache().put("dlgResult", filterStr);
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityId = (String) fsp.getCustomParam("entityId");
        String filterJson = (String) fsp.getCustomParam("qFilter");
        // An empty entityId shows a tip and returns before the grid gets an entity, which also
        // skips the base beforeBindData.
        if(StringUtils.isEmpty(entityId))
        {
            this.getView().showTipNotification("实体标识不能为空");
            return;
        }
        FilterGrid filterGrid=  (FilterGrid)this.getView().getControl(KEY_FILTERGRID);
        // The entity must be set before binding so that the grid knows which fields it can filter
        // on.
        filterGrid.setEntityNumber(entityId);//给控件赋值实体
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String filterJson = (String) fsp.getCustomParam("qFilter");
        FilterGrid filterGrid=  (FilterGrid)this.getView().getControl(KEY_FILTERGRID);
        // qFilter is restored only when it is non-empty. It uses the same SerializationUtils JSON
        // that OK produces, so a returned filter can be passed back in unchanged.
        if(StringUtils.isNotEmpty(filterJson)){
            FilterCondition filterCondition=  SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        super.afterBindData(e);
    }
    
    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    private FilterCondition getFilter(){
        FilterGrid filterGrid  = (FilterGrid)this.getView().getControl(KEY_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // Reads the condition from the grid's current state, which is whatever the user has edited
        // so far.
        return filterGridState.getFilterCondition();
    }

    private String transFilterToStr(FilterCondition filterCondition){
        String filter = null;
        // A null condition serializes to null, so the parent then receives null.
        if(filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }

        return  filter;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, so OK or the window close both return the cached value to the
        // parent.
        this.getView().returnDataToParent(this.getCache().get("dlgResult"));
    }
}
