// Stand-in for the host platform's operation result (kd.bos), written from this repo's callers.
package kd.bos.form.events;

/** Result of an operation (success flag, whether the host shows its message). */
public class OperationResult {
    private boolean success;
    private boolean showMessage = true;

    public OperationResult(boolean success, String message) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
