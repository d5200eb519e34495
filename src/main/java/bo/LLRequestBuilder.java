package bo;

/**
 * Builds the low-level requests to the devices: the RF data of a broadcast XBee transmit request.
 * This is the one description of the protocol.
 *
 * <p>Every request is {@code [command, address, line, arguments...]}. Address -1 means every
 * device, address 0 with a line every device on that line, any other address the one device with
 * that address; line -1 means any line. Numbers of two bytes are big-endian. A device that takes a
 * request (targets take 0x02 and 0x03, trucks 0x04, every device the others) answers with its
 * status.
 * <pre>
 * 0x01 status          [0x01, -1, -1]
 * 0x02 show target     [0x02, adr, line, fire mode, time (2)]     time in s, 0: until hidden
 * 0x03 hide target     [0x03, adr, line]
 * 0x04 move truck      [0x04, adr, line, move type]
 * 0x05 configuration   [0x05, adr, -1, macL (4), channel, line, position, show time (2),
 *                       fire mode, flags, speed]                  taken only by the device with
 *                                                                  that macL; it takes the channel
 *                                                                  as its address
 * 0x06 time until off  [0x06, adr, line, time (2)]
 * </pre>
 * Fire mode and move type are the ordinals of FireMode and MoveType. Flags: bit 0 hard target,
 * bit 1 internal sensor, bit 2 truck control, bit 3 shown until the first hit.
 *
 * <p>The status answer, in a received frame whose source address gives the macL:
 * <pre>
 * [0x81, kind (1 target, 2 truck, 3 new truck), address, line, position,
 *  state (bit 0 up, bit 1 moving), fire mode now, fire mode, flags, show time (2), speed,
 *  accumulator (0.1 V), temperature (signed, C), RSSI of the request (-dBm),
 *  work time (2, min), time until off (2), shows (2), hits (2)]
 * </pre>
 */
public class LLRequestBuilder {

    public static final byte STATUS = 0x01;
    public static final byte SHOW = 0x02;
    public static final byte HIDE = 0x03;
    public static final byte MOVE = 0x04;
    public static final byte CONFIGURATION = 0x05;
    public static final byte TIME_UNTIL_OFF = 0x06;
    public static final byte STATUS_ANSWER = (byte) 0x81;
    public static final int STATUS_LENGTH = 23;

    public static byte[] getAvailableTargetsAndTrucks() {
        return new byte[]{STATUS, -1, -1};
    }

    public static byte[] setTargetMode(byte address, byte line, FireMode mode, int time) {
        return new byte[]{SHOW, address, line, (byte) mode.ordinal(), (byte) (time >> 8), (byte) time};
    }

    public static byte[] setHiding(byte address, byte line) {
        return new byte[]{HIDE, address, line};
    }

    public static byte[] setMoveTruck(byte address, byte line, MoveType move) {
        return new byte[]{MOVE, address, line, (byte) move.ordinal()};
    }

    public static byte[] setTimeUntilOff(byte address, byte line, int time) {
        return new byte[]{TIME_UNTIL_OFF, address, line, (byte) (time >> 8), (byte) time};
    }

    public static byte[] setConfiguration(Device device) {
        Device.Configuration c = device.configuration;
        byte[] r = new byte[]{CONFIGURATION, device.address, -1, (byte) (device.macL >> 24), (byte) (device.macL >> 16),
            (byte) (device.macL >> 8), (byte) device.macL, c.channel, c.line, c.position, 0, 0, 0, 0, 0};
        if (device instanceof Target) {
            Target.TargetConfiguration tc = ((Target) device).configuration;
            r[10] = (byte) (tc.showTime >> 8);
            r[11] = (byte) tc.showTime;
            r[12] = (byte) tc.fireMode.ordinal();
            r[13] = tc.getFlags();
        } else if (device instanceof Truck2) {
            r[14] = ((Truck2) device).configuration.speed;
        }
        return r;
    }

    static int readShort(byte[] p, int index) {
        return (p[index] & 0xFF) << 8 | (p[index + 1] & 0xFF);
    }
}
