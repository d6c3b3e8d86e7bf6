/*
 * Drives the app-list card through TestHost.run, which replays text steps such as "open", "rows"
 * and "click" and returns a transcript that each test searches for expected lines. The rule at the
 * tenant field wraps every test, and some tests then switch RequestContext to a fresh tenant id or
 * to user 2 before running. Each assertion passes the transcript as its message, so a failure
 * prints the whole output.
 */
package kd.ai.ids.plugin.card;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import kd.ai.ids.plugin.TestHost;
import kd.bos.context.RequestContext;

/** J2-J7: the app cards of a platform tenant of their own, created by a visit of the app home. */
public class AppListCardPluginTest {

    private static final String CARD = "open ids_apphome_applist";

    @Rule
    public final TestRule tenant = TestHost.ownTenant("card_test_");

    @Test
    public void cardsListCatalogueApps() {
        // Two rows are expected: row 0 is app 2001 with status 0 and type 1, and row 1 is app 1000
        // with status 3. The "\n" joins require the count line to sit directly above row 0.
        String out = TestHost.run(CARD);
        assertTrue(out, out.contains("visible: flexpanelap = false"));
        assertTrue(out, out.contains("rows: list_forecast = 2\nrow: list_forecast#0 {id_forecast=2001, name_forecast=智能销售预测, "
                + "status_forecast=0, type_forecast=1"));
        assertTrue(out, out.contains("row: list_forecast#1 {id_forecast=1000, name_forecast=GPT预测引擎, status_forecast=3"));
        assertTrue(out, out.contains("rows: list_statistics = 1\nrow: list_statistics#0 {id_statistics=3001"));
        assertTrue(out, out.contains("pic_statistics=http://127.0.0.1:"));
        // The same card opened with designMode=true flips flexpanelap from hidden to visible.
        out = TestHost.run(CARD + " designMode=true");
        assertTrue(out, out.contains("visible: flexpanelap = true"));
    }

    @Test
    public void cardsWithoutIdsTenantListTheEngine() {
        // A nanoTime-suffixed id names a tenant no visit has created yet, so only the engine row
        // 1000 is listed, and no exception is printed.
        RequestContext.get().setTenantId("card_new_" + System.nanoTime());
        String out = TestHost.run(CARD);
        assertTrue(out, out.contains("rows: list_forecast = 1\nrow: list_forecast#0 {id_forecast=1000, name_forecast=GPT预测引擎"));
        assertFalse(out, out.contains("exception"));
    }

    @Test
    public void applyOnlineEndsAtTrialCheck() {
        // "rows list_forecast=0" selects the app before the click. The click only raises the
        // confirm dialog, so no "applied online" message may appear.
        String out = TestHost.run(CARD, "rows list_forecast=0", "click enable_forecast");
        assertTrue(out, out.contains("> click enable_forecast\nshow form: ids_confirm_dlg \"\" Modal {}\n"));
        assertFalse(out, out.contains("已申请上线"));
    }

    @Test
    public void applyOfflinePostsCancel() {
        String out = TestHost.run(CARD, "rows list_statistics=0", "click unable_statistics", CARD);
        assertTrue(out, out.contains("success: “商品分析”已申请下线。"));
        // the row shows the new status, and so does the card opened again
        String row = "row: list_statistics#0 {id_statistics=3001, name_statistics=商品分析, status_statistics=4";
        // The status-4 row must occur at least twice: once in the updated row and once in the card
        // opened again after the click.
        assertTrue(out, out.indexOf(row) >= 0 && out.indexOf(row) < out.lastIndexOf(row));
    }

    @Test
    public void onlineAndOfflineNeedPermissions() {
        // User 2 lacks both rights, so each click prints its own permission error, one directly
        // after the other.
        RequestContext.get().setCurrUserId(2L);
        String out = TestHost.run(CARD, "rows list_forecast=0", "click enable_forecast", "click unable_forecast");
        assertTrue(out, out.contains("> click enable_forecast\nerror: 无\"智能销售预测\"的\"申请上线\"权限，请联系管理员。\n"
                + "> click unable_forecast\nerror: 无\"智能销售预测\"的\"申请下线\"权限，请联系管理员。\n"));
    }

    @Test
    public void settingsOpenSchemeList() {
        String out = TestHost.run(CARD, "rows list_forecast=0", "click config_forecast");
        assertTrue(out, out.contains("show form: ids_sf_std_app_config \"应用配置-预测方案列表\" MainNewTabPage {}"));
    }

    @Test
    public void enterOpensEachAppsHome() {
        // The card is reopened before each row selection, so every click starts from a freshly
        // loaded list.
        String out = TestHost.run(CARD, "rows list_forecast=0", "click enter_forecast", CARD, "rows list_forecast=1", "click enter_forecast",
                CARD, "rows list_statistics=0", "click enter_statistics");
        assertTrue(out, out.contains("show form: ids_sale_forecast_home \"\" MainNewTabPage {}"));
        assertTrue(out, out.contains("show form: ids_gpe_homepage \"\" MainNewTabPage {}"));
        assertTrue(out, out.contains("show form: ids_dashboard_ana \"商品分析-主题分析\" MainNewTabPage"));
    }

    @Test
    public void processOpensExecutionProcess() {
        String out = TestHost.run(CARD, "rows list_forecast=0", "click process_forecast");
        // The app id 2001 of the selected row is passed to the process form as a JSON parameter.
        assertTrue(out, out.contains("show form: ids_sf_std_exec_process \"\" MainNewTabPage {\"appId\":\"2001\"}"));
    }
}
