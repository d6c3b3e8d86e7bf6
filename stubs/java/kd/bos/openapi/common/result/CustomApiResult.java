// Stand-in for the host platform's open-API result bean (kd.bos.openapi.common.result).
package kd.bos.openapi.common.result;

/**
 * A plain result bean: success() sets status true and error code "0"; fail() keeps the given code
 * and message.
 */
public class CustomApiResult<T> {
    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = false;
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
