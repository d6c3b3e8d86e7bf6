// Stand-in for the host platform's client and request loop: runs ./run steps against forms and prints what the host shows.
package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OperationResult;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.gpe.GpeEngineStub;
import stubs.ids.IdsServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs scripted user steps against form views and prints what changes. `exec` resets the static
 * state: the current view, the list of open views, the session and the job form. Only the servers,
 * started once, persist between calls. It parses the arguments into steps, each a keyword with a
 * per-keyword argument count. It runs each step against the current view and then prints every
 * line of each open view's snapshot that differs from before the step; all output is teed so it is
 * both shown and returned. `open` raises plug-in events in a fixed order: initialize,
 * registerListener, preOpenForm (which can cancel), loadCustomControlMetas and getEntityType, then
 * new or loaded data, list filter init, bindData, and grid and list refresh. `doOperation` wraps
 * the built-in save, delete, refresh, newentry or status-convert work between the before and after
 * operation events.
 */
public final class Runner {
    private static final List<String> KEYWORDS = Arrays.asList("open", "set", "click", "item", "op", "tab", "node", "menu", "rows",
            "link", "page", "custom", "callback", "confirm", "closed", "upload", "taskclick", "show", "put", "job", "api");
    private static final int MAX_VALUE = 300;

    private static FormView current;
    private static final List<FormView> views = new ArrayList<>();
    private static int pageSeq;
    private static boolean started;

    private Runner() {
    }

    public static void main(String[] args) {
        int rc = 0;
        try {
            exec(args);
        } catch (Throwable t) {
            t.printStackTrace();
            rc = 1;
        }
        System.out.flush();
        System.exit(rc);
    }

    /** Runs the steps in this process (a fresh session; the servers stay up) and returns everything printed meanwhile. */
    public static synchronized String exec(String... args) {
        startServers();
        PrintStream orig = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream tee;
        try {
            tee = new PrintStream(new Tee(orig, buf), true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        System.setOut(tee);
        current = null;
        views.clear();
        SessionManager.getCurrent().clear();
        JobForm.reset();
        try {
            for (List<String> step : parse(args)) {
                print("> " + String.join(" ", step));
                Map<FormView, Map<String, String>> before = snapshots();
                try {
                    step(step);
                    kd.bos.threads.ThreadPools.awaitStarted();
                } catch (Throwable t) {
                    Throwable c = t;
                    while (c.getCause() != null && (c instanceof java.lang.reflect.InvocationTargetException || c.getMessage() == null)) {
                        c = c.getCause();
                    }
                    print("exception: " + c.getClass().getName() + ": " + c.getMessage());
                    t.printStackTrace();
                }
                printChanges(before);
            }
        } finally {
            tee.flush();
            System.setOut(orig);
        }
        try {
            return buf.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] d, int off, int len) throws java.io.IOException {
            a.write(d, off, len);
            b.write(d, off, len);
        }

        @Override
        public void flush() throws java.io.IOException {
            a.flush();
        }
    }

    private static void startServers() {
        if (started) {
            return;
        }
        started = true;
        for (Runnable server : new Runnable[]{HostHttp::start, IdsServerStub::start, GpeEngineStub::start}) {
            try {
                server.run();
            } catch (RuntimeException e) {
                System.err.println("runner: cannot start a server: " + e);
            }
        }
    }

    public static void print(String line) {
        System.out.println(line);
    }

    // ---------------------------------------------------------------- parsing

    private static int arity(String kw) {
        switch (kw) {
            case "taskclick":
            case "show":
                return 0;
            case "put":
            case "api":
            case "closed":
                return 2;
            case "custom":
                return 3;
            default:
                return 1;
        }
    }

    /** Splits the arguments into steps; an argument may also hold a whole step ("custom k menuClick {...}"). */
    static List<List<String>> parse(String[] args) {
        List<List<String>> steps = new ArrayList<>();
        int i = 0;
        while (i < args.length) {
            String a = args[i].trim();
            String kw = a.split("\\s+", 2)[0];
            if (!KEYWORDS.contains(kw)) {
                throw new IllegalArgumentException("unknown step: " + a);
            }
            List<String> step = new ArrayList<>();
            i++;
            if (a.length() > kw.length()) {
                String rest = a.substring(kw.length()).trim();
                step.add(kw);
                if ("open".equals(kw) || "job".equals(kw)) {
                    step.addAll(Arrays.asList(rest.split("\\s+")));
                } else if ("set".equals(kw) || arity(kw) <= 1) {
                    step.add(rest);
                } else {
                    step.addAll(Arrays.asList(rest.split("\\s+", arity(kw))));
                }
            } else {
                step.add(kw);
                if ("open".equals(kw) || "job".equals(kw)) {
                    if (i < args.length) {
                        step.add(args[i++]);
                    }
                    while (i < args.length && args[i].contains("=") && !KEYWORDS.contains(args[i].trim().split("\\s+", 2)[0])) {
                        step.add(args[i++]);
                    }
                } else if ("set".equals(kw)) {
                    while (i < args.length && args[i].contains("=") && !KEYWORDS.contains(args[i].trim().split("\\s+", 2)[0])) {
                        step.add(args[i++]);
                    }
                } else if ("op".equals(kw)) {
                    step.add(args[i++]);
                    if (i < args.length && !KEYWORDS.contains(args[i].trim().split("\\s+", 2)[0])) {
                        step.add(args[i++]);
                    }
                } else {
                    for (int n = 0; n < arity(kw) && i < args.length; n++) {
                        step.add(args[i++]);
                    }
                }
            }
            steps.add(step);
        }
        return steps;
    }

    /** A step's KEY=VALUE value: digits -> Long, true/false -> Boolean, "quoted" -> String, else the text. */
    static Object param(String v) {
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            return v.substring(1, v.length() - 1);
        }
        if (v.matches("-?\\d{1,18}")) {
            return Long.parseLong(v);
        }
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        return v;
    }

