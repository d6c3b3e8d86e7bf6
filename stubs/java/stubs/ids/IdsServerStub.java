// Stand-in for the remote IDS server (tenants, app subscriptions, agreements, tenant models, data tasks). Of the
// sales-forecast app it answers only the app config and new scheme numbers from its state, and refuses every request
// that needs an online app (the trial check).
package stubs.ids;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.ai.ids.core.response.BaseResult;
import stubs.host.HostHttp;
import stubs.host.Settings;

/**
 * A small HTTP server on 127.0.0.1 at the port of ids.server.url. Every request is a POST of JSON and
 * gets BaseResult JSON {errcode, descriptionCn, data}, answered from the state kept in
 * &lt;host.data.dir&gt;/ids-server/state.json and the app catalogue in ids/catalogue.json.
 * <p>
 * The trial check: every tenant is reported not authorised (idsPermission 0, IdsPermissionEnum NO),
 * and no subscription ever becomes online: applications only reach APPLY_ONLINE or WAIT_ACTIVE, and
 * every request that needs an online app is refused.
 */
public final class IdsServerStub {

    /** AppStatusEnum keys. */
    private static final int INIT = 0;
    private static final int OFFLINE = 1;
    private static final int APPLY_ONLINE = 2;
    private static final int WAIT_ACTIVE = 3;
    private static final int APPLY_OFFLINE = 4;
    /** IdsPermissionEnum.NO: the only permission this server grants. */
    private static final int PERMISSION_NO = 0;
    /** ForceSyncEnum keys. */
    private static final int FORCE_UPDATE = 1;
    private static final int UPGRADE_FORCE_UPDATE = 2;
    /** TaskTypeEnum keys. */
    private static final int TASK_UPLOAD = 2;
    private static final int TASK_QUERY = 3;

    private static HttpServer server;
    private static final Map<String, Function<JSONObject, JSONObject>> ROUTES = new LinkedHashMap<>();

    private static JSONObject catalogue;
    private static File stateFile;
    private static JSONObject state;

    private IdsServerStub() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        routes();
        server = HostHttp.serve(URI.create(Settings.get("ids.server.url")).getPort(), "ids-server-stub");
        server.createContext("/", IdsServerStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Function<JSONObject, JSONObject> route = ROUTES.get(path);
        byte[] out;
        int status;
        if (route == null || !"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            status = 404;
            out = JSON.toJSONString(fail("未知接口：" + path)).getBytes(StandardCharsets.UTF_8);
        } else {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            JSONObject reply;
            try {
                JSONObject request = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
                synchronized (IdsServerStub.class) {
                    loadState();
                    reply = route.apply(request);
                }
            } catch (RuntimeException e) {
                reply = fail("服务异常：" + e);
            }
            status = 200;
            out = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        }
        HostHttp.reply(exchange, status, out, "application/json;charset=UTF-8");
    }

