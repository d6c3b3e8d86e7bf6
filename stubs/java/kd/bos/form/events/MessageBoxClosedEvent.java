// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
