// Stand-in for the host platform's attachment service (kd.bos.servicehelper): file maps per (formId, pk, panel) in host.data.dir/attachments.json.
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.host.HostHttp;

public class AttachmentServiceHelper {
    private static File file() {
        return new File(RecordStore.dataDir(), "attachments.json");
    }

    private static JSONObject read() {
        File f = file();
        try {
            return f.isFile() ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject(true);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }

    private static void write(JSONObject all) {
        try {
            Files.write(file().toPath(), all.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file(), e);
        }
    }

    public static synchronized void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> files) {
        JSONObject all = read();
        String key = formId + "/" + pk + "/" + panelKey;
        JSONArray list = all.getJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            all.put(key, list);
        }
        list.addAll(files);
        write(all);
    }

    /** The file maps of the panel; a stored file-service path is given as its http URL. */
    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        JSONArray list = read().getJSONArray(formId + "/" + pk + "/" + panelKey);
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            Map<String, Object> map = new HashMap<>(list.getJSONObject(i));
            Object url = map.get("url");
            if (url != null && !url.toString().startsWith("http")) {
                map.put("url", HostHttp.fileUrl(url.toString()));
            }
            result.add(map);
        }
        return result;
    }

    public static synchronized void remove(String formId, Object pk) {
        JSONObject all = read();
        String prefix = formId + "/" + pk + "/";
        all.keySet().removeIf(k -> k.startsWith(prefix));
        write(all);
    }
}
