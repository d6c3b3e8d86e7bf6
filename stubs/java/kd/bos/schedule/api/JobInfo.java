// Stand-in for the host platform's job bean (kd.bos.schedule.api).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Keeps id, name, task class and params; app, job type, run-by and concurrency setters drop
 * values, unlike the platform's.
 */
public class JobInfo {
    private String id;
    private String name;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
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

    public void setRunByLang(Lang runByLang) {
    }

    public void setRunByOrgId(long runByOrgId) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setRunConcurrently(boolean runConcurrently) {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
