/*
 * Edits and saves association schemes for the sales-order entity. Stored schemes are put directly
 * with a chosen status and reopened by pk, and saves are checked for the tips they raise.
 */
package kd.ai.ids.plugin.form;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.ai.ids.plugin.TestHost;

/** J12, J13: a sales-forecast association scheme on the sample sales-order entity (920012 = sm_salorder). */
public class BizAssociateSchemeFormPluginTest {

    @BeforeClass
    public static void tenant() {
        // The single app-home visit runs before any test; AppHomeAgreementTest shows that this
        // visit creates the tenant record.
        TestHost.run("open ids_apphome");
    }

    /** Stores a scheme as the host's data import would and returns the open step of it. */
    private static String stored(int status) {
        // The nanoTime suffix keeps scheme numbers unique across calls. The returned step opens
        // the record that was just put.
        return "open ids_biz_associate_scheme pk=" + TestHost.put("ids_biz_associate_scheme", "{\"number\":\"SCHEME-T" + System.nanoTime()
                + "\",\"status\":" + status + ",\"appid\":\"2001\",\"bizobj\":920012}");
    }

    @Test
    public void editAddsMappingRowsAndRejectsRepeatedField() {
        String out = TestHost.run("open ids_biz_associate_scheme");
        assertTrue(out, out.contains("enable: number = false"));
        assertTrue(out, out.contains("value: number = SCHEME-"));
        out = TestHost.run(stored(0), "set field_mapping_entry.bizobjfield#1=billdate");
        // Opening with bizobj 920012 builds 15 mapping rows. Setting row 1 to billdate, a field
        // another row already holds, raises the duplicate tip.
        assertTrue(out, out.contains("rows: field_mapping_entry = 15"));
        assertTrue(out, out.contains("row: field_mapping_entry#14 {bizobjfield=billentry.amount}"));
        assertTrue(out, out.contains("tip: 业务对象字段不能重复"));
    }

    @Test
    public void saveSchemeChecks() {
        // Each save runs after another field is set. A JSON array for customparams is refused,
        // while a JSON object lets the save succeed.
        String out = TestHost.run(stored(0), "op savescheme", "set receivenotice=true", "op savescheme",
                "set eventnumber=EV1", "set field_mapping_entry.quotefield#0=qty", "set customparams=[1]", "op savescheme",
                "set customparams={\"a\":1}", "op savescheme");
        assertTrue(out, out.contains("tip: 请至少配置一个引用数据字段"));
        assertTrue(out, out.contains("tip: 启用事件通知时，事件编码不能为空"));
        assertTrue(out, out.contains("error: 自定义参数必须为JSON字符串"));
        assertTrue(out, out.contains("success: 保存成功"));
        out = TestHost.run(stored(1), "op savescheme");
        // A scheme stored with status 1 cannot be saved from the form.
        assertTrue(out, out.contains("tip: 不支持编辑已启用的方案"));
    }
}
