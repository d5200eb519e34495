/*
 * Two tests: one connects SerialService to the StandIn radio over a pty pair and checks the
 * handshake, the serial number and that a broadcast status request draws answers from all five
 * devices; the other checks XBeeMessage parsing and checksum rejection and the byte layouts
 * LLRequestBuilder builds, without hardware. The listener collects every received message, and
 * Fx.waitFor polls the state and the list on the FX thread until each step completes or its
 * timeout fails the test.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.*;

import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;
import bo.Target;
import bo.Truck2;
import bo.XBeeMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SerialWorkerTest {

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @Test
    void connectsToTheRadioAndHearsTheDevices() throws Exception {
        SerialService ss = SerialService.getInstance();
        List<XBeeMessage> received = new ArrayList<>();
        ss.addListener(new SerialServiceListener() {
            @Override
            public void serialServiceDidReceiveMessage(XBeeMessage message) {
                received.add(message);
            }

            @Override
            public void serialServiceDidChangeState(SerialWorker.SerialState state) {
            }
        });
        // The process id in the port name keeps concurrent runs apart; closing the StandIn kills
        // its socat, after which the service must drop to DISCONNECTED.
        try (StandIn standIn = StandIn.start("/tmp/ttyRF-test-" + ProcessHandle.current().pid())) {
            Fx.run(() -> {
                // Equal to the saved port, so CONFIGURED saves no settings file for later tests.
                Settings.getInstance().setComPortName(standIn.port);
                ss.selectedComPortName = standIn.port;
                ss.connect();
            });
            Fx.waitFor("CONFIGURED", () -> ss.getState() == SerialWorker.SerialState.CONFIGURED, 10000);
            // High and low parts of the StandIn radio's serial number, its SH and SL.
            assertEquals("0013A20040A1B2C3", ss.getSerialNumber());

            Fx.run(() -> ss.sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.HI));
            // Distinct macL values are counted because repeats may arrive; five are the three
            // targets, the truck and the new truck.
            Fx.waitFor("5 status answers", () -> received.stream().mapToInt(m -> m.macL).distinct().count() == 5, 5000);
            // Read through Fx.call, the same thread the waits poll on.
            XBeeMessage m = Fx.call(() -> received.get(0));
            assertEquals(LLRequestBuilder.STATUS_ANSWER, m.payload[0]);
            assertEquals(LLRequestBuilder.STATUS_LENGTH, m.payload.length);
            assertTrue(m.rssi > 0);
        }
        Fx.waitFor("DISCONNECTED", () -> ss.getState() == SerialWorker.SerialState.DISCONNECTED, 5000);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    void framesAndRequests() {
        // 0x80 receive from ..12345678, RSSI 45, options 0, RF data 81 01 02; checksum last
        byte[] frame = bytes(0x7E, 0, 14, 0x80, 0, 0x13, 0xA2, 0, 0x12, 0x34, 0x56, 0x78, 45, 0, 0x81, 1, 2, 0);
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
        XBeeMessage m = new XBeeMessage(frame);
        assertEquals(0x80, m.apiId);
        assertEquals(0x12345678, m.macL);
        assertEquals(45, m.rssi);
        assertArrayEquals(bytes(0x81, 1, 2), m.payload);
        // One more on the checksum makes the frame invalid.
        frame[frame.length - 1]++;
        assertThrows(IllegalArgumentException.class, () -> new XBeeMessage(frame));

        assertArrayEquals(bytes(1, -1, -1), LLRequestBuilder.getAvailableTargetsAndTrucks());
        // Fire mode CANNON is expected as 1, and time 300 as big-endian 01 2C (256 + 44).
        assertArrayEquals(bytes(2, 3, -1, 1, 1, 0x2C), LLRequestBuilder.setTargetMode((byte) 3, (byte) -1, FireMode.CANNON, 300));
        assertArrayEquals(bytes(3, 0, 2), LLRequestBuilder.setHiding((byte) 0, (byte) 2));
        // STOP is expected as 4, the stop code the StandIn radio knows.
        assertArrayEquals(bytes(4, 5, 1, 4), LLRequestBuilder.setMoveTruck((byte) 5, (byte) 1, MoveType.STOP));
        // Address and line -1 reach every device; 600 minutes split as 02 58 (512 + 88).
        assertArrayEquals(bytes(6, -1, -1, 2, 0x58), LLRequestBuilder.setTimeUntilOff((byte) -1, (byte) -1, 600));
        Target t = new Target();
        t.address = 1;
        t.macL = 0x0A0B0C0D;
        t.configuration.channel = 7;
        t.configuration.line = 2;
        t.configuration.position = 5;
        t.configuration.showTime = 10;
        t.configuration.fireMode = FireMode.CANNON;
        // Layout: command 5, address, -1, macL big-endian, channel, line, position, show time in
        // two bytes, fire mode, flags, speed; flags 0x0F are expected from a default Target.
        assertArrayEquals(bytes(5, 1, -1, 10, 11, 12, 13, 7, 2, 5, 0, 10, 1, 0x0F, 0), LLRequestBuilder.setConfiguration(t));
        Truck2 truck = new Truck2();
        truck.macL = 0x40C00005;
        truck.configuration.speed = 9;
        // A default truck is expected with address 0, line and position -1, and its speed last.
        assertArrayEquals(bytes(5, 0, -1, 0x40, 0xC0, 0, 5, 0, -1, -1, 0, 0, 0, 0, 9), LLRequestBuilder.setConfiguration(truck));
    }
}
