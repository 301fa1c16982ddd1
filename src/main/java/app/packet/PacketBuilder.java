package app.packet;

import java.util.ArrayList;

public final class PacketBuilder {
    public long major;
    public long minor;
    public int txPower;
    public int interval;
    public boolean useBuzzer;
    public boolean useLed;
    public String uuid;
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

        String hexUuid = uuid;
        hexUuid = hexUuid.replace("-", "");
        hexUuid = hexUuid.replace(",", "");
        hexUuid = hexUuid.replace(" ", "");
        // Dashes, commas and spaces are stripped first. Example: "01-02 03" yields 0x01, 0x02,
        // 0x03. An odd trailing digit is dropped.
        byte[] uuidBytes = new byte[hexUuid.length() / 2];
        for (int i = 0; i < hexUuid.length() / 2; i++) {
            String token = hexUuid.substring(2 * i, 2 * i + 2);
            uuidBytes[i] = (byte) (16 * Character.digit(token.charAt(0), 16) + Character.digit(token.charAt(1), 16));
        }
        for (byte b : uuidBytes)
            packet.add(Byte.valueOf(b));

        // Big-endian 16-bit fields, and higher bits are lost. Example: major 300 gives
        // 0x01, 0x2C.
        packet.add(Byte.valueOf((byte) (major / 256L)));
        packet.add(Byte.valueOf((byte) (major % 256L)));
        packet.add(Byte.valueOf((byte) (minor / 256L)));
        packet.add(Byte.valueOf((byte) (minor % 256L)));

        // A sign byte, then the magnitude. Example: txPower -5 gives 0x01, 0x05.
        packet.add((txPower >= 0) ? (byte) 0 : (byte) 1);
        packet.add(Byte.valueOf((byte) Math.abs(txPower)));

        packet.add(Byte.valueOf((byte) (interval / 256)));
        packet.add(Byte.valueOf((byte) (interval % 256)));

        // Bit 7 holds useBuzzer and bit 6 holds useLed. The other bits stay zero.
        byte flags = 0;
        if (useBuzzer)
            flags = (byte) (flags | 0x80);
        if (useLed)
            flags = (byte) (flags | 0x40);
        packet.add(Byte.valueOf(flags));

        // Text is encoded with the platform default charset.
        for (byte b : text.getBytes()) {
            packet.add(Byte.valueOf(b));
        }

        // Trim or pad the packet to exactly 32 bytes
        while (packet.size() > 32)
            packet.remove(packet.size() - 1);
        // The fixed fields take 9 bytes, leaving 23 for the uuid and text together.
        while (packet.size() < 32)
            packet.add(Byte.valueOf((byte) 0));

        return packet;
    }
}
