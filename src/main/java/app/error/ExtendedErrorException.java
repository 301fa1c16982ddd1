package app.error;

/**
 * ExtendedErrorException
 * <p>
 * An exception class that adds another level of detail to an
 * {@link ErrorCodeException}.
 * <p>
 * There is an {@link #extendedError} field in addition to {@link #errorCode}.
 * The error code is always 11, and the extended error member has a more
 * detailed error code.
 */
public final class ExtendedErrorException extends ErrorCodeException {

    /**
     * The extended error code delivered with the ExtendedErrorException,
     * in addition to the top level error code 11.
     */
    public final int extendedError;

    /**
     * Constructs an instance of ExtendedErrorException with the specified detail message and extended error code.
     *
     * @param message       The detail message
     * @param extendedError The extended error code
     */
    public ExtendedErrorException(String message, int extendedError) {
        // The top-level code is always 11, so callers tell the cases apart by extendedError.
        super(message, 11);
        this.extendedError = extendedError;
    }

    @Override
    public final String getMessage() {
        // Builds on the parent text. Example: message "X" with extended error 3 reads "X (error
        // 11) (extended error 3)".
        return super.getMessage() + " (extended error " + extendedError + ')';
    }

}
