package bluetooth;

/**
 * Pairs a tag address with the bytes queued to be written to it.
 */
public final class QueuedWrite {
    public String address;
    public byte[] value;
}
