package kd.ai.ids.plugin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import stubs.host.Runner;

/** Test helper: one fresh host data dir per test run; steps run through the host runner as ./run runs them. */
public final class TestHost {

    static {
        FileUtils.deleteQuietly(new File(System.getProperty("host.data.dir", "target/test-data")));
    }

    private TestHost() {
    }

    /** Runs the steps and returns what was printed; a String[] among them stands for its steps in order. */
    public static String run(Object... steps) {
        List<String> all = new ArrayList<>();
        for (Object step : steps) {
            if (step instanceof String[]) {
                all.addAll(Arrays.asList((String[]) step));
            } else {
                all.add((String) step);
            }
        }
        return Runner.exec(all.toArray(new String[0]));
    }

    /** Runs the steps with a system setting changed, and restores it after. */
    public static String runWith(String key, String value, Object... steps) {
        String old = System.getProperty(key);
        System.setProperty(key, value);
        try {
            return run(steps);
        } finally {
            if (old == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, old);
            }
        }
    }

    /** Writes a file the test made into a temp folder and returns its absolute path (for `upload PANEL=FILE`). */
    public static String file(String name, String content) {
        try {
            File dir = Files.createTempDirectory("ids-test").toFile();
            File f = new File(dir, name);
            FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
            return f.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Group 1 of the regex's last match in the output (which must have one). */
    public static String last(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        String found = null;
        while (m.find()) {
            found = m.group(1);
        }
        assertTrue(out, found != null);
        return found;
    }

    /** The pk of the last bill the output shows. */
    public static String id(String out) {
        return last(out, "value: id = (\\d+)");
    }

    /** Stores a record as the runner's `put` does and returns its pk. */
    public static String put(String entity, String json) {
        return last(run("put " + entity + " " + json), "put: " + entity + " id=(\\d+)");
    }

    /** A saved CSV data source of a file name.csv with that content (first line = column names). */
    public static String csvSource(String name, String content) {
        return id(run("open ids_gpe_datasource", "set type=csv", "upload attachmentpanelap=" + file(name + ".csv", content), "op saveds"));
    }

    /** The attachment (ids_gpe_attachment) of a new CSV data source of a file name.csv with that content. */
    public static String csvFile(String name, String content) {
        return last(run("open ids_gpe_datasource", "set type=csv", "upload attachmentpanelap=" + file(name + ".csv", content), "op saveds"),
                "value: attachmentid = (\\d+)");
    }

    /** A synced dataset on a CSV file split by "|", whose data source the host's data import stored with these fields. */
    public static String pipeDataset(String name, String content, String... fields) {
        JSONObject source = new JSONObject();
        source.put("name", name);
        source.put("type", "csv");
        source.put("splitchar", "|");
        source.put("firstlinecolname", true);
        source.put("attachmentid", Long.parseLong(csvFile(name, content)));
        source.put("metadata_tag", "{\"fieldInfoList\":[{\"entityNumber\":\"csv\",\"plainFieldList\":[" + String.join(",", fields) + "]}]}");
        return id(run("open ids_gpe_dataset", "set datasource=" + put("ids_gpe_datasource", source.toJSONString()), "op syncdata"));
    }

    /** A dataset on a new CSV data source, synced (with its statistics). */
    public static String csvDataset(String name, String content) {
        return id(run("open ids_gpe_dataset", "set datasource=" + csvSource(name, content), "op syncdata"));
    }

    /** A picked field of the sample sales order (sm_salorder), as the field dialog returns it in metadata_tag. */
    public static String field(String key, String id, String name, String type, String role) {
        return String.format("{\"fieldKey\":\"%s\",\"fieldId\":\"%s\",\"displayName\":\"%s\",\"fieldType\":\"%s\",\"fieldRole\":\"%s\"}",
                key, id, name, type, role);
    }

    /** The step that returns these picked sales-order fields from the field dialog to a data source. */
    public static String selectFields(String... fields) {
        JSONObject picked = new JSONObject();
        picked.put("entityNumber", "sm_salorder");
        picked.put("metadata_tag", "{\"fieldInfoList\":[{\"entityNumber\":\"sm_salorder\",\"plainFieldList\":["
                + String.join(",", fields) + "]}]}");
        return "closed selectfield " + picked.toJSONString();
    }

    /** A saved business-object data source on the sample sales order with these fields. */
    public static String bizSource(String... fields) {
        return id(run("open ids_gpe_datasource", "set type=bizobj", selectFields(fields), "op saveds"));
    }

    /** Steps that open a new prediction scheme on a dataset and set the KEY=VALUE settings (steps may follow). */
    public static String[] scheme(String dataset, String... settings) {
        String[] steps = new String[settings.length + 3];
        steps[0] = "open ids_gpe_scheme";
        steps[1] = "set dataset=" + dataset;
        steps[2] = "set";
        System.arraycopy(settings, 0, steps, 3, settings.length);
        return steps;
    }

    /** Each test on a platform tenant of its own (made by a visit of the app home), restored after it. */
    public static TestRule ownTenant(final String prefix) {
        return new ExternalResource() {
            private String tenantId;
            private long userId;

            @Override
            protected void before() {
                tenantId = RequestContext.get().getTenantId();
                userId = RequestContext.get().getCurrUserId();
                RequestContext.get().setTenantId(prefix + System.nanoTime());
                run("open ids_apphome");
            }

            @Override
            protected void after() {
                RequestContext.get().setTenantId(tenantId);
                RequestContext.get().setCurrUserId(userId);
            }
        };
    }
}
