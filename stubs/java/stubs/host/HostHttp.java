// Stand-in for the host platform's web front (file service, temp file download, open API) on 127.0.0.1:host.http.port.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

public final class HostHttp {
    private static final String[] CONTROLLERS = {"kd.ai.ids.plugin.controller.GpeAttachmentController",
        "kd.ai.ids.plugin.controller.GpeLogController"};
    private static final String TEMP_CONFIG_KEY = "tempfile";
    private static HttpServer server;

    private HostHttp() {
    }

    public static synchronized void start() {
        if (server == null) {
            server = serve(port(), "host-http");
            server.createContext("/files/", HostHttp::files);
            server.createContext("/tempfile/download", HostHttp::tempFile);
            server.createContext("/kapi/", HostHttp::api);
        }
    }

    /** An HTTP server on 127.0.0.1:port, started; its threads are daemons, so it does not hold the JVM open. */
    public static HttpServer serve(int port, String name) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread, so the server's dispatcher thread is a daemon too
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the " + name + " HTTP server on port " + port, e);
        }
    }

    private static int port() {
        return Settings.getInt("host.http.port", 18090);
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Stores an uploaded file in the temp file cache and returns its download URL. */
    public static String saveTempFile(String name, byte[] data) {
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String id = cache.put(TEMP_CONFIG_KEY, name, data);
        return baseUrl() + "/tempfile/download?configKey=" + TEMP_CONFIG_KEY + "&id=" + id;
    }

    /** URL of a file-service path. */
    public static String fileUrl(String path) {
        StringBuilder sb = new StringBuilder(baseUrl()).append("/files");
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                try {
                    sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Calls the open-API method mapped to path (/<controller value>/<mapping value><post mapping value>, "/kapi" optional)
     * with the JSON body; returns the result as JSON text.
     */
    public static String invokeApi(String path, String jsonBody) {
        String p = path.startsWith("/kapi/") ? path.substring(5) : path;
        for (String name : CONTROLLERS) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            ApiController ctl = cls.getAnnotation(ApiController.class);
            ApiMapping mapping = cls.getAnnotation(ApiMapping.class);
            if (ctl == null || mapping == null) {
                continue;
            }
            for (Method m : cls.getMethods()) {
                ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                if (post != null && p.equals("/" + ctl.value() + "/" + mapping.value() + post.value())) {
                    try {
                        Object[] args = new Object[m.getParameterCount()];
                        if (args.length > 0) {
                            args[0] = JSON.parseObject(jsonBody == null || jsonBody.isEmpty() ? "{}" : jsonBody, m.getParameterTypes()[0]);
                        }
                        return JSON.toJSONString(m.invoke(cls.newInstance(), args));
                    } catch (InvocationTargetException e) {
                        Throwable c = e.getCause() != null ? e.getCause() : e;
                        return JSON.toJSONString(CustomApiResult.fail("500", String.valueOf(c.getMessage())));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        return JSON.toJSONString(CustomApiResult.fail("400", String.valueOf(e.getMessage())));
                    }
                }
            }
        }
        return JSON.toJSONString(CustomApiResult.fail("404", "no open API at " + path));
    }

    private static void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        InputStream in = "GET".equals(ex.getRequestMethod()) ? FileServiceFactory.getAttachmentFileService().getInputStream(path) : null;
        reply(ex, in == null ? 404 : 200, in == null ? "not found".getBytes(StandardCharsets.UTF_8) : IOUtils.toByteArray(in), "application/octet-stream");
    }

    /** The request's query parameters, decoded. */
    public static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        return q;
    }

    private static void tempFile(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        TempFileCacheDownloadable.Content c = null;
        try {
            c = ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache()).get(q.get("configKey"), q.get("id"));
        } catch (RuntimeException e) {
            c = null;
        }
        reply(ex, c == null ? 404 : 200, c == null ? "not found".getBytes(StandardCharsets.UTF_8) : IOUtils.toByteArray(c.getInputStream()),
            "application/octet-stream");
    }

    private static void api(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "POST only".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String result = invokeApi(ex.getRequestURI().getPath(), IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
        reply(ex, 200, result.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    public static void reply(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