    private static Map<String, Object> params(List<String> kvs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String kv : kvs) {
            int eq = kv.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("not KEY=VALUE: " + kv);
            }
            m.put(kv.substring(0, eq), param(kv.substring(eq + 1)));
        }
        return m;
    }

    private static FormView cur() {
        if (current == null) {
            throw new IllegalStateException("no form is open");
        }
        return current;
    }

    // ---------------------------------------------------------------- steps

    private static void step(List<String> s) throws Exception {
        String kw = s.get(0);
        List<String> a = s.subList(1, s.size());
        switch (kw) {
            case "open":
                openStep(a.get(0), params(a.subList(1, a.size())));
                break;
            case "set":
                for (String kv : a) {
                    setStep(kv);
                }
                break;
            case "click":
                click(cur(), a.get(0));
                break;
            case "item":
                item(cur(), a.get(0));
                break;
            case "op":
                doOperation(cur(), a.get(0), a.size() > 1 ? a.get(1) : null);
                break;
            case "tab": {
                String[] tp = splitLast(a.get(0), '.');
                Tab tab = cur().getControl(tp[0]);
                tab.fireTabSelected(tp[1]);
                break;
            }
            case "node": {
                String[] kv = a.get(0).split("=", 2);
                TreeView tv = cur().getControl(kv[0]);
                tv.fireNodeQuery(kv[1]);
                tv.fireNodeClick(kv[1]);
                break;
            }
            case "menu": {
                String[] kv = a.get(0).split("=", 2);
                TreeMenu tm = cur().getControl(kv[0]);
                tm.fireTreeMenuClick(kv[1]);
                break;
            }
            case "rows":
                rows(a.get(0));
                break;
            case "link": {
                String[] ef = a.get(0).split("#");
                String[] e = splitLast(ef[0], '.');
                EntryGrid grid = cur().getControl(e[0]);
                grid.hyperLinkClick(e[1], Integer.parseInt(ef[1]));
                break;
            }
            case "page": {
                String[] kv = a.get(0).split("=", 2);
                EntryGrid grid = cur().getControl(kv[0]);
                grid.fetchPage(Integer.parseInt(kv[1]));
                break;
            }
            case "custom": {
                FormView v = cur();
                Object src = v.getControl(a.get(0));
                CustomEventArgs e = new CustomEventArgs(src == null ? v : src, a.get(0), a.get(1), a.size() > 2 ? a.get(2) : null);
                for (AbstractFormPlugin p : v.formPlugins()) {
                    p.customEvent(e);
                }
                break;
            }
            case "callback": {
                FormView v = cur();
                ClientCallBackEvent e = new ClientCallBackEvent(v, a.get(0));
                for (AbstractFormPlugin p : v.formPlugins()) {
                    p.clientCallBack(e);
                }
                break;
            }
            case "confirm":
                confirm(a.get(0));
                break;
            case "closed":
                closedStep(a.get(0), a.size() > 1 ? a.get(1) : null);
                break;
            case "upload":
                upload(a.get(0));
                break;
            case "taskclick":
                JobForm.clickLast(current);
                break;
            case "show":
                if (cur() instanceof ListView) {
                    ((ListView) cur()).print();
                    break;
                }
                for (Map.Entry<String, String> e : snapshot(cur(), false).entrySet()) {
                    print(e.getValue());
                }
                break;
            case "put":
                put(a.get(0), a.get(1));
                break;
            case "job":
                JobForm.run("job-" + System.currentTimeMillis(), a.get(0), params(a.subList(1, a.size())));
                break;
            case "api": {
                print("api: " + HostHttp.invokeApi(a.get(0), a.size() > 1 ? a.get(1) : "{}"));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + kw);
        }
    }

    private static String[] splitLast(String s, char c) {
        int i = s.lastIndexOf(c);
        if (i < 0) {
            throw new IllegalArgumentException("expected " + c + " in " + s);
        }
        return new String[]{s.substring(0, i), s.substring(i + 1)};
    }

    private static void openStep(String formId, Map<String, Object> ps) {
        FormShowParameter fsp;
        Object pk = ps.remove("pk");
        if ("bos_list".equals(formId)) {
            ListShowParameter lsp = new ListShowParameter();
            Object bill = ps.remove("billFormId");
            lsp.setBillFormId(bill == null ? null : bill.toString());
            fsp = lsp;
        } else {
            FormMeta meta = FormMeta.get(formId);
            if (meta != null && ("bill".equals(meta.type()) || "base".equals(meta.type()))) {
                BillShowParameter bsp = new BillShowParameter();
                bsp.setPkId(pk);
                fsp = bsp;
            } else {
                fsp = new FormShowParameter();
            }
        }
        fsp.setFormId(formId);
        fsp.setCustomParams(ps);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView before = current;
        FormView v = open(fsp, null, pk);
        if (v != null && current == before) {
            current = v;
        }
    }

    /** What a plug-in's showForm does: prints the form shown and opens it; a modal or tab form becomes the current one. */
    public static void showForm(FormShowParameter fsp, FormView parent) {
        Map<String, Object> ps = new TreeMap<>(fsp.getCustomParams());
        if (fsp instanceof ListShowParameter) {
            ps.put("billFormId", ((ListShowParameter) fsp).getBillFormId());
        }
        if (fsp instanceof BillShowParameter && ((BillShowParameter) fsp).getPkId() != null) {
            ps.put("pkId", ((BillShowParameter) fsp).getPkId());
        }
        ShowType st = fsp.getOpenStyle().getShowType();
        if (st == ShowType.InContainer || st == ShowType.InCurrentForm) {
            for (FormView old : new ArrayList<>(views)) {
                if (st == ShowType.InCurrentForm ? old == parent : old.getParent() == parent
                        && old.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                        && java.util.Objects.equals(old.getFormShowParameter().getOpenStyle().getTargetKey(), fsp.getOpenStyle().getTargetKey())) {
                    old.dispose();
                }
            }
        }
        print("show form: " + fsp.getFormId() + " \"" + (fsp.getCaption() == null ? "" : fsp.getCaption()) + "\" " + st + " "
                + JSON.toJSONString(ps));
        FormView before = current;
        FormView v = open(fsp, parent, fsp instanceof BillShowParameter ? ((BillShowParameter) fsp).getPkId() : null);
        if (v == null || st == ShowType.InContainer || current != before) {
            return;
        }
        current = v;
    }

    /** The host's open sequence; returns null when the form is missing or its opening is cancelled. */
    public static FormView open(FormShowParameter fsp, FormView parent, Object pk) {
        boolean list = fsp instanceof ListShowParameter || "bos_list".equals(fsp.getFormId());
        if (list && !(fsp instanceof ListShowParameter)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId((String) fsp.getCustomParam("billFormId"));
            lsp.setCustomParams(fsp.getCustomParams());
            lsp.setOpenStyle(fsp.getOpenStyle());
            lsp.setCloseCallBack(fsp.getCloseCallBack());
            fsp = lsp;
        }
        String id = list ? ((ListShowParameter) fsp).getBillFormId() : fsp.getFormId();
        FormMeta meta = FormMeta.get(id);
        if (meta == null) {
            print("error: no form " + id);
            return null;
        }
        FormView view = list ? new ListView() : ("bill".equals(meta.type()) || "base".equals(meta.type()) ? new BillView() : new FormView());
        view.init(fsp, meta, parent, "page" + (++pageSeq));
        for (String cls : meta.plugins(list)) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(cls).newInstance();
                if (p instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) p).setView(view);
                }
                view.getPlugIns().add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + cls, e);
            }
        }
        SessionManager.getCurrent().put(view);
        views.add(view);
        List<AbstractFormPlugin> ps = view.formPlugins();
        for (AbstractFormPlugin p : ps) {
            p.initialize();
        }
        for (AbstractFormPlugin p : ps) {
            p.registerListener(new EventObject(view));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(fsp);
        for (AbstractFormPlugin p : ps) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            print("cancel: open " + id);
            view.dispose();
            return null;
        }
        LoadCustomControlMetasArgs lcm = new LoadCustomControlMetasArgs(fsp);
        for (AbstractFormPlugin p : ps) {
            p.loadCustomControlMetas(lcm);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        GetEntityTypeEventArgs get = new GetEntityTypeEventArgs(view, type);
        for (AbstractFormPlugin p : ps) {
            p.getEntityType(get);
            if (get.getNewEntityType() != null) {
                type = get.getNewEntityType();
            }
        }
        FormDataModel model = new FormDataModel(view, type, meta);
        view.setModel(model);
        model.createNewData();
        if (pk != null && !list) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, id);
            if (obj == null) {
                print("error: no record " + id + " " + pk);
                view.dispose();
                return null;
            }
            model.setDataEntity(obj);
        } else {
            newData(view);
        }
        if (list) {
            ListView lv = (ListView) view;
            FilterContainerInitArgs fci = new FilterContainerInitArgs(view, lv.filterColumns());
            for (AbstractFormPlugin p : ps) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(fci);
                }
            }
        }
        bindData(view);
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof DataGrid) {
                ((DataGrid) c).fireCreateColumnsAndBindData();
            }
        }
        if (list) {
            ((ListView) view).refresh();
        }
        return view;
    }

    private static void newData(FormView view) {
        FormDataModel model = view.getDataModel();
        BizDataEventArgs bd = new BizDataEventArgs(model);
        for (AbstractFormPlugin p : view.formPlugins()) {
            p.createNewData(bd);
        }
        for (AbstractFormPlugin p : view.formPlugins()) {
            p.afterCreateNewData(new EventObject(model));
        }
    }

    private static void bindData(FormView view) {
        List<AbstractFormPlugin> ps = view.formPlugins();
        FormDataModel m = view.getDataModel();
        if (m != null) {
            m.beginInit(); // values set while the form binds fire no propertyChanged
        }
        try {
            for (AbstractFormPlugin p : ps) {
                p.beforeBindData(new EventObject(view));
                if (p instanceof BeforeBindDataListener) {
                    ((BeforeBindDataListener) p).beforeBindData(new BeforeBindDataEvent(view));
                }
            }
        } finally {
            if (m != null) {
                m.endInit();
            }
        }
        for (AbstractFormPlugin p : ps) {
            p.afterBindData(new EventObject(view));
        }
    }

    /** A view was closed: the form that showed it becomes current again. */
    public static void closed(FormView v) {
        views.remove(v);
        if (current == v) {
            FormView p = v.getParent();
            while (p != null && p.isClosed()) {
                p = p.getParent();
            }
            current = p;
        }
    }

    private static void setStep(String kv) {
        int eq = kv.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("not FIELD=VALUE: " + kv);
        }
        String field = kv.substring(0, eq);
        String value = kv.substring(eq + 1);
        int row = -1;
        int hash = field.indexOf('#');
        if (hash >= 0) {
            row = Integer.parseInt(field.substring(hash + 1));
            field = field.substring(0, hash);
        }
        int dot = field.lastIndexOf('.');
        if (dot >= 0) {
            field = field.substring(dot + 1);
        }
        FormDataModel m = cur().getDataModel();
        String entry = m.entryOf(field);
        if (row >= 0 && entry != null) {
            // editing a cell focuses its row first, as the host's grid does
            m.setFocusRow(entry, row);
            if (cur().getControl(entry) instanceof EntryGrid) {
                ((EntryGrid) cur().getControl(entry)).getEntryState().setFocusRow(row);
            }
        }
        String type = m.fieldType(field);
        Object v;
        if ("mulbasedata".equals(type)) {
            v = value.isEmpty() ? new Object[0] : value.split(",");
        } else if ("null".equals(value)) {
            v = null;
        } else {
            v = value;
        }
        m.setValue(field, v, row);
    }

    private static void click(FormView v, String key) {
        Control c = v.getControl(key);
        if (c == null) {
            c = new Control();
            c.setKey(key);
            c.setView(v);
        }
        EventObject e = new EventObject(c);
        boolean heard = false;
        for (AbstractFormPlugin p : v.formPlugins()) {
            if (p.getClickKeys().contains(key)) {
                p.click(e);
                heard = true;
            }
        }
        if (c instanceof Vector) {
            for (ClickListener l : ((Vector) c).getClickListeners()) {
                if (!v.formPlugins().contains(l) || !((AbstractFormPlugin) l).getClickKeys().contains(key)) {
                    l.click(e);
                    heard = true;
                }
            }
        }
        if (!heard && c instanceof BasedataEdit && v.getMeta() != null && v.getMeta().fields.containsKey(key)
                && v.getMeta().fields.get(key).ref != null) {
            f7(v, (BasedataEdit) c, key);
            return;
        }
        if (!heard) {
            print("note: nothing listens to clicks on " + key);
        }
    }

    /** The user opens a base-data field's F7 list: beforeF7Select may set the list filter; the list opens as a modal. */
    private static void f7(FormView v, BasedataEdit edit, String key) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(v.getMeta().fields.get(key).ref);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        edit.fireBeforeF7Select(v.getDataModel().getDataEntity().getDataEntityType().getProperty(key), lsp, -1);
        showForm(lsp, v);
    }

    private static void item(FormView v, String toolbarItem) {
        String[] ti = splitLast(toolbarItem, '.');
        Control c = v.getControl(ti[0]);
        if (c == null) {
            c = new Control();
            c.setKey(ti[0]);
            c.setView(v);
        }
        ItemClickEvent e = new ItemClickEvent(c, ti[1]);
        boolean heard = false;
        for (AbstractFormPlugin p : v.formPlugins()) {
            if (p.getItemClickKeys().contains(ti[0])) {
                p.itemClick(e);
                heard = true;
            }
        }
        if (!heard) {
            print("note: nothing listens to items of " + ti[0]);
        }
    }

    private static void rows(String spec) {
        String[] kv = spec.split("=", 2);
        List<Integer> list = new ArrayList<>();
        for (String r : kv.length > 1 ? kv[1].split(",") : new String[0]) {
            if (!r.trim().isEmpty()) {
                list.add(Integer.parseInt(r.trim()));
            }
        }
        int[] rows = new int[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.get(i);
        }
        FormView v = cur();
        if (v instanceof ListView) {
            ((ListView) v).select(rows);
            return;
        }
        int focus = rows.length == 0 ? -1 : rows[rows.length - 1];
        if (focus >= 0) {
            v.getDataModel().setFocusRow(kv[0], focus);
        }
        EntryGrid grid = v.getControl(kv[0]);
        grid.fireSelectRows(rows, focus);
        if (focus >= 0) {
            grid.fireRowClick(focus);
        }
    }

    private static void confirm(String spec) {
        String[] kv = spec.split("=", 2);
        String answer = kv.length > 1 ? kv[1] : "Yes";
        for (FormView v = current; v != null; v = v.getParent()) {
            String id = kv[0];
            for (String shown : v.confirms.keySet()) {
                id = shown.startsWith(kv[0] + "-") && !v.confirms.containsKey(kv[0]) ? shown : id;
            }
            ConfirmCallBackListener l = v.confirms.remove(id);
            if (l != null) {
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, id, MessageBoxResult.valueOf(answer));
                ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
                return;
            }
        }
        throw new IllegalStateException("no confirm " + kv[0] + " is shown");
    }

    private static void closedStep(String action, String json) {
        Object data = json == null || "null".equals(json) ? null : jsonValue(json);
        FormView v = cur();
        kd.bos.form.CloseCallBack own = v.getFormShowParameter().getCloseCallBack();
        if (own != null && action.equals(own.getActionId())) {
            print("close: " + v.getFormId() + " " + json(data));
            v.dispose();
            ((AbstractFormPlugin) own.getPlugin()).closedCallBack(new ClosedCallBackEvent(v, action, data));
            return;
        }
        for (int i = v.shownForms.size() - 1; i >= 0; i--) {
            kd.bos.form.CloseCallBack cb = v.shownForms.get(i).getCloseCallBack();
            if (cb != null && action.equals(cb.getActionId())) {
                ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(v, action, data));
                return;
            }
        }
        for (AbstractFormPlugin p : v.formPlugins()) {
            p.closedCallBack(new ClosedCallBackEvent(v, action, data));
        }
    }

    private static Object jsonValue(String json) {
        try {
            Object o = JSON.parse(json);
            return o instanceof JSONObject || o instanceof JSONArray ? o : (o == null ? json : o);
        } catch (RuntimeException e) {
            return json;
        }
    }

    private static void upload(String spec) throws Exception {
        String[] kv = spec.split("=", 2);
        File f = new File(kv[1]);
        if (!f.isAbsolute() && System.getProperty("runner.cwd") != null) {
            f = new File(System.getProperty("runner.cwd"), kv[1]);
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        String url = HostHttp.saveTempFile(f.getName(), bytes);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", url);
        m.put("name", f.getName());
        m.put("size", bytes.length);
        print("upload: " + f.getName() + " " + bytes.length + " bytes " + url);
        AttachmentPanel panel = cur().getControl(kv[0]);
        UploadEvent e = panel.fireUpload(new Object[]{m});
        if (e.isCancel()) {
            print("cancel: upload" + (e.getCancelMsg() == null ? "" : " " + e.getCancelMsg()));
        }
    }

    private static void put(String entity, String json) {
        FormMeta meta = FormMeta.get(entity);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        FormDataModel m = new FormDataModel(null, type, meta);
        m.setDataEntity(BusinessDataServiceHelper.newDynamicObject(entity));
        JSONObject jo = JSON.parseObject(json);
        if (jo.get("id") != null) {
            m.getDataEntity().set("id", jo.getLong("id"));
        }
        m.beginInit();
        putValues(m, jo, -1);
        m.endInit();
        SaveServiceHelper.save(new DynamicObject[]{m.getDataEntity()});
        print("put: " + entity + " id=" + m.getDataEntity().getPkValue());
    }

    private static void putValues(FormDataModel m, JSONObject jo, int row) {
        for (String k : jo.keySet()) {
            Object v = jo.get(k);
            if ("id".equals(k) && row < 0) {
                continue;
            }
            if (v instanceof JSONArray && m.isEntry(k)) {
                JSONArray rows = (JSONArray) v;
                for (int i = 0; i < rows.size(); i++) {
                    int r = m.createNewEntryRow(k);
                    m.setFocusRow(k, r);
                    putValues(m, rows.getJSONObject(i), r);
                }
            } else if (v instanceof JSONArray) {
                m.setValue(k, ((JSONArray) v).toArray(), row);
            } else if (m.fieldType(k) != null || row < 0) {
                m.setValue(k, v, row);
            }
        }
    }

    // ---------------------------------------------------------------- operations

    /** The host's operation: beforeDoOperation, its own work (save, delete, refresh, new entry row, status convert), afterDoOperation. */
    public static OperationResult doOperation(FormView v, String key, String arg) {
        FormMeta meta = v.getMeta();
        String type = meta == null ? null : meta.operation(key);
        if (type == null) {
            switch (key) {
                case "save":
                case "delete":
                case "refresh":
                case "newentry":
                    type = key;
                    break;
                case "enable":
                case "disable":
                    type = v instanceof ListView ? "statusconvert" : "donothing";
                    break;
                default:
                    type = "donothing";
            }
        }
        ListSelectedRowCollection selected = v instanceof ListView ? ((ListView) v).getSelectedRows() : new ListSelectedRowCollection();
        ListSelectedRow focus = v instanceof ListView ? ((ListView) v).getFocusRow() : null;
        Object op = operation(type, key, selected, focus);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : v.formPlugins()) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult(true, null);
        if (before.isCancel()) {
            print("cancel: op " + key);
            result.setSuccess(false);
            return result;
        }
        if (v instanceof ListView && selected.isEmpty() && ("delete".equals(type) || "statusconvert".equals(type))) {
            print("tip: 请选择要执行的数据");
            result.setSuccess(false);
            return result;
        }
        String msg = hostWork(v, type, key, arg, selected);
        result.setMessage(msg);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin p : v.formPlugins()) {
            p.afterDoOperation(after);
        }
        if (msg != null && result.isShowMessage()) {
            print("success: " + msg);
        }
        return result;
    }

    private static Object operation(String type, String key, ListSelectedRowCollection selected, ListSelectedRow focus) {
        String cls = "statusconvert".equals(type) ? "kd.bos.entity.operate.StatusConvert"
                : "donothing".equals(type) ? "kd.bos.entity.operate.Donothing" : null;
        if (cls == null) {
            return new HostOperation(key, type);
        }
        try {
            Object op = Class.forName(cls).newInstance();
            for (Method m : op.getClass().getMethods()) {
                if (m.getParameterCount() != 1 || !m.getName().startsWith("set")) {
                    continue;
                }
                Class<?> p = m.getParameterTypes()[0];
                if (m.getName().equals("setOperateKey") || (m.getName().equals("setType"))) {
                    m.invoke(op, key);
                } else if (p == ListSelectedRowCollection.class) {
                    m.invoke(op, selected);
                } else if (p == ListSelectedRow.class) {
                    m.invoke(op, focus);
                }
            }
            return op;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    /** The operation object of the host's own operations (save, delete, refresh, newentry). */
    public static final class HostOperation {
        private final String operateKey;
        private final String type;

        HostOperation(String operateKey, String type) {
            this.operateKey = operateKey;
            this.type = type;
        }

        public String getOperateKey() {
            return operateKey;
        }

        public String getType() {
            return type;
        }
    }

    private static String hostWork(FormView v, String type, String key, String arg, ListSelectedRowCollection selected) {
        String entity = v.getEntityId();
        switch (type) {
            case "save": {
                DynamicObject obj = v.getDataModel().getDataEntity();
                Object[] saved = SaveServiceHelper.save(new DynamicObject[]{obj});
                if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject && saved[0] != obj) {
                    obj.set("id", ((DynamicObject) saved[0]).getPkValue());
                }
                return "保存成功";
            }
            case "delete": {
                List<Object> pks = new ArrayList<>();
                if (v instanceof ListView) {
                    pks.addAll(Arrays.asList(selected.getPrimaryKeyValues()));
                } else {
                    pks.add(v.getDataModel().getDataEntity().getPkValue());
                }
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
                }
                if (v instanceof ListView) {
                    ((ListView) v).refresh();
                }
                return "删除成功";
            }
            case "refresh":
                if (v instanceof ListView) {
                    ((ListView) v).refresh();
                } else {
                    Object pk = v.getDataModel().getDataEntity().getPkValue();
                    if (pk != null && !Long.valueOf(0L).equals(pk)) {
                        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
                        if (obj != null) {
                            v.getDataModel().setDataEntity(obj);
                        }
                    } else {
                        v.getDataModel().createNewData(); // data never saved is created anew
                        newData(v);
                    }
                    bindData(v);
                }
                return null;
            case "newentry": {
                String entry = arg;
                if (entry == null) {
                    for (Map.Entry<String, String> e : v.getMeta().entries.entrySet()) {
                        if (e.getValue() == null) {
                            entry = e.getKey();
                            break;
                        }
                    }
                }
                v.getDataModel().setFocusRow(entry, v.getDataModel().createNewEntryRow(entry));
                return null;
            }
            case "statusconvert": {
                Object[] pks = selected.getPrimaryKeyValues();
                if (pks.length > 0) {
                    DynamicObject[] objs = BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
                    for (DynamicObject o : objs) {
                        o.set("enable", "enable".equals(key) ? "1" : "0");
                    }
                    SaveServiceHelper.save(objs);
                }
                if (v instanceof ListView) {
                    ((ListView) v).refresh();
                }
                return "enable".equals(key) ? "启用成功" : "禁用成功";
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- printing the model

    public static String json(Object o) {
        if (o == null) {
            return "null";
        }
        return o instanceof String ? (String) o : JSON.toJSONString(o);
    }

    /** A value as the host shows it: base data by pk and name, dates by day (and time), decimals plainly. */
    public static String format(Object v, boolean cut) {
        String s;
        if (v == null) {
            s = "";
        } else if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.containsProperty("name") ? o.get("name") : (o.containsProperty("number") ? o.get("number") : null);
            s = o.getPkValue() + (name == null ? "" : " " + format(name, false));
        } else if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                Object b = o.containsProperty("fbasedataid") ? o.get("fbasedataid") : o;
                items.add(format(b, false));
            }
            s = items.toString();
        } else if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean day = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            s = new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            s = d.signum() == 0 ? "0" : d.toPlainString();
        } else if (v instanceof ILocaleString) {
            s = ((ILocaleString) v).getLocaleValue();
            s = s == null ? "" : s;
        } else {
            s = v.toString();
        }
        return cut && s.length() > MAX_VALUE ? s.substring(0, MAX_VALUE) + "...(" + s.length() + " chars)" : s;
    }

    private static boolean isEntryProp(IDataEntityProperty p, FormMeta meta) {
        return p instanceof DynamicCollectionProperty && !p.getClass().getSimpleName().startsWith("MulBasedata")
                && !(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty)
                && (meta == null || !meta.fields.containsKey(p.getName()));
    }

    /** The printable state of a view's model: "value: k = v" per header field, "row: e#i {...}" per entry row. */
    static Map<String, String> snapshot(FormView v, boolean cut) {
        Map<String, String> r = new LinkedHashMap<>();
        FormDataModel m = v.getDataModel();
        if (m == null || m.getDataEntity() == null) {
            return r;
        }
        DynamicObject obj = m.getDataEntity();
        DynamicObjectType t = obj.getDataEntityType();
        for (IDataEntityProperty p : t.getProperties()) {
            String k = p.getName();
            if (k.endsWith("_id") && t.getProperty(k.substring(0, k.length() - 3)) != null) {
                continue;
            }
            if (isEntryProp(p, v.getMeta())) {
                rows(r, obj.getDynamicObjectCollection(k), k, v.getMeta(), cut);
            } else {
                r.put(k, "value: " + k + " = " + format(obj.get(k), cut));
            }
        }
        controls(r, v, cut);
        return r;
    }

    /** What the controls show: custom-control data, label and html texts, image urls, data-grid rows. */
    private static void controls(Map<String, String> r, FormView v, boolean cut) {
        for (Map.Entry<String, Control> e : new ArrayList<>(v.getControls().entrySet())) {
            Control c = e.getValue();
            Object shown = c instanceof CustomControl ? ((CustomControl) c).getData() : c instanceof Label ? ((Label) c).getText()
                    : c instanceof Html ? ((Html) c).getConent() : c instanceof Image ? ((Image) c).getUrl() : null;
            if (shown != null) {
                r.put("control:" + e.getKey(), "control: " + e.getKey() + " = " + format(shown instanceof String ? shown : json(shown), cut));
            }
            if (c instanceof DataGrid && !((DataGrid) c).getColumns().isEmpty()) {
                List<String> cols = new ArrayList<>();
                for (kd.bos.form.control.grid.column.DataGridColumn col : ((DataGrid) c).getColumns()) {
                    Object cap = col instanceof kd.bos.form.control.grid.column.TextDataGridColumn
                            ? ((kd.bos.form.control.grid.column.TextDataGridColumn) col).getCaption() : null;
                    cols.add(col.getKey() + (cap == null ? "" : " " + format(cap, false)));
                }
                r.put("grid:" + e.getKey() + "@", "columns: " + e.getKey() + " = " + String.join(", ", cols));
            }
            if (c instanceof TreeView && !((TreeView) c).getNodes().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (kd.bos.entity.tree.TreeNode n : ((TreeView) c).getNodes()) {
                    tree(sb, n);
                }
                r.put("tree:" + e.getKey(), "tree: " + e.getKey() + " = " + sb);
            }
            if (c instanceof kd.bos.list.F7SelectedList) {
                List<String> items = new ArrayList<>();
                for (kd.bos.entity.ValueTextItem it : ((kd.bos.list.F7SelectedList) c).getItems()) {
                    items.add(it.getValue() + " " + it.getText());
                }
                r.put("items:" + e.getKey(), "items: " + e.getKey() + " = " + String.join(", ", items));
            }
            if (c instanceof EntryGrid && !((EntryGrid) c).getColumnProperties().isEmpty()) {
                r.put("colstyle:" + e.getKey(), "column style: " + e.getKey() + " = " + json(((EntryGrid) c).getColumnProperties()));
            }
            if (c instanceof DataGrid && ((DataGrid) c).getData() != null) {
                List<Object> data = ((DataGrid) c).getData();
                r.put("grid:" + e.getKey(), "rows: " + e.getKey() + " = " + data.size());
                for (int i = 0; i < data.size(); i++) {
                    r.put("grid:" + e.getKey() + "#" + i, "row: " + e.getKey() + "#" + i + " " + format(json(data.get(i)), cut));
                }
            }
        }
    }

    /** A tree as "id text [children]". */
    private static void tree(StringBuilder sb, kd.bos.entity.tree.TreeNode n) {
        sb.append(sb.length() == 0 || sb.charAt(sb.length() - 1) == '[' ? "" : ", ").append(n.getId()).append(' ').append(n.getText());
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            sb.append(" [");
            for (kd.bos.entity.tree.TreeNode child : n.getChildren()) {
                tree(sb, child);
            }
            sb.append(']');
        }
    }

    private static void rows(Map<String, String> r, DynamicObjectCollection rows, String entry, FormMeta meta, boolean cut) {
        r.put(entry + "#", "rows: " + entry + " = " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder sb = new StringBuilder();
            DynamicObjectType t = row.getDataEntityType();
            List<IDataEntityProperty> subs = new ArrayList<>();
            Collection<IDataEntityProperty> props = t == null ? new ArrayList<IDataEntityProperty>() : t.getProperties();
            for (IDataEntityProperty p : props) {
                String k = p.getName();
                if ("seq".equals(k) || "id".equals(k) || (k.endsWith("_id") && t.getProperty(k.substring(0, k.length() - 3)) != null)) {
                    continue;
                }
                if (isEntryProp(p, meta)) {
                    subs.add(p);
                    continue;
                }
                String s = format(row.get(k), cut);
                if (!s.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(k).append('=').append(s);
                }
            }
            r.put(entry + "#" + i, "row: " + entry + "#" + i + " {" + sb + "}");
            for (IDataEntityProperty p : subs) {
                rows(r, row.getDynamicObjectCollection(p.getName()), entry + "#" + i + "." + p.getName(), meta, cut);
            }
        }
    }

    private static Map<FormView, Map<String, String>> snapshots() {
        Map<FormView, Map<String, String>> r = new LinkedHashMap<>();
        for (FormView v : openViews()) {
            r.put(v, snapshot(v, true));
        }
        return r;
    }

    private static List<FormView> openViews() {
        List<FormView> r = new ArrayList<>();
        for (FormView v : views) {
            if (!v.isClosed()) {
                r.add(v);
            }
        }
        return r;
    }

    private static boolean empty(String line) {
        int eq = line.indexOf(" = ");
        String v = eq < 0 ? line : line.substring(eq + 3);
        return v.isEmpty() || "0".equals(v) || "false".equals(v) || "[]".equals(v) || line.endsWith("{}");
    }

    private static void printChanges(Map<FormView, Map<String, String>> before) {
        for (FormView v : openViews()) {
            Map<String, String> old = before.containsKey(v) ? before.get(v) : new HashMap<String, String>();
            boolean header = false;
            for (Map.Entry<String, String> e : snapshot(v, true).entrySet()) {
                String was = old.get(e.getKey());
                if (e.getValue().equals(was) || (was == null && empty(e.getValue()))) {
                    continue;
                }
                if (!header && v != current) {
                    print("form: " + v.getFormId());
                }
                header = true;
                print(e.getValue());
            }
        }
    }

    public static FormView current() {
        return current;
    }
}
