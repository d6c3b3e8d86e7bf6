// Stand-in for the host platform's progress form of a dispatched job (kd.bos.schedule.form): runs the task and reports its end.
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSON;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.mvc.SessionManager;
import stubs.host.Runner;

import java.util.HashMap;
import java.util.Map;

public class JobForm {
    private static volatile JobFormInfo lastInfo;
    private static volatile TaskInfo lastTask;
    private static volatile IFormView lastParent;

    /** Runs the job's task in a worker thread (the caller waits), prints its progress, then fires the close callback. */
    public static void dispatch(JobFormInfo info, IFormView parent) {
        JobInfo job = info.getJobInfo();
        Runner.print("task start: " + info.getCaption());
        // The platform's dispatch hands the job to the schedule service and returns at once, and
        // the close callback fires later; this stub runs the whole task before dispatch returns.
        TaskInfo ti = run(job.getId(), job.getTaskClassname(), job.getParams());
        lastInfo = info;
        lastTask = ti;
        lastParent = parent;
        CloseCallBack cb = info.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", JSON.toJSONString(ti));
            Runner.print("task callback: " + cb.getActionId());
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), data));
        }
    }

    /** Runs a task class with its params as the schedule service does and returns the finished task's snapshot. */
    public static TaskInfo run(String id, String className, Map<String, Object> params) {
        final AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + className, e);
        }
        task.setProgressListener((p, d) -> Runner.print("task: " + p + "% " + d));
        final Throwable[] failure = new Throwable[1];
        final RequestContext rc = RequestContext.get();
        final Map<String, Object> ps = params == null ? new HashMap<String, Object>() : params;
        Thread t = new Thread(() -> {
            try {
                task.execute(rc, ps);
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "task-" + className);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            task.stop();
            Thread.currentThread().interrupt();
        }
        TaskInfo ti = new TaskInfo();
        ti.setId(id);
        ti.setTaskEnd(true);
        ti.setProgress(task.getProgress());
        ti.setDesc(task.getDesc());
        ti.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
        if (failure[0] != null) {
            Throwable c = failure[0];
            Runner.print("task failed: " + c.getClass().getSimpleName() + ": " + c.getMessage());
            ti.setStatus("FAILED");
        } else {
            Runner.print("task end: " + task.getProgress() + "% " + (task.getDesc() == null ? "" : task.getDesc()));
            ti.setStatus("COMPLETED");
        }
        return ti;
    }

    /** The user clicks the last progress entry: the job's click class runs with the task and the views. */
    public static void clickLast(IFormView mainView) {
        if (lastInfo == null) {
            Runner.print("error: no task to click");
            return;
        }
        String cls = lastInfo.getClickClassName();
        if (cls == null) {
            Runner.print("error: the task has no click handler");
            return;
        }
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(cls).newInstance();
            click.setTaskInfo(lastTask);
            IFormView parent = lastParent == null ? null : SessionManager.getCurrent().getView(lastParent.getPageId());
            click.setParentView(parent);
            click.setMainView(mainView);
            ClickEventArgs e = new ClickEventArgs(click);
            click.click(e);
            if (e.isClearTask()) {
                Runner.print("task cleared");
            }
            click.release();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    public static void reset() {
        lastInfo = null;
        lastTask = null;
        lastParent = null;
    }
}
