// Stand-in for the host platform's form view (kd.bos.mvc): holds plug-ins, model and controls, and prints what it shows.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import stubs.host.FormMeta;
import stubs.host.Runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field", "kd.bos.form.container",
            "kd.bos.form.chart", "kd.bos.form.control.grid", "kd.bos.ext.form.control", "kd.bos.list", "kd.bos.form.cardentry"};

    protected FormShowParameter showParameter;
    protected FormMeta meta;
    protected String pageId;
    protected FormView parent;
    protected FormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    /** Confirms shown and not answered yet, by callback id. */
    public final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    /** Forms shown by this view, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> customControls = new ArrayList<>();
    private FormRoot root;
    private Object returnData;
    private boolean closed;

    /** Binds the view to its show parameter, metadata and parent (the view that showed it). */
    public void init(FormShowParameter fsp, FormMeta meta, FormView parent, String pageId) {
        this.showParameter = fsp;
        this.meta = meta;
        this.parent = parent;
        this.pageId = pageId;
        if (parent != null) {
            fsp.setParentPageId(parent.getPageId());
            fsp.setRootPageId(parent.getFormShowParameter().getRootPageId());
        } else {
            fsp.setRootPageId(pageId);
        }
    }

    public void setModel(FormDataModel model) {
        this.model = model;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    /** The plug-ins that extend the host's plug-in base (every form plug-in does). */
    public List<AbstractFormPlugin> formPlugins() {
        List<AbstractFormPlugin> r = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractFormPlugin) {
                r.add((AbstractFormPlugin) p);
            }
        }
        return r;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getDataModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        if (controls.containsKey(key)) {
            return (T) controls.get(key);
        }
        Control c = createControl(key);
        // the host builds the controls of the form's design itself; the plug-ins are asked only for the keys
        // they registered with addCustomControls and for keys the design does not hold (dynamic fields)
        if (customControls.contains(key) || meta == null || meta.control(key) == null && !meta.fields.containsKey(key)
                && !meta.entries.containsKey(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            for (AbstractFormPlugin p : formPlugins()) {
                p.onGetControl(args);
            }
            c = args.getControl();
        }
        if (c != null) {
            if (c.getKey() == null) {
                c.setKey(key);
            }
            if (c.getView() == null) {
                c.setView(this);
            }
            if (c instanceof EntryGrid && ((EntryGrid) c).getEntryKey() == null) {
                ((EntryGrid) c).setEntryKey(key);
            }
        }
        controls.put(key, c);
        return (T) c;
    }

    /** The control a key stands for: the metadata's class, a field edit by field type, an entry grid, else null. */
    protected Control createControl(String key) {
        String cls = meta == null ? null : meta.control(key);
        Control c = null;
        if (cls != null) {
            c = newControl(cls);
        } else if (isEntry(key)) {
            c = new EntryGrid();
        } else {
            String type = model == null ? null : model.fieldType(key);
            if (type == null && meta != null && meta.fields.containsKey(key)) {
                type = meta.fields.get(key).type;
            }
            if (type != null) {
                c = newControl(editClass(type));
            }
        }
        if (c != null) {
            c.setKey(key);
            c.setView(this);
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).setEntryKey(key);
            }
        }
        return c;
    }

    private boolean isEntry(String key) {
        return (meta != null && meta.entries.containsKey(key)) || (model != null && model.isEntry(key));
    }

    private static String editClass(String type) {
        switch (type) {
            case "basedata":
                return "BasedataEdit";
            case "mulbasedata":
                return "MulBasedataEdit";
            case "combo":
                return "ComboEdit";
            case "mulcombo":
                return "MulComboEdit";
            case "decimal":
                return "DecimalEdit";
            case "date":
            case "datetime":
            case "createdate":
                return "Control";
            default:
                return "TextEdit";
        }
    }

    private static Control newControl(String name) {
        List<String> candidates = new ArrayList<>();
        if (name.contains(".")) {
            candidates.add(name);
        } else {
            for (String p : CONTROL_PACKAGES) {
                candidates.add(p + "." + name);
            }
        }
        for (String c : candidates) {
            try {
                return (Control) Class.forName(c).newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + c, e);
            }
        }
        throw new IllegalStateException("no control class " + name);
    }

    /** Controls created so far (key -> control). */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta != null ? meta.id : showParameter.getFormId();
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        Runner.showForm(parameter, this);
    }

    @Override
    public void showMessage(String msg) {
        Runner.print("message: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        Runner.print("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int delay) {
        Runner.print("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Runner.print("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Runner.print("success: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String userObject) {
        String id = listener == null ? "" : listener.getCallBackId();
        if (listener != null) {
            confirms.put(id, listener);
        }
        Runner.print("confirm[" + id + "]: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showLoading(LocaleString text) {
        Runner.print("loading: " + (text == null ? "" : text.getLocaleValue()));
    }

    @Override
    public void showLoading(LocaleString text, int delay) {
        showLoading(text);
    }

    /**
     * Empty here, so nothing is hidden; showLoading only prints.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Runner.print("visible: " + String.join(",", keys) + " = " + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Runner.print("enable: " + String.join(",", keys) + " = " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Runner.print("enable: " + String.join(",", keys) + "#" + row + " = " + enable);
    }

    /**
     * All updateView overloads do nothing here, whereas the host pushes the model's current values
     * to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * The metadata is dropped here, whereas the host sends it to the client to change the control.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    public void addClientCallBack(String name) {
        Runner.print("client callback: " + name);
    }

    @Override
    public void addClientCallBack(String name, int delay) {
        Runner.print("client callback: " + name + " (" + delay + " ms)");
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    @Override
    public void createControlIndex(List<Control> list) {
        if (list == null) {
            return;
        }
        for (Control c : list) {
            if (c != null && c.getKey() != null) {
                c.setView(this);
                controls.put(c.getKey(), c);
            }
            if (c instanceof kd.bos.form.container.Container) {
                createControlIndex(((kd.bos.form.container.Container) c).getItems());
            }
        }
    }

    @Override
    public Control getRootControl() {
        if (root == null) {
            root = new FormRoot();
            root.setKey(getEntityId());
            root.setView(this);
        }
        return root;
    }

    /**
     * Only the plug-in proxy is served; any other type gives null here, whereas the host's view
     * offers further services.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        return null;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Runner.print("title: " + (title == null ? "" : title.getLocaleValue()));
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return Runner.doOperation(this, operationKey, null);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void download(String url) {
        Runner.print("download: " + url);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : formPlugins()) {
            p.beforeClosed(e);
        }
        closed = true;
        Runner.print("close: " + getFormId() + " " + Runner.json(returnData));
        for (AbstractFormPlugin p : formPlugins()) {
            p.pageRelease(new EventObject(this));
        }
        SessionManager.getCurrent().remove(pageId);
        Runner.closed(this);
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            Runner.print("closed callback: " + cb.getActionId());
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    /** The host drops the page without the close events (replaced in its container, or its opening was cancelled). */
    public void dispose() {
        closed = true;
        SessionManager.getCurrent().remove(pageId);
        Runner.closed(this);
    }

    @Override
    public String toString() {
        return getFormId() + "#" + pageId + (JSON.toJSONString(showParameter.getCustomParams()));
    }
}
