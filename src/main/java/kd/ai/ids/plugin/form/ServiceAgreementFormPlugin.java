/*
 * Drives the service agreement dialog. On creation it looks up the current tenant, sets which
 * buttons are visible, and loads the agreement text from the server into the HTML control. Clicks
 * on the agree and cancel-agreement buttons are first checked against per-button permissions.
 * Agreeing grants the agreement and closes the view. Cancelling only opens a confirmation, and the
 * server call runs later in confirmCallBack under the "agreementcancel" callback id. After a
 * successful grant or cancellation, the service card is told to refresh.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.PermUtils;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ServiceAgreementFormPlugin extends BaseFormPlugin {

    /** 智能数据服务协议内容 */
    private static final String KEY_HTML_AGREEMENTCONTNET = "agreementcontent";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CLOSE = "btnclose";
    private static final String KEY_BTN_CANCEL = "btncancel";


    private static final String KEY_BTN_AGREEMENT_CANCEL = "btnagreementcancel";
    /**
     * Callback id that links the confirmation opened in click to the matching branch in
     * confirmCallBack, so the two uses must stay equal.
     */
    private static final String KEY_AGREEMENT_CANCEL = "agreementcancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btncancel is not registered here, so click never sees that key.
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_AGREEMENT_CANCEL, KEY_BTN_CLOSE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        RequestContext rc = RequestContext.get();
        Control ctl = (Control)evt.getSource();
        String btnKey = ctl.getKey();
        // Only the agree and cancel-agreement keys are checked; every other key passes, so the tip
        // is filled for both guarded buttons.
        if (!hasPermission(btnKey)) {
            String tip = "";
            if (KEY_BTN_OK.equals(btnKey)) {
                tip = "同意协议";
            }else if (KEY_BTN_AGREEMENT_CANCEL.equals(btnKey)) {
                tip = "解除协议";
            }
            String message = String.format("无\"智能数据服务协议\"的\"%s\"权限，请联系管理员。", tip);
            getView().showErrorNotification(message);
            return;
        }
        switch (btnKey) {
            case KEY_BTN_OK:
                TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
                // When no tenant is found, a null tenant id is passed to agreementGrantAdd.
                BaseResult baseResult = tenantService().agreementGrantAdd(rc, tenantDTO == null ? null : tenantDTO.getTenantId());
                // Objects.equals makes a null errcode count as a failure.
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)){
                    FormTools.notifyMyServiceCardRefresh(this.getView());
                    this.getView().close();
                    // The log is written with the same view reference after the view is closed.
                    LogServiceHelper.addLog(this.getView(), "同意协议", "同意协议-成功" );
                    break;
                }else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());
                    LogServiceHelper.addLog(this.getView(), "同意协议", "同意协议-失败" );
                    break;
                }
            case KEY_BTN_CLOSE:
                this.getView().close();
                break;
            case KEY_BTN_AGREEMENT_CANCEL:
                // The confirmation result comes back to this plugin's confirmCallBack with this
                // id; the agreement is only cancelled there.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_AGREEMENT_CANCEL, this);
                String confirmTip = ResManager.loadKDString("您是否确定要解除智能数据服务协议，解除协议将下线所有智能数据应用！", "ServiceAgreementFormPlugin_0", "ai-ids-plugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                // The log is written when the confirmation is shown, before the user answers, so
                // it records the request and not the outcome.
                LogServiceHelper.addLog(this.getView(), "解除协议", "解除协议" );
                break;
            default:
                break;
        }
    }

    /**
     * Both guarded buttons check permission items on entity ids_service_agreement in the "ids" app
     * for the current user; any other key returns true.
     */
    private boolean hasPermission(String btnKey) {
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        String appId = AppMetadataCache.getAppInfo("ids").getAppId();
        if (KEY_BTN_OK.equals(btnKey)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_service_agreement", "SERVICE-AGREEMENT-OK");
        }else if (KEY_BTN_AGREEMENT_CANCEL.equals(btnKey)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_service_agreement", "SERVICE-AGREEMENT-RELIEVE");
        }else {
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if(StringUtils.equals(KEY_AGREEMENT_CANCEL,messageBoxClosedEvent.getCallBackId())) {
            // Only a Yes answer goes on to cancel; any other result leaves the agreement in place.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                RequestContext rc = RequestContext.get();
                TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
                JSONObject paramsJo = new JSONObject();
                paramsJo.put("tenantId", tenantDTO.getTenantId());
                paramsJo.put("lastUserId", rc.getCurrUserId());
                paramsJo.put("lastUserName", rc.getUserName());
                BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/agreement/grant/cancel", paramsJo);
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    // Cached subservice data for this org and tenant is removed only after the
                    // server reports success.
                    dataAppService().removeSubserviceCache(rc.getOrgId(), rc.getTenantId(), null);
                    this.getView().showSuccessNotification(baseResult.getDescriptionCn());
                    this.getView().close();
                    // Button visibility is recomputed from the agreement service's grant status
                    // for the same tenant.
                    setControlVisible(rc, tenantDTO);
                    FormTools.notifyMyServiceCardRefresh(this.getView());
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(),rc.getTenantId(),rc.getAccountId());
        IFormView view = getView();
        // Visibility is set from the same tenant lookup before the content request runs.
        setControlVisible(rc, tenantDTO);
        // This fallback text stays when there is no tenant, when the server does not report
        // success, or when it returns no data.
        String agreementContent = ResManager.loadKDString("无匹配协议，请联系管理员！", "ServiceAgreementFormPlugin_1", "ai-ids-plugin");
        if(tenantDTO != null){
            JSONObject paramsJo = new JSONObject();
            paramsJo.put("tenantId", tenantDTO.getTenantId());
            paramsJo.put("platformCode", labelService().getPlatformCode());
            BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/agreement/info/get", paramsJo);
            if (!Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) || baseResult.getData() == null) {
                //无协议图
            } else {
                JSONObject dataJo = baseResult.getDataAsJSONObject();
                agreementContent  = dataJo.getString("content");
            }
        }
        Html html = (Html)view.getControl(KEY_HTML_AGREEMENTCONTNET);
        html.setConent(agreementContent);
    }

    /**
     * With no tenant, or no granted agreement, the agree and cancel buttons are shown and close
     * and cancel-agreement are hidden; otherwise it is the reverse, so exactly one pair is
     * visible.
     */
    private void setControlVisible(RequestContext rc, TenantDTO tenantDTO) {
        IFormView view = getView();
        if (tenantDTO == null || !agreementService().hasGrantAgreement(rc, tenantDTO.getTenantId())) {
            view.setVisible(Boolean.TRUE, new String[]{KEY_BTN_OK,KEY_BTN_CANCEL});
            view.setVisible(Boolean.FALSE, new String[]{KEY_BTN_CLOSE,KEY_BTN_AGREEMENT_CANCEL});
        } else  {
            view.setVisible(Boolean.FALSE, new String[]{KEY_BTN_OK,KEY_BTN_CANCEL});
            view.setVisible(Boolean.TRUE, new String[]{KEY_BTN_CLOSE,KEY_BTN_AGREEMENT_CANCEL});
        }
    }
}
