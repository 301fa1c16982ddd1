package cn.dalbenor.lib.bluetooth;

/**
 * A tag was seen (isScanned) or has not been seen for the not-scanned time.
 */
public class TagScanEvent {
    public final String tagMac;
    public final Tag tag;
    public final boolean isScanned;

    TagScanEvent(String tagMac, Tag tag, boolean isScanned) {
        this.tagMac = tagMac;
        this.tag = tag;
        this.isScanned = isScanned;
    }
}
