// Stand-in for the host platform's progress click hook (kd.bos), written from this repo's callers.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/** Hook run when the user clicks a progress entry: it sees the task and the views. */
public abstract class AbstractTaskClick {
    private TaskInfo taskInfo;
    private IFormView parentView;
    private IFormView mainView;

    public void click(ClickEventArgs e) {
    }

    public boolean release() {
        return true;
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** Set by the host before click: the task snapshot, the view that dispatched it, the main view. */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }
}
