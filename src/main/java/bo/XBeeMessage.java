package bo;

import java.util.Arrays;

/**
 * One API frame received from the radio module: 0x7E, length (2), frame data, checksum.
 */
public class XBeeMessage {

    public int apiId;
    /**
     * Low 32 bits of the source address of a receive frame.
     */
    public int macL;
    /**
     * RF data of a receive frame; for other frames the bytes after the API id.
     */
    public byte[] payload = new byte[0];
    /**
     * Received signal strength (-dBm) of a 0x80 frame, 0 for others.
     */
    public int rssi;

    public XBeeMessage(byte[] frame) {
        if (frame.length < 5 || frame[0] != 0x7E) {
            throw new IllegalArgumentException("bad start byte");
        }
        int length = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
        if (frame.length != length + 4) {
            throw new IllegalArgumentException("bad length");
        }
        int sum = 0;
        for (int i = 3; i < frame.length; i++) {
            sum += frame[i];
        }
        if ((sum & 0xFF) != 0xFF) {
            throw new IllegalArgumentException("bad checksum");
        }
        apiId = frame[3] & 0xFF;
        int end = frame.length - 1;
        if (apiId == 0x80 || apiId == 0x90) {
            // source64 (8), then RSSI and options (0x80) or source16 and options (0x90)
            if (length < (apiId == 0x80 ? 11 : 12)) {
                throw new IllegalArgumentException("bad length");
            }
            macL = (frame[8] & 0xFF) << 24 | (frame[9] & 0xFF) << 16 | (frame[10] & 0xFF) << 8 | frame[11] & 0xFF;
            if (apiId == 0x80) {
                rssi = frame[12] & 0xFF;
                payload = Arrays.copyOfRange(frame, 14, end);
            } else {
                payload = Arrays.copyOfRange(frame, 15, end);
            }
        } else {
            payload = Arrays.copyOfRange(frame, 4, end);
        }
    }
}
