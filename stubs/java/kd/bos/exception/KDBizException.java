// Stand-in for the host platform's business exception (kd.bos.exception), written from this repo's callers.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode code, Object... args) {
        super((Throwable) null, code, args);
    }
}
