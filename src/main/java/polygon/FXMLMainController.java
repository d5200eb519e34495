/*
 * Controls the main window: it builds the work field and new-devices field, registers them and
 * itself as listeners with the device and serial services, and turns toolbar presses into serial
 * requests, editor calls and dialogs. Most handlers end by calling updateBottomMenu, which
 * recomputes each button's icon and disabled flag from the serial state, the lock state, the
 * running exercise and the synchronisation timer. Synchronisation polls the serial link once a
 * second through refreshTimer until the devices report synchronised or a budget derived from the
 * device count runs out. initialize must run before any handler, because wf and ndf are created
 * there.
 */
package polygon;

import bo.FireMode;
import bo.LLRequestBuilder;
import bo.XBeeMessage;

import components.NewDevicesField;
import components.WorkField;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLMainController implements Controller, SerialServiceListener {

    /**
     * Created in initialize; handlers and updateBottomMenu dereference ndf and wf without null
     * checks, so none of them may run before it.
     */
    private NewDevicesField ndf;
    private WorkField wf;
    private Stage stage;
    /**
     * Stays null when beep.mp3 was absent at startup.
     */
    private MediaPlayer mediaPlayer;

    @FXML
    private VBox mainVBox;
    @FXML
    private Label exeTimeLabel;
    @FXML
    private Button upAllButton;
    @FXML
    private Button downAllButton;
    @FXML
    private Button settingsButton;
    @FXML
    private Button synhroButton;
    @FXML
    private Button lockButton;
    @FXML
    private Button newButton;
    @FXML
    private Button openButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button exeEditButton;
    @FXML
    private Button exe1Button;
    @FXML
    private Button exe2Button;
    @FXML
    private Button exe3Button;
    @FXML
    private Button exe4Button;
    @FXML
    private Button bipButton;
    @FXML
    private Button exeStartButton;
    @FXML
    private Button exeStopButton;
    @FXML
    private Button rfButton;

    @FXML
    private void handleUpAllButton(ActionEvent event) {
        // Sent with high priority; when SerialService has no worker, sendMessage returns -1 and
        // nothing goes out. updateBottomMenu keeps this button disabled unless the link is
        // CONFIGURED and no exercise is running.
        SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode((byte) -1, (byte) -1, FireMode.CANNON, 3600), SerialService.MessagePrio.HI);
    }

    @FXML
    private void handleDownAllButton(ActionEvent event) {
        SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) -1, (byte) -1), SerialService.MessagePrio.HI);
    }

    @FXML
    private void handleSettingsButton(ActionEvent event) {
        // The dialog can change the device set, so the menu is refreshed after it closes.
        Dialogs.showDevicesTableScreen();
        updateBottomMenu();
    }
    /**
     * Non-null exactly while a synchronisation poll is running; updateBottomMenu uses this to
     * disable the synchro and lock buttons.
     */
    private Timeline refreshTimer;
    /**
     * Remaining one-second ticks of the current poll.
     */
    private int synchroTimeout;

    @FXML
    private void handleSynchroButton(ActionEvent event) {
        DeviceService.getInstance().resetAll();
        // Budget is 10 plus 2 per known target or truck. For example, 3 targets and 2 trucks give
        // 10 + 5 * 2 = 20 ticks, about 20 seconds.
        synchroTimeout = 10 + (DeviceService.getInstance().targets.size() + DeviceService.getInstance().trucks.size()) * 2;
        // Stop any earlier poll first, so two timelines never send requests and decrement
        // synchroTimeout together.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = new Timeline(new KeyFrame(Duration.millis(1000),
                timeEvent -> {
                    // Each tick sends one high-priority availability request and spends one tick
                    // of the budget.
                    Platform.runLater(() -> {
                        SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.HI);

                        synchroTimeout--;
                        // Polling ends on success or when the budget reaches zero. Nulling the
                        // field lets the next updateBottomMenu re-enable the synchro and lock
                        // buttons.
                        if (DeviceService.getInstance().isSynchronized() || (synchroTimeout <= 0)) {
                            refreshTimer.stop();
                            refreshTimer = null;
                        }
                        updateBottomMenu();
                    });
                }
        ));
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        refreshTimer.play();
        // Refreshed at once so the synchro and lock buttons are disabled as soon as refreshTimer
        // is set.
        updateBottomMenu();
    }

    @FXML
    private void handleLockButton(ActionEvent event) {
        // wf and ndf are each flipped from their own current state. The lock icon and the new,
        // open, save, synchro and start buttons follow wf.isUnlock().
        wf.setUnlock(!wf.isUnlock());
        ndf.setUnlock(!ndf.isUnlock());
        updateBottomMenu();
    }

    @FXML
    private void handleNewButton(ActionEvent event) {
        // Only a confirmed dialog clears the device database.
        boolean state = Dialogs.showConfirmMessage("Очистити поле?", true);
        if (!state) {
            return;
        }
        DeviceService.getInstance().clearDB();
        updateBottomMenu();
    }

    @FXML
    private void handleOpenButton(ActionEvent event) {
        File file = Dialogs.showFileSelector("Виберіть поле для відриття", true);
        // A cancelled selector returns null and leaves everything unchanged.
        if (file == null) {
            return;
        }
        DeviceService.getInstance().unzipDB(file.getAbsolutePath());
        // loadExe runs after unzipDB so the editor picks up exercises from the opened file.
        wf.editor.loadExe();
        updateBottomMenu();
    }

    @FXML
    private void handleSaveButton(ActionEvent event) {
        File file = Dialogs.showFileSelector("Виберіть файл для збереження поля або введіть нову назву файлу", false);
        if (file == null) {
            return;
        }
        // saveExe runs before zipDB, so whatever the editor stores is in place before the archive
        // is written.
        wf.editor.saveExe();
        DeviceService.getInstance().zipDB(file.getAbsolutePath());
    }

    @FXML
    private void handleExeEditButton(ActionEvent event) {
        wf.setEditorVisible(!wf.isEditorVisible());
        // Saved on every toggle, whether the editor is being shown or hidden.
        wf.editor.saveExe();
        updateBottomMenu();
    }

    @FXML
    private void handleSelectExeButton(ActionEvent event) {
        if (event.getSource() instanceof Button) {
            Button b = (Button) event.getSource();
            // The button text is read as a 1-based exercise number, so a button labelled 3 selects
            // index 2. Text that is not an integer throws NumberFormatException.
            selectExe(Integer.valueOf(b.getText()) - 1);
        }
    }

    private void selectExe(int number) {
        // The current exercise is saved before switching, so its edits survive the change.
        wf.editor.saveExe();
        wf.editor.selectExe(number);
        updateBottomMenu();
    }

    @FXML
    private void handleBipButton(ActionEvent event) {
        // Without a player created at startup the press does nothing, even if the file has
        // appeared since.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        // The file is checked again because it may have been removed since startup. Each press
        // stops the old player, and while the file exists disposes of it and replaces it.
        if (new File("beep.mp3").exists()) {
            mediaPlayer.dispose();
            Media sound = new Media(new File("beep.mp3").toURI().toString());
            mediaPlayer = new MediaPlayer(sound);
            mediaPlayer.play();
        }
    }

    @FXML
    private void handleExeStartButton(ActionEvent event) {
        wf.editor.startExe();
        updateBottomMenu();
    }

    @FXML
    private void handleExeStopButton(ActionEvent event) {
        wf.editor.stopExe();
        updateBottomMenu();
    }

    @FXML
    private void handleRfButton(ActionEvent event) {
        Dialogs.showRfSettingsScreen();
    }

    @FXML
    private void handleOnKeyPressed(KeyEvent event) {
        // Editing is on only while Control is the key pressed. Any other key press turns it off,
        // and any key release turns it off in handleOnKeyReleased.
        wf.setEnableEditing(event.getCode() == KeyCode.CONTROL);
    }

    @FXML
    private void handleOnKeyReleased(KeyEvent event) {
        wf.setEnableEditing(false);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        RefreshService.getInstance().setEnable(true);

        wf = new WorkField(16, 20);
        AnchorPane.setTopAnchor(wf, 0.0);
        AnchorPane.setBottomAnchor(wf, 0.0);
        AnchorPane.setLeftAnchor(wf, 0.0);
        AnchorPane.setRightAnchor(wf, 0.0);

        ndf = new NewDevicesField();
        AnchorPane.setTopAnchor(ndf, 0.0);
        AnchorPane.setBottomAnchor(ndf, 0.0);
        AnchorPane.setLeftAnchor(ndf, 0.0);
        AnchorPane.setRightAnchor(ndf, 0.0);

        // wf goes at index 0 and ndf at index 1, ahead of any children declared in the FXML; only
        // wf is set to grow vertically.
        mainVBox.getChildren().add(0, wf);
        // The exercises are loaded and the first one is selected before updateBottomMenu reads
        // getSelectedExe.
        wf.editor.loadExe();
        wf.editor.selectExe(0);
        wf.editor.setOutputTimeLabel(exeTimeLabel);

        mainVBox.getChildren().add(1, ndf);
        VBox.setVgrow(wf, Priority.ALWAYS);

        // Both fields are registered before loadFromDB, so they are in place when the stored
        // devices are loaded.
        DeviceService.getInstance().addListener(wf);
        DeviceService.getInstance().addListener(ndf);
        SerialService.getInstance().addListener(this);

        DeviceService.getInstance().loadFromDB();
        updateBottomMenu();

        // The player is created only when the file exists; otherwise mediaPlayer stays null.
        if (new File("beep.mp3").exists()) {
            Media sound = new Media(new File("beep.mp3").toURI().toString());
            mediaPlayer = new MediaPlayer(sound);
        }
    }

    @Override
    public void setParrentStage(Stage stage) {
        this.stage = stage;

        // Keeps the window at 800 by 600 or larger.
        stage.setMinWidth(800);
        stage.setMinHeight(600);
    }

    /**
     * Recomputes every toolbar icon and disabled flag from scratch, so it can be called after any
     * state change without tracking what changed.
     */
    private void updateBottomMenu() {
        boolean isConfigured = SerialService.getInstance().getState() == SerialWorker.SerialState.CONFIGURED;
        boolean isExeInProgress = wf.editor.isInProgress();

        upAllButton.setGraphic(Settings.getImage("upAll"));
        downAllButton.setGraphic(Settings.getImage("downAll"));
        settingsButton.setGraphic(Settings.getImage("settings"));
        synhroButton.setGraphic(Settings.getImage("synhro"));
        lockButton.setGraphic(Settings.getImage(wf.isUnlock() ? "unlock" : "lock"));
        newButton.setGraphic(Settings.getImage("new"));
        openButton.setGraphic(Settings.getImage("open"));
        saveButton.setGraphic(Settings.getImage("save"));
        exeEditButton.setGraphic(Settings.getImage("edit"));
        bipButton.setGraphic(Settings.getImage("bip"));
        exeStartButton.setGraphic(Settings.getImage("start"));
        exeStopButton.setGraphic(Settings.getImage("stop"));

        upAllButton.setDisable(!isConfigured || isExeInProgress);
        downAllButton.setDisable(!isConfigured || isExeInProgress);
        // Synchronisation is offered only on a configured link, with no exercise running and the
        // field locked, while the devices are not yet synchronised and no poll is running.
        synhroButton.setDisable(!isConfigured || isExeInProgress || DeviceService.getInstance().isSynchronized() || refreshTimer != null || wf.isUnlock());
        settingsButton.setDisable(isExeInProgress);

        lockButton.setDisable(isExeInProgress || refreshTimer != null);
        newButton.setDisable(!wf.isUnlock() || isExeInProgress);
        openButton.setDisable(!wf.isUnlock() || isExeInProgress);
        saveButton.setDisable(DeviceService.getInstance().isEmpty() || !wf.isUnlock() || isExeInProgress);

        exeEditButton.setDisable(isExeInProgress);
        int selectedExe = wf.editor.getSelectedExe();
        // The selected exercise is shown in red. While an exercise runs, only its own button stays
        // enabled.
        exe1Button.setStyle(selectedExe == 0 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe2Button.setStyle(selectedExe == 1 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe3Button.setStyle(selectedExe == 2 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe4Button.setStyle(selectedExe == 3 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe1Button.setDisable(selectedExe != 0 && isExeInProgress);
        exe2Button.setDisable(selectedExe != 1 && isExeInProgress);
        exe3Button.setDisable(selectedExe != 2 && isExeInProgress);
        exe4Button.setDisable(selectedExe != 3 && isExeInProgress);
        // Checked on every refresh, so the button follows the file appearing or disappearing.
        bipButton.setDisable(!(new File("beep.mp3").exists()));
        exeStartButton.setDisable(!isConfigured || isExeInProgress || wf.isUnlock());
        exeStopButton.setDisable(!isExeInProgress);

        // The rf icon is chosen by the image name of the current serial state.
        rfButton.setGraphic(Settings.getImage(SerialService.getInstance().getState().getImageName()));
    }

    /**
     * Incoming messages are ignored here; only state changes affect the toolbar.
     */
    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        String sn = SerialService.getInstance().getSerialNumber();
        Tooltip tt;

        // The tooltip is created on the first state change and reused after that.
        if (rfButton.getTooltip() == null) {
            tt = new Tooltip("");
            rfButton.setTooltip(tt);
        } else {
            tt = rfButton.getTooltip();
        }
        // The serial number is added only when the worker has one; getSerialNumber returns an
        // empty string when there is no worker.
        if (sn.isEmpty()) {
            tt.setText("Стан: " + state.getLocalisedString() + " " + SerialService.getInstance().selectedComPortName);
        } else {
            tt.setText("Стан: " + state.getLocalisedString() + " " + SerialService.getInstance().selectedComPortName + ", sn: " + sn.toLowerCase());
        }
        updateBottomMenu();

    }

}
