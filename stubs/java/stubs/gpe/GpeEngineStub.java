// GPE engine stand-in: a small HTTP server on 127.0.0.1 (port of gpe.server.url) for dataset statistics and predictions.
package stubs.gpe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import stubs.host.HostHttp;
import stubs.host.Settings;

/**
 * POST /gpes/algorithm/dataset/statistic/summary and /gpes/algorithm/dataset/predict answer at once and do the work in
 * a worker thread, writing the outcome on the dataset / predict record through the host store as the engine does.
 * GET /gpes/algorithm/attachment/download?fileId= serves the result files it produced (fileId = the predict requestId).
 */
public class GpeEngineStub {

    /** How long the statistics worker waits for the task to store the requestId on its dataset. */
    private static final long RECORD_WAIT_MS = 30000;

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "gpe-engine-worker");
        thread.setDaemon(true);
        return thread;
    });

    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        server = HostHttp.serve(URI.create(Settings.get("gpe.server.url")).getPort(), "gpe-engine");
        server.createContext("/gpes/algorithm/dataset/statistic/summary", exchange -> accept(exchange, GpeEngineStub::summary));
        server.createContext("/gpes/algorithm/dataset/predict", exchange -> accept(exchange, GpeEngineStub::predict));
        server.createContext("/gpes/algorithm/attachment/download", GpeEngineStub::download);
    }

    private interface Job {
        void run(JSONObject request) throws Exception;
    }

    /** Checks the request, answers a CustomApiResult and leaves the job to a worker. */
    private static void accept(HttpExchange exchange, Job job) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                HostHttp.reply(exchange, 405, "POST only".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
            JSONObject result = new JSONObject(true);
            if (request == null || isBlank(request.getString("dataset")) || isBlank(request.getString("requestId"))) {
                result.put("status", false);
                result.put("errorCode", "400");
                result.put("message", "dataset and requestId are required");
            } else {
                WORKERS.execute(() -> {
                    try {
                        job.run(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                JSONObject data = new JSONObject();
                data.put("requestId", request.getString("requestId"));
                result.put("status", true);
                result.put("errorCode", "0");
                result.put("message", "");
                result.put("data", data);
            }
            HostHttp.reply(exchange, 200, result.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        } finally {
            exchange.close();
        }
    }

    /** Statistics of the dataset file, written as summary_tag on the dataset that carries the requestId. */
    private static void summary(JSONObject request) throws InterruptedException {
        String requestId = request.getString("requestId");
        String entity = IdsFormIdEnum.IDS_GPE_DATASET.getId();
        QFilter[] byRequestId = new QFilter[]{new QFilter("requestid", "=", requestId)};
        DynamicObject datasetDo = BusinessDataServiceHelper.loadSingle(entity, byRequestId);
        for (long waited = 0; datasetDo == null && waited < RECORD_WAIT_MS; waited += 200) {
            Thread.sleep(200);
            datasetDo = BusinessDataServiceHelper.loadSingle(entity, byRequestId);
        }
        if (datasetDo == null) {
            return;
        }
        Object datasetId = datasetDo.getPkValue();
        setStatus(datasetId, entity, ExecuteStatusEnum.EXECUTING, null, null);
        try {
            JSONObject metadata = request.getJSONObject("metadata");
            GpeDataset ds = GpeDataset.read(request.getString("dataset"), metadata.getJSONObject("dataset"));
            String summary = DatasetStatistics.summarize(ds).toJSONString();
            setStatus(datasetId, entity, ExecuteStatusEnum.SUCCESS, "summary_tag", summary);
        } catch (Exception e) {
            setStatus(datasetId, entity, ExecuteStatusEnum.FAIL, "failmsg_tag", message(e));
        }
    }

    /** Forecast of the scheme, saved as the record's result file through the host open API. */
    private static void predict(JSONObject request) {
        String entity = IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId();
        Long recordId = request.getLong("predictRecordId");
        DynamicObject recordDo = recordId != null ? BusinessDataServiceHelper.loadSingle(recordId, entity)
                : BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("requestid", "=", request.getString("requestId"))});
        if (recordDo == null) {
            return;
        }
        Object pk = recordDo.getPkValue();
        setStatus(pk, entity, ExecuteStatusEnum.EXECUTING, null, null);
        try {
            JSONObject metadata = request.getJSONObject("metadata");
            GpeDataset ds = GpeDataset.read(request.getString("dataset"), metadata.getJSONObject("dataset"));
            GpeDataset future = null;
            if (!isBlank(request.getString("futureDataset")) && metadata.getJSONObject("futureDataset") != null) {
                future = GpeDataset.read(request.getString("futureDataset"), metadata.getJSONObject("futureDataset"));
            }
            String csv = Prediction.run(request.getJSONObject("scheme"), ds, future);
            String fileId = request.getString("requestId");
            FileUtils.writeByteArrayToFile(resultFile(fileId), csv.getBytes(StandardCharsets.UTF_8));

            JSONObject attachmentInfo = new JSONObject(true);
            attachmentInfo.put("fileName", String.format("%s.csv", recordDo.getString("number")));
            attachmentInfo.put("fileId", fileId);
            attachmentInfo.put("source", entity);
            attachmentInfo.put("sourceId", pk);
            JSONObject saved = post(HostHttp.baseUrl() + "/kapi/ids/gpe/attachment/save", attachmentInfo);
            if (!saved.getBooleanValue("status")) {
                throw new IllegalStateException(String.format("预测结果文件保存失败：%s", saved.getString("message")));
            }
            setStatus(pk, entity, ExecuteStatusEnum.SUCCESS, null, null);
        } catch (Exception e) {
            setStatus(pk, entity, ExecuteStatusEnum.FAIL, "failmsg_tag", message(e));
        }
    }

    /** Reloads the record, so that what others saved meanwhile (the attachment) stays, and sets its status. */
    private static void setStatus(Object pk, String entity, ExecuteStatusEnum status, String field, String value) {
        DynamicObject recordDo = BusinessDataServiceHelper.loadSingle(pk, entity);
        recordDo.set("executestatus", status.getKeyStr());
        if (field != null) {
            recordDo.set(field, value);
        }
        SaveServiceHelper.save(new DynamicObject[]{recordDo});
    }

    private static void download(HttpExchange exchange) throws IOException {
        try {
            String fileId = HostHttp.query(exchange).get("fileId");
            File file = fileId != null && fileId.matches("[A-Za-z0-9-]+") ? resultFile(fileId) : null;
            byte[] content = file != null && file.isFile() ? FileUtils.readFileToByteArray(file) : null;
            if (content == null) {
                HostHttp.reply(exchange, 404, ("no file " + fileId).getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                HostHttp.reply(exchange, 200, content, "text/csv;charset=UTF-8");
            }
        } finally {
            exchange.close();
        }
    }

    /** A result file, named by the request that produced it, kept in the data dir so that it outlives one run. */
    private static File resultFile(String fileId) {
        return new File(new File(Settings.get("host.data.dir", "data"), "gpe-engine"), fileId + ".csv");
    }

    private static JSONObject post(String url, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IOException(String.format("HTTP %s %s", code, text));
            }
            return JSONObject.parseObject(text);
        } finally {
            conn.disconnect();
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
