/*
 * Tests the exercise editor. A saved exercise must load back into a new editor unchanged, and a
 * failed save must reach the log. Each kind of action must build the expected LLRequestBuilder
 * command and arrow images, and a started exercise must report progress until it is stopped. Both
 * tests use the exe directory and its exe.prg file.
 */
package components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.ExeAction;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import polygon.Fx;
import polygon.LogService;

class ExeEditorTest {

    @BeforeAll
    static void setUp() {
        // saveExe and loadExe use files under exe, so the directory must exist before any test
        // runs.
        new File("exe").mkdirs();
        Fx.start();
    }

    /**
     * Reads the editor's private actions list by reflection and returns the save() string of each
     * action of exercise exe. Two editors can then be compared by what they would write.
     */
    @SuppressWarnings("unchecked")
    private static List<String> saved(ExeEditor editor, int exe) throws Exception {
        Field f = ExeEditor.class.getDeclaredField("actions");
        f.setAccessible(true);
        ArrayList<ArrayList<ExeAction>> actions = (ArrayList<ArrayList<ExeAction>>) f.get(editor);
        return actions.get(exe).stream().map(ExeAction::save).collect(Collectors.toList());
    }

    @Test
    void savedExerciseLoadsBack() throws Exception {
        Fx.call(() -> {
            ExeEditor editor = new ExeEditor();
            // The actions added below go to exercise 1, which leaves exercise 0 empty for the
            // check after loading.
            editor.selectExe(1);
            ExeAction target = new ExeAction(0, 0, 7, 0x12345678);
            ExeAction line = new ExeAction(0, 0, 2, 0);
            line.direction = (byte) 0x3F;
            editor.addAction(target);
            editor.addAction(line);
            target.setStart("5");
            target.setDuration("12");
            line.setStart("9");
            line.setDuration("x"); // not a number: stays 0
            editor.saveExe();
            List<String> before = saved(editor, 1);
            // A fresh editor has only the file to load from, so equal strings show that the round
            // trip kept every saved field.
            ExeEditor loaded = new ExeEditor();
            loaded.loadExe();
            assertEquals(before, saved(loaded, 1));
            assertEquals(List.of(), saved(loaded, 0));
            // Rebuilding actions from the saved strings checks that the parsed values survive, not
            // only the strings.
            List<ExeAction> back = saved(loaded, 1).stream().map(ExeAction::new).collect(Collectors.toList());
            assertEquals("5", back.get(0).getStringStart());
            assertEquals("7", back.get(0).getStringAdr());
            assertEquals("12", back.get(0).getStringDuration());
            assertEquals("Р3", back.get(1).getStringAdr());
            assertEquals("0", back.get(1).getStringDuration());
            assertEquals((byte) 0x3F, back.get(1).direction);
            return null;
        });

        // A file that can't be opened: the failure goes to the log.
        Path prg = Path.of("exe", "exe.prg");
        // The save above created exe.prg. A directory in its place makes the next save fail to
        // open the file.
        Files.delete(prg);
        Files.createDirectory(prg);
        TextArea log = Fx.call(TextArea::new);
        try {
            LogService.setOutput(log);
            Fx.run(() -> new ExeEditor().saveExe());
            Fx.waitFor("the failure logged", () -> log.getText().contains("Exercises not saved"), 5000);
        } finally {
            // Removes the directory, so later runs can create the file again.
            Files.delete(prg);
        }
    }

    @Test
    void runSendsStepCommands() throws Exception {
        ExeAction target = new ExeAction(3, 10, 7, 0x12345678);
        // The expected command carries 7 and 10, the same values given to the constructor.
        assertArrayEquals(LLRequestBuilder.setTargetMode((byte) 7, (byte) -1, FireMode.OFF, 10), target.getCommand());

        ExeAction targetLine = new ExeAction(0, 0, 4, 0);
        // One changeFor call makes the line action a hiding command shown with a down arrow.
        targetLine.changeFor(0);
        assertArrayEquals(new String[]{"downArrow"}, targetLine.getImages());
        assertArrayEquals(LLRequestBuilder.setHiding((byte) 0, (byte) 4), targetLine.getCommand());

        ExeAction truckLine = new ExeAction(0, 0, 5, 0);
        // With direction 0x3F the action builds a STOP move. changeFor(0) and then changeFor(1)
        // give right and down arrows and a RIGHT_DOWN move.
        truckLine.direction = (byte) 0x3F;
        assertArrayEquals(LLRequestBuilder.setMoveTruck((byte) 0, (byte) 5, MoveType.STOP), truckLine.getCommand());
        truckLine.changeFor(0);
        truckLine.changeFor(1);
        assertArrayEquals(new String[]{"rightArrow", "downArrow"}, truckLine.getImages());
        assertArrayEquals(LLRequestBuilder.setMoveTruck((byte) 0, (byte) 5, MoveType.RIGHT_DOWN), truckLine.getCommand());

        // An action parsed from an empty string shows no address or start, even after
        // setStart("0"), and builds no command bytes.
        ExeAction blank = new ExeAction("");
        blank.setStart("0");
        assertEquals("", blank.getStringAdr() + blank.getStringStart());
        assertEquals(0, blank.getCommand().length);

        ExeEditor editor = Fx.call(ExeEditor::new);
        Fx.run(() -> {
            editor.addAction(target);
            assertTrue(editor.startExe());
        });
        Thread.sleep(1500); // the first tick sends the start-0 step
        Fx.run(() -> {
            assertTrue(editor.isInProgress());
            editor.stopExe();
            assertFalse(editor.isInProgress());
        });
    }
}
