/*
 * Backs a JavaFX settings window for one device. initialize fills the combo boxes with fixed
 * choices and defaults and links the speed slider to its text field. setParrentStage then stores
 * the stage and hooks its hidden event, and setDevice loads the device's values, collapses grid
 * rows that don't apply to its kind and sizes the window. Saving resets the device and writes the
 * controls back into its configuration. Deleting sets a flag that the hidden handler reads to
 * remove the device after the window closes. setDevice uses the stage, so setParrentStage must run
 * first.
 */
package polygon;

import bo.Device;
import bo.DevicePropertyType;
import bo.FireMode;
import bo.Target;
import bo.Truck;
import bo.Truck2;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class FXMLDeviceSettingsController implements Controller{

    /**
     * Set only by the delete button; the hidden handler installed in setParrentStage deletes the
     * device only when this is true, so closing the window any other way keeps the device.
     */
    private boolean shouldDeleteAfterClose = false;
    /**
     * Set by setDevice; saveButtonHandler dereferences it without a null check, so saving requires
     * setDevice to have run.
     */
    private Device device;
    private Stage stage;

    @FXML
    private GridPane gridPane;
    @FXML
    private ComboBox comboChannelNumber;
    @FXML
    private ComboBox comboTargetType;
    @FXML
    private ComboBox comboImitation;
    @FXML
    private ComboBox comboShowMode;
    @FXML
    private ComboBox comboInternalSensor;
    @FXML
    private ComboBox comboTruckControl;
    @FXML
    private TextField textTimeToShow;
    @FXML
    private TextField textSpeed;

    @FXML
    private Slider sliderSpeed;

    @FXML
    private Button saveButton, deleteButton;

    @FXML
    private Label label1, label2, label3, label4, label5, label6, label7;

    /**
     * Deletion is not done here: the flag is set first, and the close then fires the stage's
     * hidden handler, which reads it.
     */
    @FXML
    private void deleteButtonHandler(ActionEvent event){
        this.shouldDeleteAfterClose = true;
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Writes the form back after reset(), so any configuration field this method doesn't write
     * keeps whatever reset leaves; a plain Truck gets only its channel.
     */
    @FXML
    private void saveButtonHandler(ActionEvent event){
        // Integer.valueOf throws on empty or non-numeric text before the device is touched. The
        // exception skips stage.close, so the window stays open and the device keeps its
        // configuration.
        Integer showTime = this.device instanceof Target ? Integer.valueOf(textTimeToShow.getText()) : null;
        this.device.reset();
        // The channel combo holds Integer items, from initialize or setDevice, and the value is
        // narrowed to a byte.
        this.device.configuration.channel = ((Integer)comboChannelNumber.getValue()).byteValue();
        if(this.device instanceof Target){
            Target target = (Target)this.device;
            target.configuration.showTime = showTime;
            target.configuration.fireMode = (FireMode)comboImitation.getValue();
            // Flags are read back by comparing the displayed text with the same literals used in
            // initialize and setDevice, so all three places must stay identical.
            target.configuration.isHard = "Важка".equals(comboTargetType.getValue().toString());
            target.configuration.isInternalSensorEnabled =  "Ввімкнений".equals(comboInternalSensor.getValue().toString());
            target.configuration.isTruckControlEnabled = "Так".equals(comboTruckControl.getValue().toString());
            target.configuration.isShowUntilHit = "До першого враження".equals(comboShowMode.getValue().toString());
        } else if (this.device instanceof Truck2){
            Truck2 truck2 = (Truck2) this.device;
            // Clamped to 1..10: a slider value of 0 saves as 1 and 14 saves as 10, and intValue
            // truncates, so 3.7 saves as 3.
            truck2.configuration.speed = (byte)Math.min(10, Math.max(1, sliderSpeed.valueProperty().intValue()));
        }
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    public void initialize(URL url, ResourceBundle rb) {
        ObservableList<Integer> channels = FXCollections.observableArrayList();
        // Channels run from the minimum inclusive to the maximum exclusive: with min 1 and max 5
        // the choices are 1 to 4. get(0) below needs at least one.
        for(int i = Settings.getInstance().getChannelMinNumber(); i < Settings.getInstance().getChannelMaxNumber(); i++){
            channels.add(Integer.valueOf(i));
        }
        this.comboChannelNumber.setItems(channels);
        this.comboChannelNumber.setValue(channels.get(0));

        ObservableList<Integer> lines = FXCollections.observableArrayList();
        for(int i = Settings.getInstance().getChannelMinLine(); i < Settings.getInstance().getChannelMaxLine(); i++){
            lines.add(Integer.valueOf(i));
        }

        ObservableList<FireMode> imitations = FXCollections.observableArrayList(FireMode.getAllModes());
        this.comboImitation.setItems(imitations);

        this.textTimeToShow.setText("0");

        ObservableList<String> truckControls = FXCollections.observableArrayList("Так", "Ні");
        this.comboTruckControl.setItems(truckControls);

        ObservableList<String> showModes = FXCollections.observableArrayList("До першого враження", "Підрахунок вражень");
        this.comboShowMode.setItems(showModes);

        ObservableList<String> internalSensors = FXCollections.observableArrayList("Ввімкнений", "Вимкнений");
        this.comboInternalSensor.setItems(internalSensors);

        this.comboShowMode.setValue("До першого враження");
        this.comboInternalSensor.setValue("Ввімкнений");
        this.comboTruckControl.setValue("Так");

        ObservableList<String> targetTypes = FXCollections.observableArrayList("Легка", "Важка");
        this.comboTargetType.setItems(targetTypes);
        this.comboTargetType.setValue("Важка");
        this.comboTargetType.setEditable(false);

        // Every row starts at a fixed 40 px, so setDevice can size the window by summing preferred
        // heights and collapse a row by zeroing its heights.
        for(int i = 0; i < gridPane.getRowConstraints().size(); i++){
            gridPane.getRowConstraints().get(i).setMaxHeight(40);
            gridPane.getRowConstraints().get(i).setMinHeight(40);
            gridPane.getRowConstraints().get(i).setPrefHeight(40);
        }

        // keep the speed slider and the speed text field in sync
        this.sliderSpeed.valueProperty().addListener((ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) -> {
            String newStrValue = String.valueOf(newValue.intValue());
            // Skipping unchanged text stops the two listeners from re-triggering each other once
            // both values agree.
            if(newStrValue.equals(textSpeed.getText())){
                return;
            }
            textSpeed.textProperty().setValue(String.valueOf(newValue.intValue()));
        });

        this.textSpeed.textProperty().addListener((ObservableValue<? extends String> observableValue, String oldValue, String newValue) -> {
            // Empty or non-numeric text moves the slider to 1 and anything above 10 moves it to
            // 10. Moving the slider rewrites the text through the other listener, so a typed 15
            // becomes 10 when the slider value actually changes.
            if(newValue.isEmpty()){
                sliderSpeed.setValue(1);
                return;
            }
            try{
                int newIntValue = Integer.parseInt(newValue);
                if(newIntValue > 10){
                    sliderSpeed.setValue(10);
                    return;
                }
                String sliderValue = String.valueOf(sliderSpeed.valueProperty().getValue().intValue());
                // Matching text means the change came from the slider listener, so nothing is set
                // back.
                if(newValue.equals(sliderValue)){
                    return;
                }
                sliderSpeed.setValue(newIntValue);
            }catch(NumberFormatException e){
                sliderSpeed.setValue(1);
            }
        });
    }

    @Override
    public void setParrentStage(Stage stage) {
        this.stage = stage;
        // Deletion is posted with runLater, so it runs after the hidden event has been handled
        // rather than inside it.
        stage.setOnHidden((WindowEvent e) -> {
            if(this.device != null && this.shouldDeleteAfterClose){
                Platform.runLater(() -> {
                    DeviceService.getInstance().deleteDevice(this.device);
                });
            }
        });
    }

    public void setDevice(Device device){
        this.device = device;
        // Channel and imitation are preloaded only for a configured device; otherwise the defaults
        // from initialize remain. For targets, the OFF imitation is overwritten below.
        if(device.isConfigured()){
            comboChannelNumber.setValue((int)device.configuration.channel);
            comboImitation.setValue(FireMode.OFF);
        }
        // The speed controls start hidden, and only the Truck2 branch shows them again.
        textSpeed.setVisible(false);
        sliderSpeed.setVisible(false);
        boolean isTarget = device instanceof Target;
        if(isTarget){
            Target target = (Target)device;
            stage.setTitle("Мішенева установка " + device.address + " (SN:" + device.getStringFormattedProperty(DevicePropertyType.SERIAL) + ")");
            comboImitation.setValue(target.configuration.fireMode);
            textTimeToShow.setText(""+target.configuration.showTime);
            comboTargetType.setValue(target.configuration.isHard ? "Важка" : "Легка");
            comboShowMode.setValue(target.configuration.isShowUntilHit ? "До першого враження" : "Підрахунок вражень");
            comboInternalSensor.setValue(target.configuration.isInternalSensorEnabled ? "Ввімкнений" : "Вимкнений");
            comboTruckControl.setValue(target.configuration.isTruckControlEnabled ? "Так" : "Ні");
            hideRowsForTarget();
        }
        // Truck2 is tested before Truck, so a device matching both gets the Truck2 title and
        // layout.
        if(device instanceof Truck2){
            Truck2 truck2 = (Truck2)device;
            stage.setTitle("Платформа нова " + truck2.address + " (SN:" + device.getStringFormattedProperty(DevicePropertyType.SERIAL) + ")");
            textSpeed.setText(""+truck2.configuration.speed);
            sliderSpeed.setValue(truck2.configuration.speed);
            textSpeed.setVisible(true);
            sliderSpeed.setVisible(true);
            hideRowsForTruck2();
        }else if (device instanceof Truck){
            Truck truck = (Truck)device;
            stage.setTitle("Платформа " + truck.address + " (SN:" + device.getStringFormattedProperty(DevicePropertyType.SERIAL) + ")");
            hideRowsForTruck();
        }
        // Target-only controls are shown for targets and hidden for every other kind.
        this.comboImitation.setVisible(isTarget);
        this.comboShowMode.setVisible(isTarget);
        this.comboInternalSensor.setVisible(isTarget);
        this.comboTruckControl.setVisible(isTarget);
        this.comboTargetType.setVisible(isTarget);
        this.textTimeToShow.setVisible(isTarget);
        // Collapsed rows add 0. With nine rows and a Truck, rows 1 to 7 collapse and the height is
        // 50 + 40 + 40 = 130.
        double height = 50;
        for(int i = 0; i < gridPane.getRowConstraints().size(); i++){
            height += gridPane.getRowConstraints().get(i).getPrefHeight();
        }
        stage.setHeight(height);
    }

    private void hideRowsForTruck2(){
        // Rows 2 through the second-to-last collapse, so rows 0, 1 and the last keep their 40 px;
        // labels 2 to 7 are hidden with them.
        for(int i = 2; i < gridPane.getRowConstraints().size() - 1; i++){
            gridPane.getRowConstraints().get(i).setMinHeight(0);
            gridPane.getRowConstraints().get(i).setMaxHeight(0);
            gridPane.getRowConstraints().get(i).setPrefHeight(0);
        }
        this.label2.setVisible(false);
        this.label3.setVisible(false);
        this.label4.setVisible(false);
        this.label5.setVisible(false);
        this.label6.setVisible(false);
        this.label7.setVisible(false);
    }

    private void hideRowsForTruck(){
        // Starts one row earlier than the Truck2 layout, leaving only row 0 and the last row with
        // height.
        for(int i = 1; i < gridPane.getRowConstraints().size() - 1; i++){
            gridPane.getRowConstraints().get(i).setMinHeight(0);
            gridPane.getRowConstraints().get(i).setMaxHeight(0);
            gridPane.getRowConstraints().get(i).setPrefHeight(0);
        }
        this.label1.setVisible(false);
        this.label2.setVisible(false);
        this.label3.setVisible(false);
        this.label4.setVisible(false);
        this.label5.setVisible(false);
        this.label6.setVisible(false);
        this.label7.setVisible(false);
    }

    private void hideRowsForTarget(){
        // A target collapses only row 1, so its window is one row shorter than the full grid.
        gridPane.getRowConstraints().get(1).setMinHeight(0);
        gridPane.getRowConstraints().get(1).setMaxHeight(0);
        gridPane.getRowConstraints().get(1).setPrefHeight(0);
        this.label1.setVisible(false);
    }
}
