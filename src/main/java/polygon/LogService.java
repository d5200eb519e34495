/*
 * Collects timestamped log lines in memory, echoes them to standard output and to an optional text
 * area, and writes them to a file on demand. Each static write method adds a category tag and
 * passes the line to writeLine, which defers the work to the JavaFX application thread.
 */
package polygon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

public class LogService {

    private static final LogService INSTANCE = new LogService();

    private static final String LOG_PREFIX = "logs/LOG_";

    /**
     * Holds every line since startup; lines are appended only on the JavaFX thread, and save does
     * not clear the list.
     */
    private final ArrayList<String> logStrings = new ArrayList<>();
    private TextArea textAreaLog;

    private LogService() {
    }

    /**
     * Lines logged before this call stay in logStrings but are not copied into the area.
     */
    public static void setOutput(TextArea textAreaLog) {
        INSTANCE.textAreaLog = textAreaLog;
    }

    public static void write(String message) {
        INSTANCE.writeLine(message);
    }

    public static void writeComRequest(String message) {
        INSTANCE.writeLine("COM_SEND: " + message);
    }

    public static void writeComAnswer(String message) {
        INSTANCE.writeLine("COM_RESV: " + message);
    }

    public static void writeComState(String message) {
        INSTANCE.writeLine("COM_STAT: " + message);
    }

    public static void writeDeviceUpdate(String message) {
        INSTANCE.writeLine("DEV_UPD : " + message);
    }

    public static void writeDeviceAdd(String message) {
        INSTANCE.writeLine("DEV_ADD : " + message);
    }

    public static void writeDeviceDel(String message) {
        INSTANCE.writeLine("DEV_DEL : " + message);
    }

    public static void save() {
        // An empty log writes no file.
        if (INSTANCE.logStrings.isEmpty()) {
            return;
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH_mm_ss");
        LocalDateTime now = LocalDateTime.now();
        // The name is LOG_ plus the pattern yyyy.MM.dd-HH_mm_ss and .txt under logs, so two saves
        // in the same second write the same path.
        File file = new File(LOG_PREFIX + dtf.format(now) + ".txt");

        try {
            // An IOException, including one from a missing logs directory, leaves no file and is
            // not reported.
            Files.write(file.toPath(), INSTANCE.logStrings);
        } catch (IOException e) {
        }
    }

    private void writeLine(String message) {
        // The timestamp is taken when the runnable runs on the FX thread, not when write was
        // called.
        Platform.runLater(() -> {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
            LocalDateTime now = LocalDateTime.now();
            String fullStr = dtf.format(now) + " " + message;

            logStrings.add(fullStr);
            System.out.println(fullStr);

            if (textAreaLog != null) {
                textAreaLog.appendText(fullStr + "\n");
            }
        });
    }
}