    private static void routes() {
        // tenants
        ROUTES.put("/ids/clientproxy/tenant/create", IdsServerStub::createTenant);
        ROUTES.put("/ids/clientproxy/tenant/get", r -> {
            JSONObject tenant = findTenant(r.getString("platformTenantId"), r.getString("accountId"));
            return tenant == null ? ok(null, "租户不存在") : ok(tenantDTO(tenant));
        });
        ROUTES.put("/ids/clientproxy/tenant/extra/get", r -> withTenant(r, t -> ok(new JSONObject(map(
                "commonTaskRebuild", t.getIntValue("commonTaskRebuild"))))));
        ROUTES.put("/ids/ids/tenant/mod/baseInfo", r -> withTenant(r, t -> {
            t.put("tenantArea", r.get("tenantArea"));
            t.put("authorityClientId", r.getString("authorityClientId"));
            if (r.containsKey("productVersion")) {
                t.put("productVersion", r.getString("productVersion"));
                t.put("productVersionUtime", r.getString("productVersionUtime"));
            }
            t.put("baseInfoTime", now());
            return saved(ok(null, "租户信息已更新"));
        }));
        // tenant domain model
        ROUTES.put("/ids/clientproxy/tenant/model/info", r -> withTenant(r, t -> {
            int count = models(t).size();
            return ok(new JSONObject(map("count", count, "forceSync", count == 0 ? FORCE_UPDATE : UPGRADE_FORCE_UPDATE)));
        }));
        ROUTES.put("/ids/clientproxy/tenant/model/sync", r -> withTenant(r, t -> {
            JSONObject model = r.getJSONObject("model");
            JSONArray entities = model == null ? null : model.getJSONArray("children");
            models(t).add(new JSONObject(map("time", now(), "description", r.getString("description"),
                    "productVersion", r.getString("productVersion"), "entityCount", entities == null ? 0 : entities.size(),
                    "model", model)));
            return saved(ok(null, "租户领域模型已同步"));
        }));
        ROUTES.put("/ids/clientproxy/tenant/model/get", r -> withTenant(r, t -> {
            JSONArray models = models(t);
            return ok(models.isEmpty() ? null : models.getJSONObject(models.size() - 1).get("model"));
        }));
        // agreement
        ROUTES.put("/ids/clientproxy/agreement/info/get", r -> {
            String content = catalogue().getJSONObject("agreements").getString(r.getString("platformCode"));
            return content == null ? fail("无匹配协议") : ok(new JSONObject(map("content", content)));
        });
        ROUTES.put("/ids/clientproxy/agreement/grant/get", r -> withTenant(r, t -> ok(new JSONObject(map(
                "granted", t.getBooleanValue("agreementGranted"))))));
        ROUTES.put("/ids/clientproxy/agreement/grant/add", r -> withTenant(r, t -> {
            t.put("agreementGranted", true);
            t.put("agreementUser", r.getString("lastUserName"));
            t.put("agreementTime", now());
            return saved(ok(null, "已同意智能数据服务协议"));
        }));
        ROUTES.put("/ids/clientproxy/agreement/grant/cancel", r -> withTenant(r, t -> {
            t.put("agreementGranted", false);
            t.put("agreementUser", r.getString("lastUserName"));
            t.put("agreementTime", now());
            for (Object o : subs(t).values()) {
                JSONObject sub = (JSONObject) o;
                int status = sub.getIntValue("status");
                if (status != INIT && status != OFFLINE) {
                    sub.put("status", APPLY_OFFLINE);
                }
            }
            return saved(ok(null, "已解除智能数据服务协议，已订阅的应用将下线"));
        }));
        // apps and subscriptions
        ROUTES.put("/ids/clientproxy/dataapp/get", r -> {
            JSONObject app = app(r.getString("appId"));
            return app == null ? fail("应用不存在：" + r.getString("appId")) : ok(app);
        });
        ROUTES.put("/ids/clientproxy/dataapp/salesforecast/get", r -> {
            for (Object o : catalogue().getJSONArray("apps")) {
                JSONObject app = (JSONObject) o;
                if ("forecast".equals(app.getString("appType")) && !app.getBooleanValue("builtin")
                        && app.getJSONArray("platformCodes").contains(r.getString("platformCode"))) {
                    return ok(new JSONObject(map("appId", app.getString("appId"))));
                }
            }
            return fail("平台编码没有对应的销售预测应用：" + r.getString("platformCode"));
        });
        ROUTES.put("/ids/clientproxy/app/sub/list", r -> withTenant(r, t -> {
            JSONObject data = new JSONObject(true);
            for (Object o : catalogue().getJSONArray("apps")) {
                JSONObject app = (JSONObject) o;
                if (app.getBooleanValue("builtin")) {
                    continue;
                }
                JSONObject item = app(app.getString("appId"));
                JSONObject sub = subs(t).getJSONObject(app.getString("appId"));
                item.put("tenantId", t.getString("tenantId"));
                item.put("customerId", t.getString("customerId"));
                item.put("status", sub == null ? INIT : sub.getIntValue("status"));
                item.put("subServiceId", sub == null || sub.getString("subServiceId") == null ? "" : sub.getString("subServiceId"));
                item.put("applyTime", sub == null ? null : sub.getString("applyTime"));
                JSONArray list = data.getJSONArray(app.getString("appType"));
                if (list == null) {
                    list = new JSONArray();
                    data.put(app.getString("appType"), list);
                }
                list.add(item);
            }
            return ok(data);
        }));
        ROUTES.put("/ids/clientproxy/subservice/get", r -> {
            JSONObject sub = r.containsKey("subServiceId") ? findSub(r.getString("subServiceId"))
                    : withTenantOrNull(r, t -> subs(t).getJSONObject(r.getString("appId")));
            if (sub == null || sub.getString("subServiceId") == null) {
                return fail("未订阅该应用");
            }
            JSONObject data = (JSONObject) sub.clone();
            data.remove("tasks");
            data.put("online", false);
            return ok(data);
        });
        ROUTES.put("/ids/clientproxy/subservice/parameter/get", r -> withSub(r, s -> {
            JSONObject parameters = s.getJSONObject("parameters");
            return ok(new JSONObject(map("value", parameters != null && parameters.getBooleanValue(r.getString("paramKey")))));
        }));
        ROUTES.put("/ids/ids/app/customer/sub/add", IdsServerStub::subAdd);
        ROUTES.put("/ids/ids/app/customer/sub/online", r -> withTenant(r, t -> {
            JSONObject sub = subs(t).getJSONObject(r.getString("appId"));
            if (sub == null || sub.getIntValue("status") != OFFLINE) {
                return fail("只有已下线的应用可以重新申请上线");
            }
            sub.put("status", APPLY_ONLINE);
            sub.put("applyTime", now());
            return saved(ok(null, "已提交上线申请，等待审核"));
        }));
        ROUTES.put("/ids/ids/app/customer/sub/cancel", r -> withTenant(r, t -> {
            String appId = r.getString("appId");
            if (app(appId) == null) {
                return fail("应用不存在：" + appId);
            }
            JSONObject sub = subs(t).getJSONObject(appId);
            if (sub == null) {
                sub = new JSONObject(map("appId", appId));
                subs(t).put(appId, sub);
            }
            sub.put("status", APPLY_OFFLINE);
            sub.put("applyTime", now());
            return saved(ok(null, "已提交下线申请"));
        }));
        ROUTES.put("/ids/clientproxy/dashboard/sub/init", r -> withSub(r, s -> {
            s.put("dashboardInitTime", now());
            return saved(ok(null, "看板已初始化"));
        }));
        // data tasks
        ROUTES.put("/ids/clientproxy/task/needupdate/list", r -> withTenant(r, t -> {
            JSONArray tasks = new JSONArray();
            for (Object o : subs(t).values()) {
                JSONArray subTasks = ((JSONObject) o).getJSONArray("tasks");
                for (int i = 0; subTasks != null && i < subTasks.size(); i++) {
                    if (subTasks.getJSONObject(i).getBooleanValue("needUpdate")) {
                        tasks.add(subTasks.getJSONObject(i));
                    }
                }
            }
            return ok(tasks);
        }));
        ROUTES.put("/ids/clientproxy/task/needupdate/confirm", r -> withTenant(r, t -> {
            JSONArray numbers = r.getJSONArray("numbers");
            for (Object o : subs(t).values()) {
                JSONArray subTasks = ((JSONObject) o).getJSONArray("tasks");
                for (int i = 0; subTasks != null && i < subTasks.size(); i++) {
                    if (numbers != null && numbers.contains(subTasks.getJSONObject(i).getString("number"))) {
                        subTasks.getJSONObject(i).put("needUpdate", false);
                    }
                }
            }
            return saved(ok(null));
        }));
        ROUTES.put("/ids/clientproxy/task/upload", r -> taskRequest("upload", r));
        ROUTES.put("/ids/clientproxy/task/query", r -> taskRequest("query", r));
        ROUTES.put("/ids/clientproxy/task/app/execute/check", r -> taskRequest("appExecuteCheck", r));
        // sales-forecast data of a sub-service: only an online sub-service has any, and none ever is
        ROUTES.put("/ids/sf/std/scheme/new/id", r -> {
            int id = state.getIntValue("schemeSeq") + 1;
            state.put("schemeSeq", id);
            return saved(ok(new JSONObject(map("fschemeid", id))));
        });
        // the app's configuration template: that of the sub-service's app, or of the app asked for
        ROUTES.put("/ids/sf/std/app/config/get", r -> {
            JSONObject sub = findSub(r.getString("subServiceId"));
            JSONObject app = catalogueApp(sub != null ? sub.getString("appId") : r.getString("appId"));
            return app == null || app.get("appConfig") == null ? fail(notFound(r.getString("subServiceId")))
                    : ok(new JSONObject(map("appConfig", app.get("appConfig"))));
        });
        for (String p : new String[] {"scheme/online/list", "app/model/get", "app/execute/log/last",
                "app/execute/log/node/status", "home/overview", "algorithm/error", "trend/year", "trend/last",
                "trend/last/detail", "ana/extra/info", "detail/list", "detail/summary", "detail/export", "detail/export/url",
                "predictobj/current/list", "predictobj/config/list", "predictobj/config", "predictobj/check",
                "subservice/init", "subservice/init/node/list"}) {
            ROUTES.put("/ids/sf/std/" + p, IdsServerStub::onlineOnly);
        }
        for (String p : new String[] {"/ids/clientproxy/anaresult/influencefactor/get",
                "/ids/clientproxy/anaresult/algorithmerror/get", "/ids/clientproxy/datamodel/lineage/table",
                "/ids/clientproxy/datamodel/lineage/graph", "/ids/clientproxy/modelresult/config/get",
                "/ids/clientproxy/predictobj/detail/list"}) {
            ROUTES.put(p, IdsServerStub::onlineOnly);
        }
    }

