// Stand-in for the host platform's unchecked exception (kd.bos.exception), written from this repo's callers.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (RuntimeException ignored) {
                // the message has no placeholders for these args
            }
        }
        return msg;
    }
}
