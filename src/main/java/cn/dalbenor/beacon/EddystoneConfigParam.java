/*
 * Encodes Eddystone settings into six byte arrays to be sent to a beacon, each made of an ASCII
 * flag such as "UIDN+" followed by its value. getBytesDataListToSend builds them in a fixed order:
 * namespace, instance, tx power, tx interval, URL type and length, then the URL text. The string
 * fields are dereferenced while encoding, so all of them must be set before that call.
 */
package cn.dalbenor.beacon;

import cn.dalbenor.lib.ConvertEx;

import java.util.ArrayList;

public class EddystoneConfigParam {
    String _uidNamespace;
    String _uidInstance;
    byte _txPower;
    int _txInterval;
    boolean _https_or_http;
    String _url;

    static String FLAG_UID_NAMESPANCE = "UIDN" +"+";
    static String FLAG_UID_INSTANCE = "UIDI" +"+";
    static String FLAG_TX_POWER = "TXPOWER" +"+";
    static String FLAG_TX_INTERVAL = "TXINTERVAL" +"+";
    static String FLAG_URL_TYPE_AND_LENGTH = "URLTYPELEN" +"+";
    static String FLAG_URL = "URL" +"+";

    /**
     * Copies the string's bytes in the platform default charset; the flag strings are plain ASCII.
     */
    private ArrayList<Byte> getFlagBytes (String s) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte[] bytes = s.getBytes();

        for (int i=0; i<bytes.length; i++) {
            list.add(bytes[i]);
        }

        return list;
    }

    public byte[] getBytes_UID_Namespace () {
        ArrayList<Byte> list = getFlagBytes (FLAG_UID_NAMESPANCE);

        // Dashes, commas and spaces are stripped first, so "00-01 02" and "000102" give the same
        // bytes.
        String uidHex = this._uidNamespace.replace("-", "").replace(",", "").replace(" ", "");
        // Each pair of hex digits becomes one byte, e.g. "0A" gives 0*16+10 = 10; an odd trailing
        // digit is dropped.
        for (int i=0; i<uidHex.length()/2; i++) {
            String strHex = uidHex.substring(i*2, i*2+2);
            byte b = (byte)(Character.digit(strHex.charAt(0), 16)*16+Character.digit(strHex.charAt(1), 16));
            list.add(b);
        }

        return ConvertEx.ByteListTobyteArray(list);
    }

    public byte[] getBytes_UID_Instance () {
        ArrayList<Byte> list = getFlagBytes (FLAG_UID_INSTANCE);

        String uidHex = this._uidInstance.replace("-", "").replace(",", "").replace(" ", "");
        // Parsed the same way as the namespace.
        for (int i=0; i<uidHex.length()/2; i++) {
            String strHex = uidHex.substring(i*2, i*2+2);
            byte b = (byte)(Character.digit(strHex.charAt(0), 16)*16+Character.digit(strHex.charAt(1), 16));
            list.add(b);
        }

        return ConvertEx.ByteListTobyteArray(list);
    }

    public byte[] getBytes_TxPower () {
        ArrayList<Byte> list = getFlagBytes (FLAG_TX_POWER);
        // Tx power is sent as the raw signed byte.
        list.add(this._txPower);
        return ConvertEx.ByteListTobyteArray(list);
    }

    public byte[] getBytes_TxInterval () {
        ArrayList<Byte> list = getFlagBytes (FLAG_TX_INTERVAL);
        // Sent in units of 100 ms and truncated: 1000 gives 10 and 1050 also gives 10; quotients
        // above 127 wrap as a signed byte, so 20000 gives 200, stored as -56.
        list.add((byte)(this._txInterval / 100));
        return ConvertEx.ByteListTobyteArray(list);
    }

    public byte[] getBytes_UrlTypeAndLength () {
        ArrayList<Byte> list = getFlagBytes (FLAG_URL_TYPE_AND_LENGTH);

        // The low bits hold the URL length and bit 7 marks https: a 14-character URL with https
        // gives 14|128 = 142, stored as byte -114, and lengths of 128 or more overlap the flag
        // bit.
        byte typeAndLength = (byte)this._url.length();
        if (this._https_or_http) {
            typeAndLength |= (byte)(1<<7);
        }

        list.add(typeAndLength);

        return ConvertEx.ByteListTobyteArray(list);
    }

    public byte[] getBytes_URL () {
        ArrayList<Byte> list = getFlagBytes (FLAG_URL);

        // Only the URL text follows the flag; the scheme is carried by the type bit alone.
        byte[] bytes = this._url.getBytes();
        for (int i=0; i<bytes.length; i++) {
            list.add(bytes[i]);
        }

        return ConvertEx.ByteListTobyteArray(list);
    }


    /**
     * The arrays come back in this fixed sequence, so a caller sending them one by one sends the
     * URL length before the URL.
     */
    public ArrayList<byte[]> getBytesDataListToSend () {
        ArrayList<byte[]> a = new ArrayList<byte[]>();

        a.add(getBytes_UID_Namespace());
        a.add(getBytes_UID_Instance());
        a.add(getBytes_TxPower());
        a.add(getBytes_TxInterval());
        a.add(getBytes_UrlTypeAndLength());
        a.add(getBytes_URL());

        return a;
    }
}
