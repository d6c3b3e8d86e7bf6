// Stand-in for the host platform's error code bean (kd.bos.exception), written from this repo's callers.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
