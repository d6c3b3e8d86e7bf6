/*
 * Responds to a click on a scheduled task's progress. When the task has ended, it clears the task
 * and, if the task left data, reads the "id" from that JSON and opens the matching business
 * transfer scheme bill read-only in a 90% modal on the main view. While the task is still running,
 * it only warns when the page that started it has been closed.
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

public class BizTransSchemeExecuteClickTask extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs clickEventArgs) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            clickEventArgs.setClearTask(true);
            String data = taskInfo.getData();
            if (StringUtils.isNotEmpty(data)) {
                JSONObject dataJo = JSONObject.parseObject(data);
                // getLong gives a Long that is unboxed here, so data without an "id" fails at this
                // line.
                long id = dataJo.getLong("id");
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_BIZ_TRANS_SCHEME.getId());
                billShowParameter.setPkId(id);
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("90%");
                css.setHeight("90%");
                billShowParameter.getOpenStyle().setInlineStyleCss(css);
                billShowParameter.setStatus(OperationStatus.VIEW);
                this.getMainView().showForm(billShowParameter);
            }
        } else {
            // A running task whose starting page is still open gets no response to the click.
            if (parentView == null) {
                this.getMainView().showMessage("启动任务的页面已经关闭，不能再打开进度界面");
            }
        }
    }

    @Override
    public boolean release() {
        return false;
    }
}
