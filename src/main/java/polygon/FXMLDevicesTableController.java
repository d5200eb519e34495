/*
 * Shows every device known to DeviceService in a read-only table, one string column per device
 * property, and lets the user send one time-until-off value to all devices at once. A 500 ms
 * Timeline redraws the table so changing values show without row events, while the add, remove and
 * update callbacks rebuild the rows from the service's targets and trucks lists. Selecting a row
 * rebuilds the bottom panel for that device. Once the stage is passed in, hiding the window stops
 * the timer, unregisters from DeviceService and saves the typed time as the new default.
 */
package polygon;

import bo.Device;
import bo.DevicePropertyType;
import bo.LLRequestBuilder;
import bo.Target;
import bo.XBeeMessage;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.converter.IntegerStringConverter;

public class FXMLDevicesTableController implements Controller, DeviceServiceListener,
        SerialServiceListener {

    /**
     * Injected from FXML and filled with columns in initialize; the row type is left raw, so items
     * are added as plain Objects.
     */
    @FXML
    private TableView devicesTableView;
    @FXML
    private HBox bottomControlPanel;
    @FXML
    private TextField globalTimeUntilOffTextField;

    /**
     * Created again on each Target selection, so it always belongs to the device shown in the
     * bottom panel.
     */
    private TextField showTimeTextField;
    private Device selectedDevice;
    /**
     * Period of the table redraw in milliseconds; 500 means about two redraws per second.
     */
    private static final int REFRESH_TIME_VALUE = 500;
    private Timeline refreshTimer;

    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {

        devicesTableView.setEditable(false);
        // Each column's factory wraps the device's formatted property string in a fixed wrapper,
        // so a cell only picks up a new value when the table calls the factory again, which the
        // periodic refresh forces.
        TableColumn<Device, String> deviceCol = new TableColumn("Пристрій");
        deviceCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.DEVICE)));

        TableColumn<Device, String> snCol = new TableColumn("Серійний\nномер");
        snCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.SERIAL)));
        
        TableColumn<Device, String> lastAnswerCol = new TableColumn("Ост.\nвідповідь");
        lastAnswerCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.LAST_REQUEST_TIME)));

        TableColumn<Device, String> stateCol = new TableColumn("Стан");
        stateCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.STATE)));

        TableColumn<Device, String> imitationCol = new TableColumn("Імітація");
        imitationCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.IMITATION)));

        TableColumn<Device, String> accCol = new TableColumn("Напр.,\nВ");
        accCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.ACC)));

        TableColumn<Device, String> tempCol = new TableColumn("Темп.,\n\u2103");
        tempCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.TEMP)));

        TableColumn<Device, String> rfPowerCol = new TableColumn("C\u0438гнал\nзапит/відп.");
        rfPowerCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.RF_PWR)));

        TableColumn<Device, String> deliveryStateCol = new TableColumn("Доставлено\nпакетів");
        deliveryStateCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.SERIAL)));

        TableColumn<Device, String> workTimeCol = new TableColumn("Час\nроботи, хв");
        workTimeCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.WORK_TIME)));

        TableColumn<Device, String> timeToOffCol = new TableColumn("Вмикн.\nчерез, хв");
        timeToOffCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d)
                -> new ReadOnlyObjectWrapper(d.getValue()
                        .getStringFormattedProperty(DevicePropertyType.TIME_UNTIL_OFF)));
        
        TableColumn<Device, String> showTimeCol = new TableColumn("Час\nпоказу, с");
        showTimeCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d) ->
                        new ReadOnlyObjectWrapper(d.getValue().getStringFormattedProperty(DevicePropertyType.SHOW_TIME)));
        
        TableColumn<Device, String> showCountCol = new TableColumn("Показів");
        showCountCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d) ->
                        new ReadOnlyObjectWrapper(d.getValue().getStringFormattedProperty(DevicePropertyType.SHOW_COUNT)));
        
        TableColumn<Device, String> hitsCol = new TableColumn("Вражень");
        hitsCol.setCellValueFactory(
                (TableColumn.CellDataFeatures<Device, String> d) ->
                        new ReadOnlyObjectWrapper(d.getValue().getStringFormattedProperty(DevicePropertyType.HITS_COUNT)));
        
        // The order here sets the left-to-right column order.
        devicesTableView.getColumns().addAll(deviceCol, snCol, lastAnswerCol, stateCol, imitationCol,
                accCol, tempCol, rfPowerCol, workTimeCol, timeToOffCol, showTimeCol, showCountCol, hitsCol);
        
        // Register for device updates
        DeviceService.getInstance().addListener(this);
        
        // Timer at refresh time
        rescheduleTimer();
        
        // The listener and timer are set up first, then the rows are filled from the service's
        // current lists.
        loadDevices();
        
        devicesTableView.getSelectionModel().selectedItemProperty().
        addListener((ObservableValue obs, Object oldSelection, Object newSelection) -> {
            // A null selection leaves the bottom panel showing the previously selected device.
            if (newSelection != null && newSelection instanceof Device) {
                updateControlPanel((Device)newSelection);
            }
        });
        
        // Text formatter for time until off textfiled
        UnaryOperator<TextFormatter.Change> integerFilter = change -> {
            String newText = change.getControlNewText();
            // Accepts "", "-", "12" and "-5" but rejects "0", "012" and "1a", so zero and leading
            // zeros cannot be typed; returning null cancels the keystroke.
            if (newText.matches("-?([1-9][0-9]*)?")) {
                return change;
            }
            return null;
        };
        
        // 3600 is only the formatter's starting value, and the next line replaces it with the
        // saved default.
        globalTimeUntilOffTextField.setTextFormatter(
                new TextFormatter<>(new IntegerStringConverter(), 3600, integerFilter));
        globalTimeUntilOffTextField.setText("" + Settings.getInstance().getDefaultTimeUntilOff());
    }
    
    @Override
    public void setParrentStage(Stage stage) {
        
        // Fixed minimum size in pixels so the table and bottom panel keep some room.
        stage.setMinWidth(600);
        stage.setMinHeight(300);
        
        // Stops the redraw loop and the device updates once the window is hidden and then stores
        // the settings.
        stage.setOnHidden((WindowEvent e) -> {
            // The timer is stopped before the reference is cleared, so no redraw is left running
            // for a hidden window.
            refreshTimer.stop();
            refreshTimer = null;
            DeviceService.getInstance().removeListener(this);
            updateSettings();
        });
    }
    
    @FXML
    private void handleSetGlobalTimeUntilOff(ActionEvent event) {
        // Null when the field holds "" or "-", and in that case nothing is sent.
        Integer time = getGlobalTimeUntilOff();
        if (time != null) {
            // Address and line -1: every device takes it.
            SerialService.getInstance().sendMessage(LLRequestBuilder.setTimeUntilOff((byte) -1, (byte) -1, time), SerialService.MessagePrio.HI);
        }
    }
    
    private void updateSettings() {
        // Only a parsable number is saved, so an empty field keeps the previous default.
        Integer time = getGlobalTimeUntilOff();
        if (time != null) {
            Settings.getInstance().setDefaultTimeUntilOff(time);
            Settings.getInstance().save();
        }
    }
    
    /**
     * The field's value, or null while it is not a number ("" or "-").
     */
    private Integer getGlobalTimeUntilOff() {
        try {
            // The filter allows arbitrarily long digit strings, so "99999999999" passes it but
            // overflows int here and yields null.
            return Integer.valueOf(globalTimeUntilOffTextField.getText());
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    private void rescheduleTimer() {
        
        // Stopping the old timeline first ensures only one redraw loop runs if this is called
        // again.
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
        
        refreshTimer = new Timeline(
                new KeyFrame(
                        Duration.millis(REFRESH_TIME_VALUE),
                        ae -> Platform.runLater(() -> devicesTableView.refresh())));
        
        // Repeats forever until stopped in the window's hidden handler.
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        refreshTimer.play();
    }
    
    @Override
    public void deviceServiceDidAddDevice(Device device) {
        loadDevices();
    }
    
    @Override
    public void deviceServiceDidUpdateDevice(Device device) {
        // Rows are rebuilt only when the row count no longer matches targets plus trucks, for
        // example 3 rows against 2 targets and 2 trucks; otherwise the periodic refresh is enough
        // to show the changed values.
        if (devicesTableView.getItems().size() !=
                DeviceService.getInstance().targets.size() + 
                DeviceService.getInstance().trucks.size()) {
            loadDevices();
        }
    }
    
    @Override
    public void deviceServiceDidRemoveDevice(Device device) {
        loadDevices();
    }
    
    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
    }
    
    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
    }
    
    private void loadDevices() {
        // Full rebuild: targets are added first, then trucks, so the rows always follow that
        // order.
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);
        });
        DeviceService.getInstance().trucks.forEach((t) -> {
            devicesTableView.getItems().add(t);
        });
    }
    
    private void updateControlPanel(Device device) {

        // Remembered so the panel's controls refer to this device.
        selectedDevice = device;
        // The panel is emptied on every selection, so a device that is not a Target leaves it
        // blank.
        bottomControlPanel.getChildren().clear();
        
        if (device instanceof Target) {
            Label timeToShowLabel = new Label("Час показу, с");
            // Prefilled with the same formatted show time that the table column shows for this
            // device.
            showTimeTextField = new TextField(device.getStringFormattedProperty(DevicePropertyType.SHOW_TIME));
            Label imitationLabel = new Label("Імітація");
            bottomControlPanel.getChildren().add(timeToShowLabel);
            bottomControlPanel.getChildren().add(showTimeTextField);
            bottomControlPanel.getChildren().add(imitationLabel);
        }
    }
}
