package app.error;

/**
 * ErrorCodeException
 * <p>
 * An exception class that extends a standard {@link Exception}
 * with an additional, {@link #errorCode}
 * member.
 */
public class ErrorCodeException extends Exception {

    /**
     * The error code attached to this ErrorCodeException.
     */
    public final int errorCode;

    /**
     * Constructs an instance of ErrorCodeException with the specified detail message and error code.
     *
     * @param message   The detail message
     * @param errorCode The error code
     */
    public ErrorCodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Not final, so subclasses can extend it. Example: message "Failed" with code 5 reads "Failed
     * (error 5)".
     */
    @Override
    public String getMessage() {
        return super.getMessage() + " (error " + errorCode + ')';
    }

}
