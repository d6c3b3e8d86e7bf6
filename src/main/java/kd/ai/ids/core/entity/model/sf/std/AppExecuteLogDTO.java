/*
 * Carries one execute id as text, with a getter and setter.
 */
package kd.ai.ids.core.entity.model.sf.std;

public class AppExecuteLogDTO {
    private String executeId;

    public String getExecuteId() {
        return executeId;
    }

    public void setExecuteId(String executeId) {
        this.executeId = executeId;
    }
}
