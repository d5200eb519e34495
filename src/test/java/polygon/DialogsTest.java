/*
 * Drives the FXML dialogs on the FX thread through Fx: the device settings dialog saving, refusing
 * an empty show time and deleting, and the devices table sending a time until off over the StandIn
 * radio and storing it in the settings. show loads a view as a non-blocking window, hands the
 * controller its stage and, for device views, the device. Assertions inside Fx.run run on the FX
 * thread within the same task as the clicks; those after it read the device once the task has
 * finished.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.Device;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.Target;
import bo.Truck2;
import bo.XBeeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogsTest {

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    /** Loads a view as Dialogs does and shows it without waiting. */
    private static Stage show(String view, Device device) throws Exception {
        // FXMLLoader and Stage are used on the FX thread, so the whole load runs through Fx.call
        // and its result comes back to the test.
        return Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(Dialogs.class.getResource(view));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            ((Controller) loader.getController()).setParrentStage(stage);
            // null is for views without a device, such as the devices table.
            if (device != null) {
                ((FXMLDeviceSettingsController) loader.getController()).setDevice(device);
            }
            stage.show();
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T node(Stage stage, String id) {
        // lookup by fx:id gives null for a missing id; the unchecked cast fails only where the
        // caller uses the node as another type.
        return (T) stage.getScene().lookup("#" + id);
    }

    @Test
    void deviceSettingsSaveAndDelete() throws Exception {
        Target target = new Target();
        // Set so the test can see that a successful save clears it.
        target.isAnswered = true;
        Stage s = show("FXMLDeviceSettings.fxml", target);
        Fx.run(() -> {
            ((ComboBox<Integer>) node(s, "comboChannelNumber")).setValue(5);
            ((TextField) node(s, "textTimeToShow")).setText("7");
            ((ComboBox<FireMode>) node(s, "comboImitation")).setValue(FireMode.CANNON);
            ((ComboBox<String>) node(s, "comboTargetType")).setValue("Легка");
            ((ComboBox<String>) node(s, "comboInternalSensor")).setValue("Вимкнений");
            ((ComboBox<String>) node(s, "comboTruckControl")).setValue("Ні");
            ((ComboBox<String>) node(s, "comboShowMode")).setValue("Підрахунок вражень");
            ((Button) node(s, "saveButton")).fire();
            // A successful save is expected to close the window.
            assertFalse(s.isShowing());
        });
        assertEquals(5, target.configuration.channel);
        assertEquals(7, target.configuration.showTime);
        assertEquals(FireMode.CANNON, target.configuration.fireMode);
        // The three text choices are expected to give configuration flags 0.
        assertEquals(0, target.configuration.getFlags());
        assertFalse(target.isAnswered);

        // Speed from the slider, which the text (14) moved to its end, 10; rows 0, 1 and the
        // buttons' row are left: 50 + 3 * 40.
        Truck2 truck = new Truck2();
        Stage s2 = show("FXMLDeviceSettings.fxml", truck);
        Fx.run(() -> {
            assertEquals(170, s2.getHeight());
            ((TextField) node(s2, "textSpeed")).setText("14");
            ((Button) node(s2, "saveButton")).fire();
        });
        // Per the comment above, the slider caps the typed 14 at 10.
        assertEquals(10, truck.configuration.speed);

        // An empty show time: the save fails, the window stays open and the device is untouched.
        target.isAnswered = true;
        Stage s3 = show("FXMLDeviceSettings.fxml", target);
        Fx.run(() -> {
            ((ComboBox<Integer>) node(s3, "comboChannelNumber")).setValue(9);
            ((TextField) node(s3, "textTimeToShow")).setText("");
            // The save throws out of the button's handler; catching it inside Fx.run keeps Fx.call
            // from failing the test.
            assertThrows(RuntimeException.class, ((Button) node(s3, "saveButton"))::fire);
            assertTrue(s3.isShowing());
        });
        // Channel stays 5, not the 9 chosen, and isAnswered stays true, so nothing was applied.
        assertEquals(5, target.configuration.channel);
        assertTrue(target.isAnswered);

        // Delete: the window hides, then DeviceService removes the device.
        DeviceService.getInstance().targets.add(target);
        Fx.run(() -> {
            ((Button) node(s3, "deleteButton")).fire();
            assertFalse(s3.isShowing());
            // Still listed within the same FX task, so the removal runs later; waitFor polls until
            // it happens.
            assertTrue(DeviceService.getInstance().targets.contains(target));
        });
        Fx.waitFor("device deleted", () -> !DeviceService.getInstance().targets.contains(target), 5000);
    }

    @Test
    void timeUntilOffIsSentToEveryDeviceAndStoredOnHide() throws Exception {
        StandIn radio = StandIn.start("/tmp/ttyDialogsTest");
        try {
            ArrayList<Integer> reported = new ArrayList<>();
            Fx.run(() -> {
                // Bytes 17 and 18 of a status answer, big-endian, carry the minutes left until
                // off; the StandIn radio rounds up, so 30 set a few milliseconds earlier reads as
                // (1800000 - few + 59999) / 60000 = 30.
                SerialService.getInstance().addListener(new SerialServiceListener() {
                    @Override
                    public void serialServiceDidReceiveMessage(XBeeMessage m) {
                        if (m.payload[0] == LLRequestBuilder.STATUS_ANSWER) {
                            reported.add((m.payload[17] & 0xFF) << 8 | (m.payload[18] & 0xFF));
                        }
                    }

                    @Override
                    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
                    }
                });
                // 60 is saved first so that a later 30 shows the dialog's hide stored the new
                // value.
                Settings.getInstance().setDefaultTimeUntilOff(60);
                Settings.getInstance().save();
                SerialService.getInstance().selectedComPortName = radio.port;
                SerialService.getInstance().connect();
            });
            // The table sends over the radio, so it opens only after the connection reaches
            // CONFIGURED.
            Fx.waitFor("radio", () -> SerialService.getInstance().getState() == SerialWorker.SerialState.CONFIGURED, 20000);

            Stage s = show("FXMLDevicesTable.fxml", null);
            Fx.run(() -> {
                TextField field = node(s, "globalTimeUntilOffTextField");
                field.setText("30");
                // Fires the field's action as Enter would.
                field.fireEvent(new ActionEvent());
            });
            // A 30 in any status answer shows the request reached a device.
            Fx.waitFor("devices report 30", () -> reported.contains(30), 10000);

            // Hiding is expected to store the value both in Settings and in settings.properties.
            Fx.run(s::hide);
            assertEquals(30, Settings.getInstance().getDefaultTimeUntilOff());
            assertTrue(Files.readString(Path.of("settings.properties")).contains("defaultTimeUntilOff=30"));
        } finally {
            // Disconnects on the FX thread before the StandIn radio and its socat are stopped.
            Fx.run(SerialService.getInstance()::disconnect);
            radio.close();
        }
    }
}
