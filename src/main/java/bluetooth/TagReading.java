package bluetooth;

/**
 * Pairs a tag address with the raw bytes received from it.
 */
public final class TagReading {
    public String address;
    public byte[] value;
}
