// Stand-in for the host platform's job form info (kd.bos), written from this repo's callers.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** What the progress form of a dispatched job shows and does. */
public class JobFormInfo {
    private final JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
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

    public void setCanBackground(boolean canBackground) {
    }

    public void setCanStop(boolean canStop) {
    }

    public void setTimeout(int timeout) {
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
