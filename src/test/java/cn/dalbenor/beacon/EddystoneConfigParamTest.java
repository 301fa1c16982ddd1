/*
 * Checks the six byte packets that EddystoneConfigParam.getBytesDataListToSend builds, each a
 * fixed prefix followed by its value.
 */
package cn.dalbenor.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import testing.Adverts;

public class EddystoneConfigParamTest {
    @Test
    public void thePacketsCarryTheirFlagAndValueBytes() {
        EddystoneConfigParam p = new EddystoneConfigParam();
        // The separators in the namespace string are dropped, leaving ten hex bytes.
        p._uidNamespace = "00-01 02,03040506070809";
        p._uidInstance = "0A0B0C0D0E0F";
        p._txPower = (byte) 0x8C;
        // 1050 ms comes out as the single byte 0x0A.
        p._txInterval = 1050;
        p._https_or_http = true;
        p._url = "abc";

        List<byte[]> packets = p.getBytesDataListToSend();

        assertEquals(6, packets.size());
        assertArrayEquals(Adverts.hex("5549444E2B" + "00010203040506070809"), packets.get(0));
        assertArrayEquals(Adverts.hex("554944492B" + "0A0B0C0D0E0F"), packets.get(1));
        assertArrayEquals(Adverts.hex("5458504F5745522B" + "8C"), packets.get(2));
        assertArrayEquals(Adverts.hex("5458494E54455256414C2B" + "0A"), packets.get(3));
        // The URL type and length byte is 0x83 for https with the three-byte "abc", and 0x03 once
        // https is off, so https sets the top bit.
        assertArrayEquals(Adverts.hex("55524C545950454C454E2B" + "83"), packets.get(4));
        assertArrayEquals(Adverts.hex("55524C2B" + "616263"), packets.get(5));

        p._https_or_http = false;
        assertArrayEquals(Adverts.hex("55524C545950454C454E2B" + "03"), p.getBytes_UrlTypeAndLength());
    }
}
