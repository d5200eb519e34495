/*
 * Keeps a strip of device panes in step with DeviceService events. Added and updated devices get a
 * pane while unplaced and lose it once placed. Removed devices lose their pane. Panes are matched
 * by macL rather than by object identity. The lock state is held here so that panes created later
 * start with it.
 */
package components;

import bo.Device;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import polygon.DeviceServiceListener;
import polygon.Settings;

/**
 * Strip under the work field with every device that is not placed on it. While unlocked, an entry
 * drags onto the field as "macL:<macL>"; once placed it leaves the strip.
 */
public class NewDevicesField extends AnchorPane implements DeviceServiceListener {

    private final HBox hBox;

    private boolean isUnlock = false;

    public NewDevicesField() {
        super();

        // Min and max set to the preferred size pin the strip at 50 pixels whatever the layout
        // offers.
        setMinHeight(USE_PREF_SIZE);
        setMaxHeight(USE_PREF_SIZE);
        setPrefHeight(50);
        setStyle("-fx-background-color:" + Settings.workFieldBgColor + ";");

        hBox = new HBox();
        hBox.setSpacing(5);
        hBox.setPadding(new Insets(5));
        hBox.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(hBox);

        AnchorPane.setTopAnchor(hBox, 0.0);
        AnchorPane.setBottomAnchor(hBox, 0.0);
        AnchorPane.setLeftAnchor(hBox, 0.0);
        AnchorPane.setRightAnchor(hBox, 0.0);
    }

    public void setUnlock(boolean state) {
        isUnlock = state;
        hBox.getChildren().forEach(node -> ((DevicePane) node).setUnlock(state));
    }

    public boolean isUnlock() {
        return isUnlock;
    }

    private DevicePane find(Device device) {
        for(Node node : hBox.getChildren()) {
            DevicePane dp = (DevicePane) node;
            // Children are added only by show, each a DevicePane built for a device, so the cast
            // and the macL read rely on that.
            if(dp.getDevice().macL == device.macL)
                return dp;
        }
        return null;
    }

    /**
     * A placed device leaves the strip, an unplaced one is shown in it (added at the end if new).
     */
    private void show(Device device) {
        DevicePane dp = find(device);
        // A device dropped onto a cell of the field is placed, so its entry leaves the strip here.
        if(device.isConfigured()) {
            if(dp != null)
                hBox.getChildren().remove(dp);
        }
        else if(dp != null) {
            dp.updateWith(device);
        }
        else {
            dp = new DevicePane(device);
            dp.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
            dp.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
            // With 5 pixels of padding above and below, a 40-pixel pane fills the 50-pixel strip:
            // 5 + 40 + 5 = 50.
            dp.setPrefSize(40, 40);
            // setUnlock only reaches panes already present, so a new pane must take the current
            // state itself.
            dp.setUnlock(isUnlock);
            hBox.getChildren().add(dp);
        }
    }

    @Override
    public void deviceServiceDidAddDevice(Device device) {
        show(device);
    }

    @Override
    public void deviceServiceDidUpdateDevice(Device device) {
        show(device);
    }

    @Override
    public void deviceServiceDidRemoveDevice(Device device) {
        DevicePane dp = find(device);
        if(dp != null)
            hBox.getChildren().remove(dp);
    }
}
