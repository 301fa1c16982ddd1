/*
 * Checks that PacketBuilder.toPacket packs its fields into exactly 32 bytes: the uuid bytes, then
 * major, minor, tx power, interval, a flag byte, the text and zero padding.
 */
package app.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacketBuilderTest {
    static List<Byte> list(int... values) {
        List<Byte> bytes = new ArrayList<>();
        for (int value : values) {
            bytes.add((byte) value);
        }
        return bytes;
    }

    @Test
    public void toPacketLaysOutTheFieldsInThirtyTwoBytes() {
        PacketBuilder builder = new PacketBuilder();
        builder.uuid = "01-02 0a,FF5";
        builder.major = 300;
        builder.minor = 65535;
        builder.txPower = -5;
        builder.interval = 1000;
        builder.useBuzzer = true;
        builder.useLed = false;
        builder.text = "AB";

        // The uuid gives four bytes, so 13 field bytes plus "AB" leave 17 zero bytes of padding;
        // -5 becomes 1 then 5, and the buzzer alone sets 0x80.
        List<Byte> expected = list(0x01, 0x02, 0x0A, 0xFF, 0x01, 0x2C, 0xFF, 0xFF, 1, 5, 0x03, 0xE8, 0x80, 'A', 'B');
        expected.addAll(Arrays.asList(new Byte[17]).stream().map(b -> (byte) 0).toList());
        assertEquals(expected, builder.toPacket());

        builder.uuid = "";
        builder.txPower = 4;
        builder.useBuzzer = false;
        builder.useLed = true;
        builder.text = "0123456789012345678901234567";
        List<Byte> trimmed = builder.toPacket();
        assertEquals(32, trimmed.size());
        // An empty uuid adds no bytes, so tx power sits at index 4 as 0 then 4 and the LED alone
        // sets 0x40. Text then starts at index 9, so 23 characters fit and the last one is '2'.
        assertEquals(list(0, 4, 0x03, 0xE8, 0x40, '0'), trimmed.subList(4, 10));
        assertEquals(Byte.valueOf((byte) '2'), trimmed.get(31));
    }
}
