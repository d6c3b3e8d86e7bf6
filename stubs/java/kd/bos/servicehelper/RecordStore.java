// Stand-in for the host platform's database: records per entity kept as JSON files in host.data.dir/store, sample data loaded on first use.
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ValueConvert;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import stubs.host.Settings;

public final class RecordStore {
    private static final Pattern RELATIVE_DATE = Pattern.compile("today([+-]\\d+)?( \\d{2}:\\d{2}:\\d{2})?");
    private static String loadedDir;
    private static final Map<String, LinkedHashMap<Long, JSONObject>> TABLES = new HashMap<>();

    private RecordStore() {
    }

    /** The data directory (host.data.dir), created and filled with the sample data on first use. */
    public static synchronized File dataDir() {
        String dir = Settings.get("host.data.dir", "data");
        if (!dir.equals(loadedDir)) {
            TABLES.clear();
            loadedDir = dir;
            File store = new File(dir, "store");
            if (!store.isDirectory()) {
                if (!store.mkdirs()) {
                    throw new IllegalStateException("cannot create " + store);
                }
                loadSampleData();
            }
        }
        return new File(dir);
    }

    private static void loadSampleData() {
        String index = resource("sampledata/index.txt");
        if (index == null) {
            return;
        }
        for (String line : index.split("\\r?\\n")) {
            String entity = line.trim();
            if (entity.isEmpty() || entity.startsWith("#")) {
                continue;
            }
            JSONArray rows = JSON.parseArray(resource("sampledata/" + entity + ".json"));
            LinkedHashMap<Long, JSONObject> table = new LinkedHashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject raw = (JSONObject) resolveDates(rows.getJSONObject(i));
                table.put(raw.getLong("id"), raw);
            }
            TABLES.put(entity, table);
            write(entity);
        }
    }

    /** Strings "today", "today-5", "today+1 10:00:00" in sample data become dates relative to the load day. */
    private static Object resolveDates(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Map.Entry<String, Object> e : o.entrySet()) {
                e.setValue(resolveDates(e.getValue()));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveDates(a.get(i)));
            }
        } else if (v instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) v);
            if (m.matches()) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                return day + (m.group(2) == null ? " 00:00:00" : m.group(2));
            }
        }
        return v;
    }

    private static String resource(String name) {
        try (InputStream in = RecordStore.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    private static LinkedHashMap<Long, JSONObject> table(String entity) {
        dataDir();
        LinkedHashMap<Long, JSONObject> t = TABLES.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            File f = file(entity);
            if (f.isFile()) {
                try {
                    JSONArray rows = JSON.parseArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    for (int i = 0; i < rows.size(); i++) {
                        t.put(rows.getJSONObject(i).getLong("id"), rows.getJSONObject(i));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
            TABLES.put(entity, t);
        }
        return t;
    }

    private static File file(String entity) {
        return new File(new File(loadedDir, "store"), entity + ".json");
    }

    private static void write(String entity) {
        File f = file(entity);
        File tmp = new File(f.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), JSON.toJSONString(new ArrayList<>(TABLES.get(entity).values()),
                SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    /** The type of an entity: its metadata, or a bare type with an "id" key when it has none. */
    public static DynamicObjectType typeOf(String entity) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        if (t == null) {
            t = new DynamicObjectType(entity);
            DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class, null);
            pk.setPrimaryKey(true);
            t.registerSimpleProperty(pk);
        }
        return t;
    }

    public static synchronized DynamicObject loadRef(String entity, long pk) {
        if (entity == null) {
            return null;
        }
        JSONObject raw = table(entity).get(pk);
        return raw == null ? null : fromRaw(raw, typeOf(entity));
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        return loadRef(entity, ValueConvert.toLong(pk));
    }

    /** All records of the entity matching every filter (null filters match all), in store order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        DynamicObjectType type = typeOf(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (JSONObject raw : table(entity).values()) {
            DynamicObject obj = fromRaw(raw, type);
            if (QFilter.matchesAll(filters, obj)) {
                list.add(obj);
            }
        }
        return list;
    }

    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        String entity = type.getName();
        assignIds(obj);
        for (IDataEntityProperty p : type.getProperties()) {
            // a creation-date field is filled by the host when the record is first saved without one
            if (p instanceof FieldProp && "createdate".equals(((FieldProp) p).getFieldType()) && obj.get(p.getName()) == null) {
                obj.set(p.getName(), new Date());
            }
        }
        JSONObject raw = toRaw(obj);
        table(entity).put(raw.getLong(type.getPrimaryKeyName()), raw);
        write(entity);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> gone = new ArrayList<>();
        for (DynamicObject obj : query(entity, filters)) {
            gone.add((Long) obj.getPkValue());
        }
        for (Long pk : gone) {
            table(entity).remove(pk);
        }
        write(entity);
        return gone.size();
    }

    private static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (ValueConvert.toLong(obj.getPkValue()) == 0L) {
            obj.set(type.getPrimaryKeyName(), ID.genLongId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !p.isDbIgnore() && !((DynamicCollectionProperty) p).isMulBasedata()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static JSONObject toRaw(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        JSONObject raw = new JSONObject(true);
        List<String> refIds = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                String refId = ((DynamicComplexProperty) p).getRefIdPropName();
                refIds.add(refId.toLowerCase());
                if (!p.isDbIgnore() && obj.getLong(refId) != 0L) {
                    raw.put(p.getName(), obj.getLong(refId));
                }
            }
        }
        for (String key : obj.keys()) {
            IDataEntityProperty p = type.getProperty(key);
            if ((p != null && p.isDbIgnore()) || refIds.contains(key.toLowerCase())) {
                continue;
            }
            if (p instanceof DynamicComplexProperty) {
                continue;
            } else if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
                    if (((DynamicCollectionProperty) p).isMulBasedata()) {
                        rows.add(row.getLong("fbasedataid_id"));
                    } else {
                        rows.add(toRaw(row));
                    }
                }
                raw.put(key, rows);
            } else {
                raw.put(key, plain(obj.get(key)));
            }
        }
        raw.put(type.getPrimaryKeyName(), obj.getPkValue());
        return raw;
    }

    private static Object plain(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) v) {
                a.add(o instanceof DynamicObject ? toRaw((DynamicObject) o) : plain(o));
            }
            return a;
        }
        return v;
    }

    private static DynamicObject fromRaw(JSONObject raw, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof DynamicComplexProperty) {
                obj.set(((DynamicComplexProperty) p).getRefIdPropName(), ValueConvert.toLong(v));
            } else if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
                if (cp.isMulBasedata()) {
                    obj.set(key, new ArrayList<>((JSONArray) v));
                } else {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                    for (Object r : (JSONArray) v) {
                        rows.add(fromRaw((JSONObject) r, cp.getDynamicCollectionItemPropertyType()));
                    }
                }
            } else {
                obj.set(key, v);
            }
        }
        return obj;
    }
}
