/*
 * Plain holder for a log entry's message, level and request id, with getters and setters and no
 * checks; all three fields start null until set.
 */
package kd.ai.ids.core.query.gpe;

/** Request of the open API /gpe/monitor/log/add. */
public class LogQuery {
    private String msg;
    private String level;
    private String requestId;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
