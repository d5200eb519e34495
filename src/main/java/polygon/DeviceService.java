package polygon;

import bo.Device;
import bo.Target;
import bo.Truck;
import bo.XBeeMessage;

import java.util.ArrayList;

// SKELETON: to be written (device agent)
public class DeviceService implements SerialServiceListener {
    private static final DeviceService INSTANCE = new DeviceService();
    public final ArrayList<Target> targets = new ArrayList<>();
    public final ArrayList<Truck> trucks = new ArrayList<>();

    public static DeviceService getInstance() { return INSTANCE; }

    public void addListener(DeviceServiceListener l) { }

    public void resetAll() { }

    public boolean isSynchronized() { return false; }

    public Device updateDeviceWhere(int macL, int line, int position) { return null; }

    public void deleteDevice(Device device) { }

    public void clearDB() { }

    public boolean isEmpty() { return true; }

    public void loadFromDB() { }

    public void zipDB(String path) { }

    public void unzipDB(String path) { }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) { }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) { }
}
