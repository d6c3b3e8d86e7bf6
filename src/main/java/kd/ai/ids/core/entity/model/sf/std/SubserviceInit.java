/*
 * Pairs a sub-service initialisation node's name with its execution status code.
 */
package kd.ai.ids.core.entity.model.sf.std;

/** A node of the sub-service initialisation. */
public class SubserviceInit {
    private String nodeName;
    /**
     * Boxed Integer, so null means no status has been set.
     */
    private Integer executeStatus;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Integer getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(Integer executeStatus) {
        this.executeStatus = executeStatus;
    }
}
