/*
 * Backs the list of prediction run records. The two Donothing toolbar operations act on the
 * focused row: result analysis opens that record's analysis form in a new main tab, and evaluation
 * opens a modal whose returned data opens the analysis form with an evaluation dataset cache id.
 * When the list is opened with a scheme custom parameter, the common filter on scheme.number
 * defaults to that value.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.utils.JsonUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预测执行-动态表单列表插件
 */
public class PredictRecordListPlugin extends AbstractListPlugin {

    /**
     * 工具栏
     */
    private final static String KEY_TOOLBARAP = "toolbarap";

    /**
     * 结果分析
     */
    private static final String KEY_OP_RESULT_ANALYSIS = "resultanalysis";

    /**
     * 预测评估
     */
    private static final String KEY_OP_EVALUATION = "evaluation";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_TOOLBARAP);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        RequestContext.get();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_RESULT_ANALYSIS)) {
                // Uses the focused row rather than the selection; the row's number goes into the
                // caption and its primary key into recordId.
                ListSelectedRow listFocusRow = donothing.getListFocusRow();
                String number = listFocusRow.getNumber();
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                fsp.setCaption(String.format("结果分析-%s", number));
                fsp.setCustomParam("recordId", listFocusRow.getPrimaryKeyValue());
                // 使用新选项卡的方式进行展示
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_OP_EVALUATION)) {
                ListSelectedRow listFocusRow = donothing.getListFocusRow();
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(IdsFormIdEnum.IDS_GPE_PRE_EVALUATION.getId());
                fsp.setCustomParam("recordId", listFocusRow.getPrimaryKeyValue());

                // closedCallBack checks this action id to pick up the modal's return; the modal is
                // sized 780x380 below.
                fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_EVALUATION));
                StyleCss css = new StyleCss();
                css.setWidth("780px");
                css.setHeight("380px");
                fsp.getOpenStyle().setInlineStyleCss(css);

                // 以模态窗口方式展示
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * Same handling as the edit page. Only return data that is non-null and parses to a JSON
     * object opens the result analysis form, with recordId read by getLongValue (0 when absent)
     * and the returned evaluationDatasetCacheId.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equalsIgnoreCase(actionId, KEY_OP_EVALUATION)) {
            if (returnData != null) {
                JSONObject dataJo = JsonUtils.parseObj(returnData);
                if (dataJo != null) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(IdsFormIdEnum.IDS_GPE_RESULT_ANALYSIS.getId());
                    fsp.setCaption(String.format("预测评估-%s", dataJo.getString("number")));
                    fsp.setCustomParam("recordId", dataJo.getLongValue("recordId"));
                    fsp.setCustomParam("evaluationDatasetCacheId", dataJo.getString("evaluationDatasetCacheId"));

                    // 使用新选项卡的方式进行展示
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                }
            }
        }
    }
    
    /**
     * Runs while the filter container is set up. When the list was shown with a scheme custom
     * parameter, each common filter column named scheme.number, matched ignoring case, gets that
     * parameter's string form as its default value. Without the parameter, or with no common
     * columns, the filters keep their defaults.
     */
    @Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		 ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		 // 获取传递过来的预测方案参数
		 Object schemeId = listShowParameter.getCustomParam("scheme");
		 if(schemeId != null){
			List<FilterColumn> schemeFilterColumns = args.getCommonFilterColumns();
			if(CollectionUtils.isNotEmpty(schemeFilterColumns)){
				for(FilterColumn filterColumn: schemeFilterColumns){
					if(StringUtils.equalsIgnoreCase(filterColumn.getFieldName(),"scheme.number")){
						filterColumn.setDefaultValue(String.valueOf(schemeId));
					}
				}
			}
		 }
	}
}
