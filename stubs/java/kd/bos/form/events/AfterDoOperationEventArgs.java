// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
