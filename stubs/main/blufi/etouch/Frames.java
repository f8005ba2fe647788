/*
 * Part of the stand-in for the eTouch BLE client library (package blufi.etouch): its own wire
 * format, shared only with the device stand-in. A frame is a type byte and its payload; it travels
 * in packets no longer than the packet limit, each led by a byte that is 1 while more follow.
 */
package blufi.etouch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Frames {
    public static final byte CONFIGURE = 1;
    public static final byte CUSTOM_DATA = 2;
    public static final byte STATUS = 3;
    public static final byte WIFI_LIST = 4;
    public static final byte CLOSE_CONNECTION = 5;
    public static final byte ERROR = 6;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static List<byte[]> split(byte type, byte[] payload, int packetLimit) {
        byte[] frame = new byte[payload.length + 1];
        frame[0] = type;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        int room = packetLimit - 1;
        List<byte[]> packets = new ArrayList<>();
        for (int at = 0; at < frame.length; at += room) {
            int length = Math.min(room, frame.length - at);
            byte[] packet = new byte[length + 1];
            packet[0] = (byte) (at + length < frame.length ? 1 : 0);
            System.arraycopy(frame, at, packet, 1, length);
            packets.add(packet);
        }
        return packets;
    }

    /** Collects one packet; returns the whole frame with its last packet, else null. */
    public byte[] add(byte[] packet) {
        received.write(packet, 1, packet.length - 1);
        if (packet[0] != 0) {
            return null;
        }
        byte[] frame = received.toByteArray();
        received.reset();
        return frame;
    }
}
