package app.error;

import java.util.Locale;

/**
 * InvalidResponseException
 * <p>
 * An exception to indicate an invalid response.
 *
 */
public final class InvalidResponseException extends Exception {

    /**
     * The received response.
     * This is an empty array if the exception was created without a response.
     */
    public final byte[] response;

    /**
     * The first byte of the response that was expected.
     */
    public final int expectedFirst;

    /**
     * The second byte of the response that was expected.
     */
    public final int expectedSecond;

    /**
     * Constructs an instance of InvalidResponseException
     *
     * @param response The received response, may be null
     */
    public InvalidResponseException(/*Nullable*/ byte[] response, int expectedFirst, int expectedSecond) {

        super("Invalid response received");

        // A null response becomes an empty array, so the field is never null and getMessage can
        // read its length.
        if (response == null) {
            this.response = new byte[0];
        } else {
            // The caller's array is stored as passed. Later changes to it show up in the message.
            this.response = response;
        }

        this.expectedFirst = expectedFirst;
        this.expectedSecond = expectedSecond;

    }

    @Override
    public final String getMessage() {

        final String responseAsString;
        int responseLength = response.length;

        // An empty response prints as an empty string, with no "0x" prefix.
        if ((null == response) || (response.length <= 0) || (responseLength <= 0)) {

            responseAsString = "";

        } else {

            // Each byte becomes two hex characters.
            int buflen = Math.min(responseLength, response.length) * 2;
            char buffer[] = new char[buflen];

            for (int j = 0; j < Math.min(responseLength, response.length); j++) {

                // The mask maps negative bytes to 0..255 so they index hexDigits correctly.
                // Example: byte -1 becomes 255 and prints "FF".
                int k = response[j] & 0xff;
                buffer[j * 2] = hexDigits[k >>> 4];
                buffer[j * 2 + 1] = hexDigits[k & 0x0f];

            }

            responseAsString = "0x" + new String(buffer);

        }

        // Only the first two expected bytes are shown, then "..". Example: 0x01 and 0x02 print as
        // "0x0102..".
        return String.format(Locale.US, "%s (response: %s, expected: 0x%02X%02X..)",
                super.getMessage(), responseAsString, expectedFirst, expectedSecond);

    }

    /**
     * The hex digits used to format the response.
     */
    public static final char[] hexDigits = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

}
