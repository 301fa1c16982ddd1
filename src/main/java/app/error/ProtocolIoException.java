/*
 * An IOException subtype built only from a detail message.
 */
package app.error;

import java.io.IOException;

public final class ProtocolIoException extends IOException {

    public ProtocolIoException(String message) {

        super(message);

    }

}
