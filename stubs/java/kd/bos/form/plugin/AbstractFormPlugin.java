// Stand-in for the host platform's form plug-in base (kd.bos), written from this repo's callers.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** Base of form plug-ins: holds the view (the model comes from it); every callback is a no-op. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener {
    private IFormView view;
    private final List<String> clickKeys = new ArrayList<>();
    private final List<String> itemClickKeys = new ArrayList<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view == null ? null : view.<T>getControl(key);
    }

    /**
     * In this stub the keys are only added to a list and no listener is attached to any control,
     * unlike the platform's base plug-in, which looks up each keyed control and registers this
     * plug-in as its click listener.
     */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    /**
     * As above, item-click keys are only recorded here, while the platform attaches this plug-in
     * as the item-click listener of each keyed control.
     */
    public void addItemClickListeners(String... keys) {
        itemClickKeys.addAll(Arrays.asList(keys));
    }

    public List<String> getClickKeys() {
        return clickKeys;
    }

    public List<String> getItemClickKeys() {
        return itemClickKeys;
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void pageRelease(EventObject e) {
    }
}
