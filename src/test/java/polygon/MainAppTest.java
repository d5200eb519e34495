/*
 * Starts the whole application on a new Stage and checks the main window's layout, the disabled
 * radio commands, the beep button, the exe folder and that LogService.save adds a log file holding
 * a written line. beep.mp3 is copied beside the working directory first, since the beep button's
 * state depends on it.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.NewDevicesField;
import components.WorkField;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainAppTest {

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    @Test
    void startShowsTheFieldsAboveTheMenuBipPlaysAndTheLogIsSaved() throws Exception {
        // Copied before start so the application finds it; project.basedir must be set as a system
        // property.
        Files.copy(Path.of(System.getProperty("project.basedir"), "src/test/resources/beep.mp3"), Path.of("beep.mp3"),
                StandardCopyOption.REPLACE_EXISTING);
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            // start builds the scene, so it runs on the FX thread.
            new MainApp().start(s);
            return s;
        });
        Fx.run(() -> {
            VBox mainVBox = (VBox) stage.getScene().lookup("#mainVBox");
            assertTrue(mainVBox.getChildren().get(0) instanceof WorkField);
            assertTrue(mainVBox.getChildren().get(1) instanceof NewDevicesField);
            // Not connected: the commands wait for the radio.
            assertTrue(((Button) stage.getScene().lookup("#upAllButton")).isDisabled());
            assertTrue(stage.isShowing());
            // With beep.mp3 beside it the beep is offered; a player that can't be made throws here.
            Button bip = (Button) stage.getScene().lookup("#bipButton");
            assertFalse(bip.isDisabled());
            bip.fire();
        });
        // Starting is expected to create the exe folder.
        assertTrue(new File("exe").isDirectory());

        // logs must exist here, since listFiles gives null for a missing folder; the count taken
        // now lets the check see exactly one new file.
        File[] before = new File("logs").listFiles();
        LogService.write("start test line");
        Fx.run(LogService::save);
        File[] logs = new File("logs").listFiles((dir, name) -> name.startsWith("LOG_") && name.endsWith(".txt"));
        assertEquals(before.length + 1, logs.length);
        boolean found = false;
        // The new file's name is unknown, so every log is searched for the line.
        for (File log : logs) {
            found |= Files.readString(log.toPath()).contains("start test line");
        }
        assertTrue(found);
    }
}
