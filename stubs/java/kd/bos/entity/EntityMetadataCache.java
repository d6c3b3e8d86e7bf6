// Stand-in for the host platform's entity metadata registry (kd.bos.entity): types built from classpath metadata/<id>.json.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final MainEntityType MISSING = new MainEntityType("");

    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null || entityNumber.trim().isEmpty()) {
            return null;
        }
        MainEntityType t = CACHE.computeIfAbsent(entityNumber.trim(), EntityMetadataCache::load);
        return t == MISSING ? null : t;
    }

    /** The metadata JSON of a form / entity (null when there is none). */
    public static JSONObject getMetadataJson(String id) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read metadata of " + id, e);
        }
    }

    private static MainEntityType load(String id) {
        JSONObject json = getMetadataJson(id);
        if (json == null) {
            return MISSING;
        }
        String formType = json.getString("type") == null ? "form" : json.getString("type");
        // the header of a stored entity (bill or base data) is what callers mark with BillEntityType
        MainEntityType main = "bill".equals(formType) || "base".equals(formType) ? new BillEntityType(id) : new MainEntityType(id);
        main.setDisplayName(new LocaleString(json.getString("name") != null ? json.getString("name") : id));
        String table = json.getString("table");
        main.setAlias(table != null ? table : ("form".equals(formType) ? null : "t_" + id));
        main.setBizAppNumber(json.getString("app"));
        main.setAppId(json.getString("app"));
        addPk(main, "fid");
        addFields(main, json.getJSONObject("fields"), id);
        addEntries(main, json.getJSONObject("entries"), id, false);
        return main;
    }

    private static void addPk(EntityType type, String alias) {
        DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class, null);
        pk.setPrimaryKey(true);
        pk.setAlias(alias);
        pk.setDisplayName(new LocaleString("ID"));
        type.registerSimpleProperty(pk);
    }

    private static void addEntries(EntityType parent, JSONObject entries, String table, boolean sub) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryType entry = sub ? new SubEntryType(key) : new EntryType(key);
            entry.setDisplayName(new LocaleString(e.getString("name") != null ? e.getString("name") : key));
            entry.setAlias(table + "_" + key);
            entry.setParent(parent);
            addPk(entry, "fentryid");
            FieldProp seq = new FieldProp("integer");
            seq.setName("seq");
            seq.setAlias("fseq");
            seq.setDisplayName(new LocaleString("seq"));
            entry.registerSimpleProperty(seq);
            addFields(entry, e.getJSONObject("fields"), table);
            addEntries(entry, e.getJSONObject("entries"), table, true);
            EntryProp prop = new EntryProp(key, entry);
            prop.setDisplayName(entry.getDisplayName());
            parent.registerCollectionProperty(prop);
            entry.setParent(parent);
        }
    }

    private static void addFields(EntityType type, JSONObject fields, String entity) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String fieldType = def instanceof String ? (String) def : f.getString("type");
            if (fieldType == null) {
                fieldType = "text";
            }
            LocaleString caption = new LocaleString(f.getString("name") != null ? f.getString("name") : key);
            if ("basedata".equals(fieldType)) {
                BasedataProp bp = new BasedataProp();
                bp.setName(key);
                bp.setAlias("f" + key);
                bp.setDisplayName(caption);
                bp.setBaseEntityId(f.getString("ref"));
                DynamicSimpleProperty refId = bp.createRefIDProp();
                bp.setRefIdProp(refId);
                bp.setRefIdPropName(refId.getName());
                type.registerComplexProperty(bp);
                type.registerSimpleProperty(refId);
            } else if ("mulbasedata".equals(fieldType)) {
                MulBasedataProp mp = new MulBasedataProp(key, mulBasedataRowType(key, f.getString("ref"), caption));
                mp.setBaseEntityId(f.getString("ref"));
                mp.setDisplayName(caption);
                mp.setAlias("f" + key);
                type.registerCollectionProperty(mp);
            } else {
                FieldProp fp = new FieldProp(fieldType);
                fp.setName(key);
                fp.setAlias("f" + key);
                fp.setDisplayName(caption);
                if (f.containsKey("default")) {
                    fp.setDefaultValue(fp.convertValue(f.get("default")));
                }
                type.registerSimpleProperty(fp);
            }
        }
    }

    private static DynamicObjectType mulBasedataRowType(String key, String ref, LocaleString caption) {
        DynamicObjectType row = new DynamicObjectType(key);
        LongProp pk = new LongProp();
        pk.setName("pkid");
        pk.setPrimaryKey(true);
        pk.setAlias("Fpkid");
        row.registerSimpleProperty(pk);
        BasedataProp bp = new BasedataProp();
        bp.setName("fbasedataid");
        bp.setAlias("FBasedataId");
        bp.setBaseEntityId(ref);
        bp.setDisplayName(caption);
        DynamicSimpleProperty refId = bp.createRefIDProp();
        bp.setRefIdProp(refId);
        bp.setRefIdPropName(refId.getName());
        row.registerComplexProperty(bp);
        row.registerSimpleProperty(refId);
        return row;
    }
}
