/*
 * Stand-in for the platform's business exception: the message is the error code's pattern
 * formatted with the arguments (String.format), or the plain message.
 */
package kd.bos.exception;

/**
 * The error-code constructors give a null message for a null code; patterns are formatted only
 * when arguments exist.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDBizException(ErrorCode errorCode, Throwable cause, Object... args) {
        this(cause, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String pattern = errorCode.getMessage();
        return pattern == null || args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
