package app.error;

/**
 * CodedException
 * <p>
 * An exception class that adds an additional, {@link #errorCode}
 * member to a standard {@link Exception}.
 * <p>
 * This exception enables to return an error code to a caller.
 * The message shows the error code with bit 0x4000 cleared.
 */
public final class CodedException extends Exception {

    /**
     * The error code attached to this CodedException.
     */
    public final int errorCode;

    /**
     * Constructs an instance of CodedException with the specified detail message and error code.
     *
     * @param message The detail message
     * @param code    The error code
     */
    public CodedException(String message, int code) {
        super(message);
        this.errorCode = code;
    }

    @Override
    public final String getMessage() {
        // Bit 0x4000 is cleared only in the message text; errorCode keeps it. Example: code 0x4005
        // prints as "(error 5)", while errorCode still reads 0x4005.
        return super.getMessage() + " (error " + (errorCode & ~0x4000) + ')';
    }

}
