// Stand-in for the host platform's job bean (kd.bos.schedule.api).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String appId;
    private JobType jobType;
    private String name;
    private String taskClassname;
    private Lang runByLang;
    private long runByOrgId;
    private long runByUserId;
    private boolean runConcurrently;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
