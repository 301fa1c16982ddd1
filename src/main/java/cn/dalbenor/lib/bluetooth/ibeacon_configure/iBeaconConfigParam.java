/*
 * Turns one beacon's settings into the seven commands that configure it. PacketBuilder packs the
 * settings into one packet, and each command is its text prefix followed by a slice of that
 * packet.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import java.util.ArrayList;
import java.util.List;

import app.packet.PacketBuilder;
import cn.dalbenor.lib.ConvertEx;

/**
 * One beacon's configuration: the settings with one major and minor.
 */
public class iBeaconConfigParam {
    public String _tagName;
    public String _uuid;
    public long _major;
    public long _minor;
    public int _txPower;
    public int _interval;
    public boolean _useBuzzer;

    // The command and the slice of PacketBuilder.toPacket it carries, as Activity_iBeacon sends them.
    static final Object[][] COMMANDS = {{"NAME+", 25, 32}, {"UUID1+", 0, 8}, {"UUID2+", 8, 16},
            {"MAJORMINOR+", 16, 20}, {"INTERVAL+", 22, 24}, {"MISCBITS+", 24, 25}, {"TXPOWER+", 20, 22}};

    public ArrayList<byte[]> getBytesDataListToSend() {
        PacketBuilder builder = new PacketBuilder();
        builder.text = _tagName;
        builder.uuid = _uuid;
        builder.major = _major;
        builder.minor = _minor;
        builder.txPower = _txPower;
        builder.interval = _interval;
        builder.useBuzzer = _useBuzzer;
        // The LED flag is always set; only the buzzer comes from the settings.
        builder.useLed = true;
        List<Byte> packet = builder.toPacket();

        ArrayList<byte[]> commands = new ArrayList<>();
        for (Object[] command : COMMANDS) {
            ArrayList<Byte> bytes = PacketBuilder.stringToBytes((String) command[0]);
            // Slice ends are exclusive, so NAME+ gets packet bytes 25..31, UUID1+ 0..7,
            // MAJORMINOR+ 16..19 and MISCBITS+ byte 24 alone; the packet needs at least 32 bytes.
            bytes.addAll(packet.subList((Integer) command[1], (Integer) command[2]));
            commands.add(ConvertEx.ByteListTobyteArray(bytes));
        }
        // The commands follow COMMANDS order, so NAME+ comes first and TXPOWER+ last.
        return commands;
    }
}