    private static JSONObject createTenant(JSONObject r) {
        String platformTenantId = r.getString("platformTenantId");
        String accountId = r.getString("accountId");
        if (platformTenantId == null || accountId == null) {
            return fail("缺少平台租户或数据中心");
        }
        JSONObject tenant = findTenant(platformTenantId, accountId);
        if (tenant != null) {
            return fail("租户已存在：" + tenant.getString("tenantId"));
        }
        int seq = state.getIntValue("tenantSeq") + 1;
        state.put("tenantSeq", seq);
        tenant = new JSONObject(true);
        tenant.put("tenantId", String.format("IDS%06d", seq));
        tenant.put("platformTenantId", platformTenantId);
        tenant.put("accountId", accountId);
        tenant.put("customerId", String.format("C%06d", seq));
        tenant.put("dataCenter", accountId);
        tenant.put("dataCenterId", accountId);
        tenant.put("idsVersion", "standard");
        tenant.put("productVersion", r.getString("productVersion"));
        tenant.put("createUser", r.getString("userName"));
        tenant.put("createTime", now());
        tenant.put("commonTaskRebuild", 1);
        tenant.put("agreementGranted", false);
        tenant.put("subs", new JSONObject(true));
        tenant.put("models", new JSONArray());
        state.getJSONObject("tenants").put(tenant.getString("tenantId"), tenant);
        return saved(ok(tenantDTO(tenant), "租户已创建，等待授权"));
    }

