/*
 * Handles a click on the progress entry of a scheme-execution background task, in the same way as
 * the data-statistics click. When the task has ended, it clears the task and opens the predict
 * record named by the id in the custom data, read-only, in a 90% modal. That custom data is the
 * map ExecuteSchemeTask passes to feedbackCustomdata.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

import org.apache.commons.lang3.StringUtils;

/*
 * 说明：执行方案
*/
public class ExecuteSchemeClickTask extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = this.queryTask();
		IFormView parentView = this.getParentView();
		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
			String data = taskInfo.getData();//获取执行方案时放进去的customdata中的数据
			if (StringUtils.isNotEmpty(data)) {
				JSONObject dataJo = JSONObject.parseObject(data);
				// The id is the predictRecordId that ExecuteSchemeTask put under id, and that task
				// reports it on success and on failure alike.
				long id = dataJo.getLong("id");
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
				billShowParameter.setPkId(id);
				billShowParameter.getOpenStyle().setShowType(ShowType.Modal);// 以模态框的形式打开
				StyleCss css = new StyleCss();
				css.setWidth("90%");
				css.setHeight("90%");
				billShowParameter.getOpenStyle().setInlineStyleCss(css);
				billShowParameter.setStatus(OperationStatus.VIEW);
				getMainView().showForm(billShowParameter);
				// The early return ends handling once the record form is shown.
				return;
			}

		} else if (parentView == null) {
			this.getMainView().showMessage("启动任务的页面已经关闭，不能再打开进度界面");
		}
	}

	@Override
	public boolean release() {
		return false;
	}
}
