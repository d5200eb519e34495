package polygon;

import bo.Device;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.Target;
import bo.Truck;
import bo.Truck2;
import bo.XBeeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds the devices of the range, follows their status answers and keeps them in the device
 * database: devices.db in the working directory, a text line per device (kind, macL, address,
 * channel, line, position and then show time, fire mode, flags for a target or speed for a new
 * truck).
 */
public class DeviceService implements SerialServiceListener {

    private static final DeviceService INSTANCE = new DeviceService();

    private static final String DB_FILE = "devices.db";
    private static final String EXE_FILE = "exe/exe.prg";

    public final ArrayList<Target> targets = new ArrayList<>();
    public final ArrayList<Truck> trucks = new ArrayList<>();

    private final ArrayList<DeviceServiceListener> listeners = new ArrayList<>();

    private DeviceService() {
        SerialService.getInstance().addListener(this);
    }

    public static DeviceService getInstance() {
        return INSTANCE;
    }

    public void addListener(DeviceServiceListener l) {
        listeners.add(l);
    }

    public void removeListener(DeviceServiceListener l) {
        listeners.remove(l);
    }

    public void resetAll() {
        getAll().forEach(Device::reset);
    }

    /**
     * True when every device has answered since its reset and every placed one reports the
     * configuration held here. A placed device that answered with another configuration gets it
     * sent again.
     */
    public boolean isSynchronized() {
        boolean result = !isEmpty();
        for (Device d : getAll()) {
            if (!d.isAnswered) {
                result = false;
            } else if (d.isConfigured() && !d.isConfigReported) {
                result = false;
                SerialService.getInstance().sendMessage(LLRequestBuilder.setConfiguration(d), SerialService.MessagePrio.HI);
            }
        }
        return result;
    }

    /**
     * Places the device (line = row, position = column of the work field) and saves the database
     * with its whole configuration. Null for an unknown macL or a cell that holds another device.
     */
    public Device updateDeviceWhere(int macL, int line, int position) {
        Device d = find(macL);
        if (d == null || getAll().stream().anyMatch(o -> o != d && o.checkPosition(line, position))) {
            return null;
        }
        d.configuration.line = (byte) line;
        d.configuration.position = (byte) position;
        save();
        listeners.forEach(l -> l.deviceServiceDidUpdateDevice(d));
        LogService.writeDeviceUpdate(describe(d));
        return d;
    }

    public void deleteDevice(Device device) {
        remove(device);
        save();
        LogService.writeDeviceDel(describe(device));
    }

    public void clearDB() {
        getAll().forEach(this::remove);
        save();
    }

    public boolean isEmpty() {
        return targets.isEmpty() && trucks.isEmpty();
    }

    /**
     * Replaces the devices held here with those of the database; a missing file is an empty one.
     */
    public void loadFromDB() {
        getAll().forEach(this::remove);
        File file = new File(DB_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isBlank()) {
                    add(read(line));
                }
            }
        } catch (IOException e) {
            LogService.write("Devices not loaded: " + e.getMessage());
        }
    }

    /**
     * One zip archive of the device database and the exercises.
     */
    public void zipDB(String path) {
        save();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path))) {
            for (String name : new String[]{DB_FILE, EXE_FILE}) {
                File file = new File(name);
                if (file.exists()) {
                    zos.putNextEntry(new ZipEntry(name));
                    zos.write(Files.readAllBytes(file.toPath()));
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            LogService.write("Field not saved: " + e.getMessage());
        }
    }

    /**
     * Extracts the database and the exercises of an archive made by zipDB and loads the devices.
     */
    public void unzipDB(String path) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(DB_FILE) || entry.getName().equals(EXE_FILE)) {
                    File file = new File(entry.getName());
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    Files.write(file.toPath(), zis.readAllBytes());
                }
            }
        } catch (IOException e) {
            LogService.write("Field not opened: " + e.getMessage());
        }
        loadFromDB();
    }

    /**
     * Every status answer updates the device with its macL; an unknown one becomes a new, unplaced
     * device of the kind the answer names.
     */
    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
        byte[] p = message.payload;
        if (p.length != LLRequestBuilder.STATUS_LENGTH || p[0] != LLRequestBuilder.STATUS_ANSWER) {
            return;
        }
        Device d = find(message.macL);
        if (d != null) {
            byte address = d.address;
            d.readStatus(p, message.rssi);
            // The device takes its channel as address when its configuration is sent.
            if (address != d.address) {
                save();
            }
            listeners.forEach(l -> l.deviceServiceDidUpdateDevice(d));
            LogService.writeDeviceUpdate(describe(d));
            return;
        }
        Device n = Device.create(p[1]);
        if (n == null) {
            return;
        }
        n.macL = message.macL;
        n.address = p[2];
        n.configuration.channel = p[2];
        n.readStatus(p, message.rssi);
        add(n);
        save();
        LogService.writeDeviceAdd(describe(n));
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
    }

    private ArrayList<Device> getAll() {
        ArrayList<Device> all = new ArrayList<>(targets);
        all.addAll(trucks);
        return all;
    }

    private Device find(int macL) {
        return getAll().stream().filter(d -> d.macL == macL).findFirst().orElse(null);
    }

    private void add(Device d) {
        if (d instanceof Target) {
            targets.add((Target) d);
        } else {
            trucks.add((Truck) d);
        }
        listeners.forEach(l -> l.deviceServiceDidAddDevice(d));
    }

    private void remove(Device d) {
        targets.remove(d);
        trucks.remove(d);
        listeners.forEach(l -> l.deviceServiceDidRemoveDevice(d));
    }

    private void save() {
        ArrayList<String> lines = new ArrayList<>();
        getAll().forEach(d -> lines.add(write(d)));
        try {
            Files.write(new File(DB_FILE).toPath(), lines);
        } catch (IOException e) {
            LogService.write("Devices not saved: " + e.getMessage());
        }
    }

    private static String write(Device d) {
        Device.Configuration c = d.configuration;
        String s = d.getKind() + " " + String.format("%08X", d.macL) + " " + d.address + " " + c.channel + " " + c.line + " " + c.position;
        if (d instanceof Target) {
            Target.TargetConfiguration tc = ((Target) d).configuration;
            s += " " + tc.showTime + " " + tc.fireMode.name() + " " + tc.getFlags();
        } else if (d instanceof Truck2) {
            s += " " + ((Truck2) d).configuration.speed;
        }
        return s;
    }

    private static Device read(String line) {
        String[] f = line.trim().split("\\s+");
        Device d = Device.create(Integer.parseInt(f[0]));
        d.macL = Integer.parseUnsignedInt(f[1], 16);
        d.address = Byte.parseByte(f[2]);
        d.configuration.channel = Byte.parseByte(f[3]);
        d.configuration.line = Byte.parseByte(f[4]);
        d.configuration.position = Byte.parseByte(f[5]);
        if (d instanceof Target) {
            Target.TargetConfiguration tc = ((Target) d).configuration;
            tc.showTime = Integer.parseInt(f[6]);
            tc.fireMode = FireMode.valueOf(f[7]);
            tc.setFlags(Integer.parseInt(f[8]));
        } else if (d instanceof Truck2) {
            ((Truck2) d).configuration.speed = Byte.parseByte(f[6]);
        }
        return d;
    }

    private static String describe(Device d) {
        return String.format("%08X", d.macL) + " kind " + d.getKind() + " address " + d.address
                + " line " + d.configuration.line + " position " + d.configuration.position;
    }
}