    private static JSONObject subAdd(JSONObject r) {
        return withTenant(r, t -> {
            String appId = r.getString("appId");
            JSONObject app = app(appId);
            if (app == null || app.getBooleanValue("builtin") || app.getIntValue("canSubscribe") != 1) {
                return fail("应用不可订阅：" + appId);
            }
            if (!t.getBooleanValue("agreementGranted")) {
                return fail("请先签署《智能数据服务协议》");
            }
            JSONObject sub = subs(t).getJSONObject(appId);
            if (sub != null && sub.getIntValue("status") != INIT && sub.getIntValue("status") != OFFLINE) {
                return fail("应用已申请订阅");
            }
            int seq = state.getIntValue("subSeq") + 1;
            state.put("subSeq", seq);
            sub = new JSONObject(true);
            String subServiceId = String.format("SS%06d", seq);
            String modelVersionId = String.format("MV%06d", seq);
            sub.put("subServiceId", subServiceId);
            sub.put("appId", appId);
            sub.put("tenantId", t.getString("tenantId"));
            sub.put("modelVersionId", modelVersionId);
            sub.put("subChannel", r.getString("subChannel"));
            sub.put("dataCenterId", r.getString("dataCenterId"));
            sub.put("status", WAIT_ACTIVE);
            sub.put("showHomePage", 0);
            sub.put("extraInfo", "{}");
            sub.put("applyTime", now());
            JSONObject taskTemplates = catalogue().getJSONObject("tasks");
            JSONArray tasks = new JSONArray();
            tasks.add(task(taskTemplates.getJSONObject("upload"), modelVersionId, TASK_UPLOAD, app, sub));
            tasks.add(task(taskTemplates.getJSONObject("query"), subServiceId, TASK_QUERY, app, sub));
            sub.put("tasks", tasks);
            subs(t).put(appId, sub);
            return saved(ok(new JSONObject(map("subServiceId", subServiceId, "status", WAIT_ACTIVE)), "已申请订阅，等待开通"));
        });
    }

