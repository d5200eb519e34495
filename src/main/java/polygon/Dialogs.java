package polygon;

import bo.Device;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The program's dialogs and secondary windows. Every one is modal and returns when it is closed,
 * so the caller can refresh after it.
 */
public class Dialogs {

    /**
     * True when the user pressed OK; withCancel adds a Cancel button.
     */
    public static boolean showConfirmMessage(String message, boolean withCancel) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK);
        if (withCancel) {
            alert.getButtonTypes().add(ButtonType.CANCEL);
        }
        alert.setTitle("Підтвердження");
        alert.setHeaderText(null);
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    /**
     * An open or save file dialog; null when it is cancelled.
     */
    public static File showFileSelector(String title, boolean open) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        return open ? fileChooser.showOpenDialog(null) : fileChooser.showSaveDialog(null);
    }

    public static void showDevicesTableScreen() {
        FXMLLoader loader = new FXMLLoader(Dialogs.class.getResource("FXMLDevicesTable.fxml"));
        Stage stage = loadStage(loader, "Обладнання");
        ((Controller) loader.getController()).setParrentStage(stage);
        stage.showAndWait();
    }

    /**
     * The settings window of a device. A null device (an empty cell) opens nothing. After the
     * window closes the device goes to DeviceService, which saves it and tells its listeners.
     */
    public static void showAdrSettingsScreen(Device device) {
        if (device == null) {
            return;
        }
        FXMLLoader loader = new FXMLLoader(Dialogs.class.getResource("FXMLDeviceSettings.fxml"));
        Stage stage = loadStage(loader, "Налаштування пристрою");
        FXMLDeviceSettingsController controller = loader.getController();
        // setDevice needs the stage (it sets the title and the height).
        controller.setParrentStage(stage);
        controller.setDevice(device);
        stage.showAndWait();
        DeviceService.getInstance().updateDeviceWhere(device.macL, device.configuration.line, device.configuration.position);
    }

    /**
     * The serial port and the channel of the radio module. OK saves them and reconnects.
     */
    public static void showRfSettingsScreen() {
        ObservableList<String> portNames = FXCollections.observableArrayList();
        for (SerialPort port : SerialPort.getCommPorts()) {
            portNames.add(port.getSystemPortName());
        }
        String currentPort = Settings.getInstance().getComPortName();
        if (!portNames.contains(currentPort)) {
            portNames.add(currentPort);
        }
        // Any path may be typed, e.g. a pty link.
        ComboBox<String> comboPort = new ComboBox<>(portNames);
        comboPort.setEditable(true);
        comboPort.setValue(currentPort);
        comboPort.setPrefWidth(200);

        ObservableList<Integer> channels = FXCollections.observableArrayList();
        for (int i = 0x0B; i <= 0x1A; i++) {
            channels.add(i);
        }
        ComboBox<Integer> comboChannel = new ComboBox<>(channels);
        comboChannel.setValue(Settings.getInstance().getChannelNumber());
        comboChannel.setPrefWidth(200);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label("Порт"), comboPort);
        grid.addRow(1, new Label("Канал"), comboChannel);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Налаштування радіомодуля");
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> result = dialog.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK) {
            return;
        }
        // The editor's text: a typed name is in the value only after Enter or focus loss.
        String portName = comboPort.getEditor().getText().trim();
        Settings.getInstance().setComPortName(portName);
        Settings.getInstance().setChannelNumber(comboChannel.getValue());
        Settings.getInstance().save();
        SerialService.getInstance().selectedComPortName = portName;
        SerialService.getInstance().connect();
    }

    /**
     * A modal stage with the loaded view.
     */
    private static Stage loadStage(FXMLLoader loader, String title) {
        Parent root;
        try {
            root = loader.load();
        } catch (IOException e) {
            // The views are part of the program.
            throw new UncheckedIOException(e);
        }
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(title);
        stage.setScene(new Scene(root));
        return stage;
    }
}
