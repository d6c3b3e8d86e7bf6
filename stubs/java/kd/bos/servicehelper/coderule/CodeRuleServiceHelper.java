// Stand-in for the host platform's code rule service (kd.bos.servicehelper.coderule): PREFIX-yyyyMMdd + sequence, persisted per entity and day.
package kd.bos.servicehelper.coderule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.RecordStore;

public class CodeRuleServiceHelper {
    /**
     * Ignores obj and orgId and always returns a rule for entityName, unlike the platform, which
     * picks the code rule configured for that entity, data and organization.
     */
    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject obj, String orgId) {
        return new CodeRuleInfo(entityName);
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        String entity = rule != null ? rule.getEntityName() : obj.getDataEntityType().getName();
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File f = new File(RecordStore.dataDir(), "coderule.json");
        try {
            JSONObject seqs = f.isFile() ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
            String key = entity + "/" + day;
            int seq = seqs.getIntValue(key) + 1;
            seqs.put(key, seq);
            Files.write(f.toPath(), seqs.toJSONString().getBytes(StandardCharsets.UTF_8));
            return String.format("%s-%s%04d", prefix, day, seq);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }
}