    private static JSONObject task(JSONObject template, String number, int taskType, JSONObject app, JSONObject sub) {
        JSONObject task = new JSONObject(true);
        task.put("number", number);
        task.put("name", String.format(template.getString("name"), app.getString("appName")));
        task.put("taskType", taskType);
        task.put("appId", app.getString("appId"));
        task.put("subServiceId", sub.getString("subServiceId"));
        task.put("modelVersionId", sub.getString("modelVersionId"));
        task.put("repeatMode", template.getString("repeatMode"));
        task.put("plan", template.getString("plan"));
        task.put("txtdesc", template.getString("txtdesc"));
        task.put("needUpdate", true);
        return task;
    }

    /** A data task request is logged; it runs only for an online app, and none is online. */
    private static JSONObject taskRequest(String type, JSONObject r) {
        return withTenant(r, t -> {
            JSONObject sub = subs(t).getJSONObject(r.getString("appId"));
            JSONObject reply = sub == null || sub.getString("subServiceId") == null ? fail("未订阅该应用")
                    : fail("应用未上线，不能执行任务");
            JSONObject log = new JSONObject(true);
            log.put("type", type);
            log.put("executeId", r.getString("executeId"));
            log.put("appId", r.getString("appId"));
            log.put("executeType", r.get("executeType"));
            log.put("taskName", r.getString("taskName"));
            log.put("time", now());
            log.put("result", reply.getString("descriptionCn"));
            JSONArray logs = t.getJSONArray("taskLogs");
            if (logs == null) {
                logs = new JSONArray();
                t.put("taskLogs", logs);
            }
            logs.add(log);
            return saved(reply);
        });
    }

    private static JSONObject onlineOnly(JSONObject r) {
        return withSub(r, s -> fail("应用未上线"));
    }

    // ---- state ----

    private static JSONObject catalogue() {
        if (catalogue == null) {
            try (InputStream in = IdsServerStub.class.getClassLoader().getResourceAsStream("ids/catalogue.json")) {
                catalogue = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read ids/catalogue.json", e);
            }
        }
        return catalogue;
    }

