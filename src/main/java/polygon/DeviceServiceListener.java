package polygon;

import bo.Device;

/**
 * Told of every device that DeviceService adds, updates or removes.
 */
public interface DeviceServiceListener {

    void deviceServiceDidAddDevice(Device device);

    void deviceServiceDidUpdateDevice(Device device);

    void deviceServiceDidRemoveDevice(Device device);
}
