/*
 * Handles clicks on the progress entry of a background task that syncs an evaluation dataset. A
 * finished task is cleared. If the task left result data, its JSON "id" opens that dataset bill as
 * a modal in view status at 90% of the window. If the task is still running but the page that
 * started it has closed, the main view shows a message instead. In any other case the click does
 * nothing.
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

public class SyncEvaluationDatasetClickTask extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {

        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();

        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            String data = taskInfo.getData();
            if(StringUtils.isNotEmpty(data)){
                JSONObject dataJo = JSONObject.parseObject(data);

                // The result JSON must carry an "id" key holding the primary key of the dataset to
                // open.
                long id = dataJo.getLong("id");

                // 给予用户反馈。
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(IdsFormIdEnum.IDS_GPE_DATASET.getId());
                billShowParameter.setPkId(id);
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("90%");
                css.setHeight("90%");
                billShowParameter.getOpenStyle().setInlineStyleCss(css);
                // View status opens the bill read-only, so the user can only inspect the synced
                // dataset.
                billShowParameter.setStatus(OperationStatus.VIEW);
                getMainView().showForm(billShowParameter);

            }


        } else if (parentView == null) {
            // 由于用户已关闭启动任务的页面，不能再打开进度界面。
            getMainView().showMessage("启动任务的页面已经关闭，不能再打开进度界面");
        }

    }

    @Override
    public boolean release() {
        return false;
    }
}