    private static void loadState() {
        File file = new File(new File(Settings.get("host.data.dir", "data"), "ids-server"), "state.json");
        if (state != null && file.equals(stateFile)) {
            return;
        }
        stateFile = file;
        state = null;
        if (file.isFile()) {
            try {
                state = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        if (state == null) {
            state = new JSONObject(true);
            state.put("tenants", new JSONObject(true));
        }
    }

    private static JSONObject saved(JSONObject reply) {
        try {
            stateFile.getParentFile().mkdirs();
            Files.write(stateFile.toPath(), JSON.toJSONString(state, SerializerFeature.PrettyFormat)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + stateFile, e);
        }
        return reply;
    }

    private static JSONObject findTenant(String platformTenantId, String accountId) {
        for (Object o : state.getJSONObject("tenants").values()) {
            JSONObject tenant = (JSONObject) o;
            if (tenant.getString("platformTenantId").equals(platformTenantId) && tenant.getString("accountId").equals(accountId)) {
                return tenant;
            }
        }
        return null;
    }

    private static JSONObject withTenant(JSONObject r, Function<JSONObject, JSONObject> action) {
        JSONObject tenant = state.getJSONObject("tenants").getJSONObject(r.getString("tenantId"));
        return tenant == null ? fail("租户不存在：" + r.getString("tenantId")) : action.apply(tenant);
    }

    private static JSONObject withTenantOrNull(JSONObject r, Function<JSONObject, JSONObject> action) {
        JSONObject tenant = state.getJSONObject("tenants").getJSONObject(r.getString("tenantId"));
        return tenant == null ? null : action.apply(tenant);
    }

    private static JSONObject findSub(String subServiceId) {
        for (Object t : state.getJSONObject("tenants").values()) {
            for (Object s : subs((JSONObject) t).values()) {
                JSONObject sub = (JSONObject) s;
                if (subServiceId != null && subServiceId.equals(sub.getString("subServiceId"))) {
                    return sub;
                }
            }
        }
        return null;
    }

    private static JSONObject withSub(JSONObject r, Function<JSONObject, JSONObject> action) {
        JSONObject sub = findSub(r.getString("subServiceId"));
        return sub == null ? fail(notFound(r.getString("subServiceId"))) : action.apply(sub);
    }

    private static String notFound(String subServiceId) {
        return subServiceId == null || subServiceId.isEmpty() ? "应用未订阅，子服务不存在" : "子服务不存在：" + subServiceId;
    }

    private static JSONObject subs(JSONObject tenant) {
        return tenant.getJSONObject("subs");
    }

    private static JSONArray models(JSONObject tenant) {
        return tenant.getJSONArray("models");
    }

    /** The catalogue entry of an app as clients see it (without the catalogue's own keys). */
    private static JSONObject app(String appId) {
        JSONObject app = catalogueApp(appId);
        if (app == null) {
            return null;
        }
        JSONObject copy = (JSONObject) app.clone();
        for (String key : new String[] {"platformCodes", "builtin", "appType", "appConfig"}) {
            copy.remove(key);
        }
        return copy;
    }

    private static JSONObject catalogueApp(String appId) {
        for (Object o : catalogue().getJSONArray("apps")) {
            JSONObject app = (JSONObject) o;
            if (app.getString("appId").equals(appId)) {
                return app;
            }
        }
        return null;
    }

    /** The tenant as the client sees it: never authorised (trial check). */
    private static JSONObject tenantDTO(JSONObject tenant) {
        JSONObject dto = new JSONObject(true);
        for (String key : new String[] {"tenantId", "idsVersion", "productVersion", "customerId", "dataCenter", "dataCenterId"}) {
            dto.put(key, tenant.get(key));
        }
        dto.put("idsPermission", PERMISSION_NO);
        return dto;
    }

    // ---- replies ----

    private static JSONObject ok(Object data) {
        return ok(data, "成功");
    }

    private static JSONObject ok(Object data, String description) {
        return reply(BaseResult.SUCCESS, description, data);
    }

    private static JSONObject fail(String description) {
        return reply(BaseResult.FAIL, description, null);
    }

    private static JSONObject reply(Integer errcode, String description, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", errcode);
        reply.put("descriptionCn", description);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
