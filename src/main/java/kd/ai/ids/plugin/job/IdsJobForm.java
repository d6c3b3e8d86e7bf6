package kd.ai.ids.plugin.job;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/** Dispatches a real-time job and shows its progress form. */
public final class IdsJobForm {
    /** Seconds the progress form waits for a job built here. */
    private static final int TIMEOUT_SECONDS = 86400;

    private IdsJobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobForm.dispatch(jobFormInfo, view);
    }

    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobInfo.getName());
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setTimeout(TIMEOUT_SECONDS);
        dispatch(jobFormInfo, view);
    }
}
