package components;

import bo.Device;

import javafx.scene.layout.AnchorPane;

import polygon.DeviceServiceListener;

// SKELETON: to be written (components agent)
public class NewDevicesField extends AnchorPane implements DeviceServiceListener {
    public void setUnlock(boolean state) { }

    public boolean isUnlock() { return false; }

    @Override
    public void deviceServiceDidAddDevice(Device device) { }

    @Override
    public void deviceServiceDidUpdateDevice(Device device) { }

    @Override
    public void deviceServiceDidRemoveDevice(Device device) { }
}
