/*
 * Maps the response of adding a monitor log: the request id and the creation time, which is kept
 * as unparsed text.
 */
package kd.ai.ids.core.entity.model.gpe;

/** Response of the open API /gpe/monitor/log/add. */
public class LogDTO {
    private String requestId;
    private String createTime;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
