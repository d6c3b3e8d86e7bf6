package kd.ai.ids.core.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.enumtype.gpe.ErrorCodeEnum;
import kd.ai.ids.core.query.gpe.GpeRequestContext;
import kd.ai.ids.core.service.IGpeServerService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * Posts JSON requests to the GPE engine at IdsParameter.gpeServerUrl; the caller's context travels in the body.
 */
public class GpeServerServiceImpl implements IGpeServerService {

    private static final int TIMEOUT_MS = 60000;

    @Override
    public CustomApiResult getCustomApiResult(GpeRequestContext gpeRequestContext, String path, JSONObject params) {
        String gpeServerUrl = Services.get(IIdsParameterService.class)
                .getIdsParameter(OrgUnitServiceHelper.getRootOrgId()).getGpeServerUrl();
        JSONObject body = new JSONObject();
        if (params != null) {
            body.putAll(params);
        }
        body.put("gpeRequestContext", gpeRequestContext);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(gpeServerUrl + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (code >= 400) {
                return CustomApiResult.fail(ErrorCodeEnum.FAIL.getId(), String.format("GPE %s: HTTP %s %s", path, code, text));
            }
            return JSONObject.parseObject(text, CustomApiResult.class);
        } catch (IOException e) {
            return CustomApiResult.fail(ErrorCodeEnum.FAIL.getId(), String.format("GPE %s: %s", path, e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
