// Stand-in for the host platform's job form info (kd.bos), written from this repo's callers.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** What the progress form of a dispatched job shows and does. */
public class JobFormInfo {
    private final JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private boolean canStop;
    private int timeout;
    private String clickClassName;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
