/*
 * An IOException subtype that passes its message straight through.
 */
package app.error;

import java.io.IOException;

public final class ReadIoException extends IOException {

    public ReadIoException(String message) {
        super(message);
    }

}
