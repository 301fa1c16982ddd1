package cn.dalbenor.lib;

import java.util.List;

public class ConvertEx {
    public static byte[] ByteListTobyteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * The number the text holds, or null when it holds none.
     */
    public static Integer stringToInt(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
