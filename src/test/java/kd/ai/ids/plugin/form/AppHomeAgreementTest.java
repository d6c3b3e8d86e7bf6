/*
 * Covers the app home visit that creates an IDS tenant, and the service-agreement form's view,
 * agree and release flows. It reads the tenant record straight from ITenantService to check what a
 * visit stored. Tests that need a missing tenant or a user without rights change RequestContext
 * before running steps.
 */
package kd.ai.ids.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import kd.ai.ids.core.enumtype.IdsPermissionEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.plugin.TestHost;
import kd.bos.context.RequestContext;

/** J10, J11 (app home and its trial check), J17-J19 (service agreement), each on a platform tenant of its own. */
public class AppHomeAgreementTest {

    @Rule
    public final TestRule tenant = TestHost.ownTenant("home_test_");

    /**
     * Looks up the tenant by the current org, tenant and account ids, and returns null before any
     * visit has created it.
     */
    private static TenantDTO tenant() {
        RequestContext rc = RequestContext.get();
        return Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
    }

    @Test
    public void appHomeCreatesTenantThenStopsAtTrialCheck() {
        // A fresh tenant id guarantees that no tenant record exists yet.
        RequestContext.get().setTenantId("home_new_" + System.nanoTime());
        assertNull(tenant());
        String out = TestHost.run("open ids_apphome");
        assertTrue(out, out.contains("cancel: open ids_apphome"));
        // The open is cancelled, yet the visit has already created the tenant with IDS permission
        // NO.
        assertEquals(IdsPermissionEnum.NO.getKey(), tenant().getIdsPermission());
        // J11: the home menu is behind the same check, so the home never opens to use it
        out = TestHost.run("open ids_apphome");
        // A second visit is cancelled again, since the tenant still has no permission.
        assertTrue(out, out.contains("cancel: open ids_apphome"));
    }

    @Test
    public void viewAgreement() {
        String out = TestHost.run("open ids_service_agreement", "click btnclose");
        // Before agreeing, the agree and cancel buttons show while close and release stay hidden,
        // and the content is HTML starting with an h3 tag.
        assertTrue(out, out.contains("visible: btnok,btncancel = true\nvisible: btnclose,btnagreementcancel = false\n"
                + "control: agreementcontent = <h3"));
        assertTrue(out, out.contains("close: ids_service_agreement"));
        // runWith overrides ids.platform.code, so no agreement matches and a fallback text is
        // shown instead.
        out = TestHost.runWith("ids.platform.code", "unknown_platform", "open ids_service_agreement");
        assertTrue(out, out.contains("control: agreementcontent = 无匹配协议，请联系管理员！"));
    }

    @Test
    public void agreeThenButtonsChange() {
        String out = TestHost.run("open ids_service_agreement", "click btnok", "open ids_service_agreement");
        // Agreeing closes the form with a null return value and writes a success operation log.
        // Reopening then swaps the button sets.
        assertTrue(out, out.contains("> click btnok\nclose: ids_service_agreement null\noplog: 同意协议 同意协议-成功"));
        assertTrue(out, out.contains("visible: btnok,btncancel = false\nvisible: btnclose,btnagreementcancel = true"));
    }

    @Test
    public void agreeWithoutTenantShowsFailure() {
        RequestContext.get().setTenantId("home_new_" + System.nanoTime());
        String out = TestHost.run("open ids_service_agreement", "click btnok");
        // Without a tenant, agreeing reports the tenant as missing and logs a failure.
        assertTrue(out, out.contains("> click btnok\nerror: 租户不存在：null\noplog: 同意协议 同意协议-失败"));
    }

    @Test
    public void releaseAfterConfirm() {
        // The user agrees, reopens the form and clicks release twice. The first confirm answers
        // Cancel and the second answers Yes, then the form is opened once more.
        String out = TestHost.run("open ids_service_agreement", "click btnok", "open ids_service_agreement",
                "click btnagreementcancel", "confirm agreementcancel=Cancel", "click btnagreementcancel", "confirm agreementcancel=Yes",
                "open ids_service_agreement");
        assertTrue(out, out.contains("confirm[agreementcancel]: 您是否确定要解除智能数据服务协议，解除协议将下线所有智能数据应用！"));
        // Answering Cancel prints nothing, so the next click follows it immediately.
        assertTrue(out, out.contains("> confirm agreementcancel=Cancel\n> click btnagreementcancel"));
        assertTrue(out, out.contains("> confirm agreementcancel=Yes\nsuccess: 已解除智能数据服务协议"));
        // Only the last open is searched, and after the release it shows the agree buttons again.
        assertTrue(out, out.substring(out.lastIndexOf("> open")).contains("visible: btnok,btncancel = true"));
    }

    @Test
    public void agreeAndReleaseNeedPermissions() {
        // User 2 holds neither right, so both clicks end in a permission error.
        RequestContext.get().setCurrUserId(2L);
        String out = TestHost.run("open ids_service_agreement", "click btnok", "click btnagreementcancel");
        assertTrue(out, out.contains("> click btnok\nerror: 无\"智能数据服务协议\"的\"同意协议\"权限，请联系管理员。\n"
                + "> click btnagreementcancel\nerror: 无\"智能数据服务协议\"的\"解除协议\"权限，请联系管理员。"));
    }
}
