/*
 * Tests DeviceService by feeding it hand-built radio receive frames and checking its device lists,
 * placement, the devices.db file, the synchronized flag and the zip round trip. A listener
 * registered once records each add, update and remove notice in told, which is emptied before
 * every test along with the database. The answer helper builds the frames, which go straight into
 * serialServiceDidReceiveMessage with no serial port involved. The tests read and write devices.db
 * and exe/exe.prg in the working directory.
 */
package polygon;

import bo.Device;
import bo.Target;
import bo.Truck2;
import bo.XBeeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DeviceServiceTest {

    /**
     * Static because the listener added in start fills it, while JUnit builds a new test instance
     * for each test.
     */
    private static final List<String> told = new ArrayList<>();
    private final DeviceService ds = DeviceService.getInstance();

    @BeforeAll
    static void start() {
        Fx.start();
        // Added once for the run; adding it before each test would stack listeners on the
        // singleton and record every notice several times.
        DeviceService.getInstance().addListener(new DeviceServiceListener() {
            public void deviceServiceDidAddDevice(Device d) { told.add("add"); }
            public void deviceServiceDidUpdateDevice(Device d) { told.add("update"); }
            public void deviceServiceDidRemoveDevice(Device d) { told.add("remove"); }
        });
    }

    @BeforeEach
    void clear() {
        // told is emptied after clearDB, so notices caused by the clearing are not counted in a
        // test's expected list.
        ds.clearDB();
        told.clear();
    }

    /**
     * A status answer in a 0x80 receive frame from the radio with that macL.
     */
    private static XBeeMessage answer(int macL, int kind, int address, int line, int position, int speed) {
        // 3 header bytes (0x7E and a two-byte length), 11 bytes of receive head (API id, 64-bit
        // source, RSSI, options), a 23-byte status and the checksum: 38 bytes, with length 34 in
        // f[2].
        byte[] f = new byte[3 + 11 + 23 + 1];
        f[0] = 0x7E;
        f[2] = 11 + 23;
        f[3] = (byte) 0x80;
        // macL goes big-endian into the low half of the source address, so 0xA1 gives 00 00 00 A1
        // and the high half stays zero.
        for (int i = 0; i < 4; i++) {
            f[8 + i] = (byte) (macL >> (24 - 8 * i));
        }
        // RSSI byte, which the first test expects back as answerRssi.
        f[12] = 45;
        // Status bytes from offset 14; the unset bytes of the 23 stay zero, and 15 sits where the
        // StandIn radio reports flags.
        byte[] p = {(byte) 0x81, (byte) kind, (byte) address, (byte) line, (byte) position, 0, 0, 0, 15, 0, 0, (byte) speed};
        System.arraycopy(p, 0, f, 14, p.length);
        int sum = 0;
        // Sum of the bytes after the length; the checksum is 0xFF minus its low byte, e.g. a low
        // byte 0x30 gives 0xCF.
        for (int i = 3; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) (0xFF - (sum & 0xFF));
        return new XBeeMessage(f);
    }

    @Test
    void answersBringADeviceThatIsPlacedSavedAndLoaded() throws Exception {
        // The same answer twice must yield one target: the first is expected to add it and the
        // second to update it.
        ds.serialServiceDidReceiveMessage(answer(0xA1, 1, 3, -1, -1, 0));
        ds.serialServiceDidReceiveMessage(answer(0xA1, 1, 3, -1, -1, 0));
        assertEquals(1, ds.targets.size());
        Target t = ds.targets.get(0);
        assertEquals(3, t.address);
        assertEquals(45, t.state.answerRssi);
        // Line and position -1 in the answer leave the target unplaced.
        assertFalse(t.isConfigured());

        assertSame(t, ds.updateDeviceWhere(0xA1, 2, 5));
        assertNull(ds.updateDeviceWhere(0xB2, 2, 5));
        assertEquals(List.of("1 000000A1 3 3 2 5 0 OFF 15"), Files.readAllLines(Path.of("devices.db")));

        // Reload builds new objects from the file, so the placement must survive in devices.db.
        ds.loadFromDB();
        Target loaded = ds.targets.get(0);
        assertNotSame(t, loaded);
        assertTrue(loaded.checkPosition(2, 5));
        assertEquals(3, loaded.configuration.channel);
        // Expected order: add and update from the answers, update from placing, then remove and
        // add from the reload.
        assertEquals(List.of("add", "update", "update", "remove", "add"), told);
    }

    @Test
    void placedDeviceIsUnsynchronizedUntilItReportsTheHeldConfiguration() {
        assertFalse(ds.isSynchronized());
        // Kind 3 is expected to land in trucks as a Truck2; though unplaced, it counts as
        // synchronized.
        ds.serialServiceDidReceiveMessage(answer(0xC3, 3, 5, -1, -1, 5));
        Truck2 truck = (Truck2) ds.trucks.get(0);
        assertFalse(truck.isConfigured());
        assertTrue(ds.isSynchronized());

        ds.updateDeviceWhere(0xC3, 1, 4).reset();
        assertFalse(ds.isSynchronized());
        ds.serialServiceDidReceiveMessage(answer(0xC3, 3, 5, -1, -1, 5));
        assertFalse(ds.isSynchronized());
        ds.serialServiceDidReceiveMessage(answer(0xC3, 3, 5, 1, 4, 5));
        assertTrue(ds.isSynchronized());
    }

    @Test
    void unzipBringsBackTheZippedDevicesAndExercises(@TempDir Path dir) throws Exception {
        ds.serialServiceDidReceiveMessage(answer(0xD4, 2, 4, -1, -1, 0));
        ds.updateDeviceWhere(0xD4, 7, 0);
        Path exe = Path.of("exe", "exe.prg");
        Files.createDirectories(exe.getParent());
        // The program file is written so the zip must carry it, and its folder is deleted before
        // unzipping so unzipDB must recreate both.
        Files.writeString(exe, "1\n2;5;1;0;52\n0\n0\n0\n");
        String zip = dir.resolve("field.zip").toString();
        ds.zipDB(zip);

        ds.clearDB();
        Files.delete(exe);
        Files.delete(exe.getParent());
        ds.unzipDB(zip);
        assertTrue(ds.trucks.get(0).checkPosition(7, 0));
        assertEquals("1\n2;5;1;0;52\n0\n0\n0\n", Files.readString(exe));
    }
}
