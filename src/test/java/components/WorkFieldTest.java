/*
 * Feeds two hand-built status frames through DeviceService to a work field and a new-devices strip
 * shown in a stage. It then fires drops on grid panes and checks that each dropped device is
 * configured at that line and position, shown on its pane and gone from the strip. The log must
 * not contain the paste refusal, and the device database is cleared at the end.
 */
package components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import bo.Device;
import bo.LLRequestBuilder;
import bo.XBeeMessage;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.PickResult;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import polygon.DeviceService;
import polygon.Fx;
import polygon.LogService;

class WorkFieldTest {

    /**
     * Two MAC low words that differ only in the last byte, so the strip's order can be checked.
     */
    private static final int MAC1 = 0x0A0B0C01, MAC2 = 0x0A0B0C02;

    /** A 0x80 frame carrying the status answer of an unplaced target. */
    private static XBeeMessage status(int macL, int address) {
        // The data holds the frame type, the MAC low word big-endian in bytes 5..8, and the status
        // answer and address from byte 11 on. For example, MAC1 gives 0A 0B 0C 01 in bytes 5..8.
        byte[] data = new byte[11 + LLRequestBuilder.STATUS_LENGTH];
        data[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            data[5 + i] = (byte) (macL >> (24 - 8 * i));
        }
        data[9] = 50;
        data[11] = LLRequestBuilder.STATUS_ANSWER;
        data[12] = 1;
        data[13] = (byte) address;
        data[14] = -1;
        data[15] = -1;
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x7E;
        // Only the low length byte is set, which is enough while the data stays under 256 bytes.
        frame[2] = (byte) data.length;
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i];
            // Unsigned bytes are summed, so the checksum is 0xFF minus the low byte of their
            // total.
            sum += data[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
        return new XBeeMessage(frame);
    }

    private static DevicePane pane(WorkField wf, int row, int column) {
        // Relies on the layout, with the grid as the first child of the field's first HBox. get()
        // throws when no pane has that row and column.
        GridPane grid = (GridPane) ((HBox) wf.getChildren().get(0)).getChildren().get(0);
        return grid.getChildren().stream().filter(n -> n instanceof DevicePane).map(n -> (DevicePane) n)
                .filter(p -> p.row == row && p.column == column).findFirst().get();
    }

    private static List<Integer> strip(NewDevicesField ndf) {
        // Returns the macL of each pane's device, in the strip's order.
        return ((HBox) ndf.getChildren().get(0)).getChildren().stream()
                .map(n -> ((DevicePane) n).getDevice().macL).collect(Collectors.toList());
    }

    /** A drop as the scene delivers it: aimed at the pane it picks, handled by the grid. */
    private static void drop(DevicePane target, int macL) {
        Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
        ClipboardContent content = new ClipboardContent();
        // The dragboard names the dragged device as the string macL:<n>.
        content.putString("macL:" + macL);
        dragboard.setContent(content);
        Event.fireEvent(target, new DragEvent(target, target, DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0,
                TransferMode.MOVE, null, null, new PickResult(target, 0, 0)));
    }

    @Test
    void newDevicesShowInTheStripAndDropsPlaceThemOnTheField() throws Exception {
        Fx.start();
        WorkField wf = Fx.call(() -> new WorkField(16, 20));
        NewDevicesField ndf = Fx.call(NewDevicesField::new);
        TextArea log = Fx.call(TextArea::new);
        DeviceService ds = DeviceService.getInstance();
        Fx.run(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(wf, ndf), 1000, 700));
            stage.show();
            LogService.setOutput(log);
            ds.addListener(wf);
            ds.addListener(ndf);
            // Both listeners are added before the frames arrive, so each field hears of both
            // devices.
            ds.serialServiceDidReceiveMessage(status(MAC1, 1));
            ds.serialServiceDidReceiveMessage(status(MAC2, 2));
        });
        // Polls for up to 5000 ms until the strip lists both devices in arrival order.
        Fx.waitFor("both devices in the strip", () -> strip(ndf).equals(List.of(MAC1, MAC2)), 5000);

        Fx.run(() -> {
            wf.setUnlock(true);
            ndf.setUnlock(true);
            drop(pane(wf, 3, 5), MAC1);
            // The drop is checked in three places: the device's configuration in DeviceService,
            // the pane at row 3, column 5 with its label, and the strip.
            Device d = ds.targets.stream().filter(t -> t.macL == MAC1).findFirst().get();
            assertEquals(3, d.configuration.line);
            assertEquals(5, d.configuration.position);
            assertEquals(MAC1, pane(wf, 3, 5).getDevice().macL);
            assertEquals("М1", ((Label) pane(wf, 3, 5).getChildren().get(0)).getText());
            assertEquals(List.of(MAC2), strip(ndf));

            // A second device on another line is no refusal: the first stays where it is.
            drop(pane(wf, 7, 5), MAC2);
            assertEquals(MAC2, pane(wf, 7, 5).getDevice().macL);
            assertEquals(MAC1, pane(wf, 3, 5).getDevice().macL);
            assertEquals(List.of(), strip(ndf));
        });
        // LogService writes in runLater tasks queued before this one.
        Fx.run(() -> assertFalse(log.getText().contains("You cant paste"), log.getText()));
        // Leaves no devices in the working directory's database for the other tests.
        Fx.run(ds::clearDB);
    }
}
