package components;

import bo.Device;

import javafx.scene.layout.StackPane;

// SKELETON: to be written (components agent)
public class DevicePane extends StackPane {
    public int column;
    public int row;

    public DevicePane(Device device) { }

    public Device getDevice() { return null; }

    public void updateWith(Device device) { }

    public void setUnlock(boolean state) { }
}
