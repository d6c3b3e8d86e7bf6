/*
 * Drives the GPE entry page, which is built around the custom control keyed gpehomepage. After new
 * data is created, the control is seeded with empty data and a timestamp. When the control raises
 * a menuClick event, the formId in its JSON arguments picks the target. Prediction evaluation
 * opens as a fixed-size modal with a close callback, and every other form opens as a list through
 * PopAppUtils. When the evaluation dialog closes with data, the result-analysis form opens in a
 * new main tab, carrying the record id and the evaluation dataset cache id.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;

import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

/**
* 说明：GPE入口模板页
*/
public class HomePageFormPlugin extends BaseFormPlugin {
    private final static String KEY_CUSTOM_CONTROL = "gpehomepage";
    private final static String KEY_EVENT_NAME_MENU_CLICK = "menuClick";
    private final static String KEY_FORM_ID = "formId";

    private final static String KEY_OP_EVALUATION = "evaluation";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The control gets data with an empty uniqueCode and empty data, plus a timestamp in epoch
        // milliseconds.
        CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL);
        HashMap<String, Object> customData = new HashMap<>();
        JSONObject dataJo = new JSONObject();
        dataJo.put("uniqueCode", "");
        dataJo.put("data", "");
        customData.put("data", dataJo);
        customData.put("timestamp", KDDateUtils.now().getTime());
        customControl.setData(customData);
    }
    
    @Override
    public void customEvent(CustomEventArgs e)
    {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // Only menuClick events from the home-page control are handled, and all other custom
        // events are ignored.
        if(KEY_CUSTOM_CONTROL.equals(controlKey) && KEY_EVENT_NAME_MENU_CLICK.equals(eventName))
        {
            JSONObject menuObj = JSON.parseObject(args);
            // The event arguments must carry formId, because the comparison below calls a method
            // on it.
            String formId = menuObj.getString(KEY_FORM_ID);
            // 预测评估
            if (formId.equalsIgnoreCase(IdsFormIdEnum.IDS_GPE_PRE_EVALUATION.getId())) {
                FormShowParameter fsp=new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_PRE_EVALUATION.getId());
				// The action id evaluation ties the dialog's close back to closedCallBack.
				fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_EVALUATION));
                // 窗口大小
                StyleCss css = new StyleCss();
                // The evaluation dialog has a fixed size of 780 by 380 pixels.
                css.setWidth("780px");
                css.setHeight("380px");
                fsp.getOpenStyle().setInlineStyleCss(css);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }else{
                // Any other form id is opened as a list through PopAppUtils, using the current
                // view and a fixed code string.
                PopAppUtils.openFormList(formId, this.getView(), "1ZY6U=RCHA6Y");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        RequestContext rc = RequestContext.get();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the evaluation dialog's close is handled, and only when it returned data.
        if (StringUtils.equalsIgnoreCase(actionId, KEY_OP_EVALUATION) && returnData!=null) {
            JSONObject dataJo = JsonUtils.parseObj(returnData);
            // When the return data yields no JSON object, nothing opens.
            if (dataJo!=null) {
                FormShowParameter fsp=new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                // The caption adds the returned number, so number R001 gives 预测评估-R001.
                fsp.setCaption(String.format("预测评估-%s", dataJo.getString("number")));
                // fastjson getLongValue gives 0 when recordId is missing.
                fsp.setCustomParam("recordId",dataJo.getLongValue("recordId") );
                fsp.setCustomParam("evaluationDatasetCacheId",dataJo.getString("evaluationDatasetCacheId") ); 
                // The analysis opens in a new main tab and not as a modal.
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            }
        }
    }
}
