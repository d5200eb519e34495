package components;

import bo.Device;
import bo.DevicePropertyType;

import javafx.scene.control.Label;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * One cell of the work field or one entry of the new-devices strip. It shows its device as a kind
 * letter and address ("М1", "П4"), green while up and orange while moving, or nothing when empty.
 * While unlocked, a device drags from it as "macL:<macL>".
 */
public class DevicePane extends StackPane {
    public int column;
    public int row;

    private Device device;
    private boolean isUnlock = false;

    private final Label label;

    public DevicePane(Device device) {
        super();

        label = new Label();
        label.setFont(Font.font("Courier New", FontWeight.BOLD, 14));
        // WorkField reads the grid index from the node a drop picks: that must be this pane, also
        // when it is empty, and never the label inside it.
        label.setMouseTransparent(true);
        setPickOnBounds(true);
        getChildren().add(label);

        setOnDragDetected(event -> {
            if(!isUnlock || this.device == null)
                return;

            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.putString("macL:" + this.device.macL);
            dragboard.setContent(content);
            dragboard.setDragView(snapshot(null, null));
            event.consume();
        });

        updateWith(device);
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Shows the device as it is now; null empties the pane.
     */
    public void updateWith(Device device) {
        this.device = device;
        if(device == null) {
            label.setText("");
            setStyle("");
            return;
        }

        // The table's name, e.g. "Мішень 1", shortened to its first letter and the address.
        String name = device.getStringFormattedProperty(DevicePropertyType.DEVICE);
        label.setText(name.charAt(0) + name.substring(name.lastIndexOf(' ') + 1));

        String color = device.state.isMoving() ? "#f0a030" : device.state.isUp ? "#60c060" : "#d8d8d8";
        setStyle("-fx-background-color:" + color + "; -fx-background-insets:2; -fx-background-radius:4;");
    }

    public void setUnlock(boolean state) {
        isUnlock = state;
    }
}
