package app.packet;

import java.util.ArrayList;

public final class PacketBuilder {
    public long sequenceNumber;
    public long counter;
    public int channel;
    public int dataLength;
    public boolean flagHigh;
    public boolean flagExtended;
    public String hexPayload;
    public String text;

    /**
     * String转成byte流
     */
    public static ArrayList<Byte> stringToBytes(String str) {
        ArrayList<Byte> bytes = new ArrayList<>();
        // Uses the platform default charset.
        byte[] byteArray = str.getBytes();

        for (int i = 0; i < byteArray.length; i++)
            bytes.add(byteArray[i]);

        return bytes;
    }

    public final ArrayList<Byte> toPacket() {
        ArrayList<Byte> packet = new ArrayList<>();

        String hexEnvelope = hexPayload;
        hexEnvelope = hexEnvelope.replace("-", "");
        hexEnvelope = hexEnvelope.replace(",", "");
        hexEnvelope = hexEnvelope.replace(" ", "");
        // Dashes, commas and spaces are stripped first. Example: "01-02 03" yields 0x01, 0x02,
        // 0x03. An odd trailing digit is dropped.
        byte[] envelope = new byte[hexEnvelope.length() / 2];
        for (int i = 0; i < hexEnvelope.length() / 2; i++) {
            String token = hexEnvelope.substring(2 * i, 2 * i + 2);
            envelope[i] = (byte) (16 * Character.digit(token.charAt(0), 16) + Character.digit(token.charAt(1), 16));
        }
        for (byte b : envelope)
            packet.add(Byte.valueOf(b));

        // Big-endian 16-bit fields, and higher bits are lost. Example: sequenceNumber 300 gives
        // 0x01, 0x2C.
        packet.add(Byte.valueOf((byte) (sequenceNumber / 256L)));
        packet.add(Byte.valueOf((byte) (sequenceNumber % 256L)));
        packet.add(Byte.valueOf((byte) (counter / 256L)));
        packet.add(Byte.valueOf((byte) (counter % 256L)));

        // A sign byte, then the magnitude. Example: channel -5 gives 0x01, 0x05.
        packet.add((channel >= 0) ? (byte) 0 : (byte) 1);
        packet.add(Byte.valueOf((byte) Math.abs(channel)));

        packet.add(Byte.valueOf((byte) (dataLength / 256)));
        packet.add(Byte.valueOf((byte) (dataLength % 256)));

        // Bit 7 holds flagHigh and bit 6 holds flagExtended. The other bits stay zero.
        byte flags = 0;
        if (flagHigh)
            flags = (byte) (flags | 0x80);
        if (flagExtended)
            flags = (byte) (flags | 0x40);
        packet.add(Byte.valueOf(flags));

        // Text is encoded with the platform default charset.
        for (byte b : text.getBytes()) {
            packet.add(Byte.valueOf(b));
        }

        // Trim or pad the packet to exactly 32 bytes
        while (packet.size() > 32)
            packet.remove(packet.size() - 1);
        // The fixed fields take 9 bytes, leaving 23 for envelope and text together.
        while (packet.size() < 32)
            packet.add(Byte.valueOf((byte) 0));

        return packet;
    }
}
