/*
 * Shows one of four timed action lists in an editable table and can play the shown list over the
 * serial link. The `actions` field and `selectedExe` are the shared state. Each edit changes the
 * current list and then calls `refreshTable`, which rebuilds the table rows from that list.
 * `loadExe` and `saveExe` read and write the lists as sections in one text file. `startExe` runs a
 * one-second `Timeline` that sends each action whose start second matches the elapsed count, and
 * `stopExe` ends it so another run can begin.
 */
package components;

import bo.ExeAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import polygon.LogService;
import polygon.SerialService;
import polygon.Settings;

public class ExeEditor extends AnchorPane {

    /**
     * Relative to the working directory; both `loadExe` and `saveExe` use the file `exe.prg`
     * inside it.
     */
    private static final String EXE_DIR = "exe";

    private TableView exeTable;

    /**
     * Always holds four lists, one per exercise, indexed by `selectedExe`. The table rows are the
     * same `ExeAction` objects as in the current list, so cell edits change the list directly.
     */
    private ArrayList<ArrayList<ExeAction>> actions = new ArrayList<>();
    /**
     * Must stay within 0..3, since every handler and the timer index `actions` with it without a
     * range check.
     */
    private int selectedExe = 0;
    /**
     * Filled in the constructor; `setEnableEditing` disables or enables all of them together.
     */
    private ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Kept because `refreshTable` reapplies the table's editable flag after every rebuild.
     */
    private boolean isEnableEditing = false;

    private Timeline timeline;

    /**
     * Elapsed seconds of the current run, compared with each `action.start` on every tick.
     */
    private int time = 0;

    private Label outputLabel;

    private boolean isInProgress = false;

    public ExeEditor() {
        super();

        VBox vBox = new VBox();
        vBox.setMinWidth(USE_PREF_SIZE);
        vBox.setMaxWidth(USE_PREF_SIZE);
        vBox.setAlignment(Pos.BOTTOM_CENTER);
        vBox.setPrefWidth(290);
        vBox.setSpacing(5);


        // TableView
        exeTable = new TableView();
        exeTable.setStyle("-fx-background-color:white; -fx-grid-lines-visible:true;");
        VBox.setVgrow(exeTable, Priority.ALWAYS);
        vBox.getChildren().add(exeTable);

        // Buttons
        HBox buttonsHBox = new HBox();
        buttonsHBox.setSpacing(5);
        buttonsHBox.setAlignment(Pos.CENTER);
        buttonsHBox.setMinHeight(USE_PREF_SIZE);
        buttonsHBox.setMaxHeight(USE_PREF_SIZE);
        buttonsHBox.setPrefHeight(45);

        Button clear = new Button();
        clear.setGraphic(Settings.getImage("clear"));
        clear.setOnAction(event -> {
            actions.get(selectedExe).clear();
            refreshTable();
        });

        Button addBefore = new Button();
        addBefore.setGraphic(Settings.getImage("addBefore"));
        addBefore.setOnAction(event -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            // With no selection the index is -1, so the button does nothing.
            if(selectedIndex >= 0 && selectedIndex < actions.get(selectedExe).size()){
                // The blank row goes in at the selected position and pushes the old row down.
                // Selecting the same index afterwards therefore selects the new blank row.
                actions.get(selectedExe).add(selectedIndex, new ExeAction(""));
                refreshTable();
                exeTable.requestFocus();
                exeTable.getSelectionModel().select(selectedIndex);
                exeTable.getFocusModel().focus(selectedIndex);
            }
        });

        Button addAfter = new Button();
        addAfter.setGraphic(Settings.getImage("addAfter"));
        addAfter.setOnAction(event -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if(selectedIndex >= 0 && selectedIndex < actions.get(selectedExe).size()){
                // The new row lands right after the selection; selecting `selectedIndex+1` then
                // highlights that new row.
                if(selectedIndex == actions.get(selectedExe).size() - 1) {
                    actions.get(selectedExe).add(new ExeAction(""));
                } else {
                    actions.get(selectedExe).add(selectedIndex+1, new ExeAction(""));
                }
                refreshTable();
                exeTable.requestFocus();
                exeTable.getSelectionModel().select(selectedIndex+1);
                exeTable.getFocusModel().focus(selectedIndex+1);
            }
        });

        Button del = new Button();
        del.setGraphic(Settings.getImage("del"));
        del.setOnAction(event -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if(selectedIndex >= 0 && selectedIndex < actions.get(selectedExe).size()){
                // After removal, the same index selects the row that moved up into the removed
                // row's place.
                actions.get(selectedExe).remove(selectedIndex);
                refreshTable();
                exeTable.requestFocus();
                exeTable.getSelectionModel().select(selectedIndex);
                exeTable.getFocusModel().focus(selectedIndex);
            }
        });

        Button organize = new Button();
        organize.setGraphic(Settings.getImage("organize"));
        organize.setOnAction(event -> {
            // Drops rows whose address string is empty, such as blank rows added by the insert
            // buttons, then orders the rest with `ExeAction.TimeComparator`.
            actions.get(selectedExe).removeIf(action -> action.getStringAdr().isEmpty());
            Collections.sort(actions.get(selectedExe), ExeAction.TimeComparator);
            refreshTable();
        });

        // The order of this list is the left-to-right order of the buttons in the bar.
        buttons.add(clear);
        buttons.add(addBefore);
        buttons.add(addAfter);
        buttons.add(del);
        buttons.add(organize);
        for(Button b : buttons) {
            b.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
            b.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
            b.setPrefSize(32, 32);
            buttonsHBox.getChildren().add(b);
        }
        VBox.setVgrow(buttonsHBox, Priority.NEVER);
        vBox.getChildren().add(buttonsHBox);

        // Label
        Label label = new Label("Для додавання у варіант вправи рубежів та окремих мішеневих установок, одночасно натисніть CTRL та праву кнопку миші.\n\nДля встановлення параметрів обладнання натисніть праву конпу миші.");
        label.setStyle("-fx-wrap-text:true;");
        label.setPadding(new Insets(0, 5, 0, 5));
        label.setMinHeight(USE_PREF_SIZE);
        label.setMaxHeight(USE_PREF_SIZE);
        label.setPrefHeight(105);
        VBox.setVgrow(label, Priority.ALWAYS);
        vBox.getChildren().add(label);

        getChildren().add(vBox);

        AnchorPane.setTopAnchor(vBox, 0.0);
        AnchorPane.setBottomAnchor(vBox, 0.0);
        AnchorPane.setLeftAnchor(vBox, 0.0);
        AnchorPane.setRightAnchor(vBox, 0.0);


        // Creates the four lists up front so that `selectedExe` 0..3 is valid before any
        // `loadExe`.
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());

        // init columns
        TableColumn startCol = new TableColumn("Початок");
        // `PropertyValueFactory` reads the `stringStart` property of each `ExeAction`; edits go
        // back through `setStart(String)`.
        startCol.setCellValueFactory(new PropertyValueFactory<ExeAction, String>("stringStart"));
        startCol.setCellFactory(TextFieldTableCell.forTableColumn());
        startCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ExeAction, String>>() {
            @Override public void handle(TableColumn.CellEditEvent<ExeAction, String> t) {
                // Writes to the row's `ExeAction`, which is also the list element, then rebuilds
                // the table so the cell shows the value as the action now formats it.
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setStart(t.getNewValue());
                refreshTable();
            }
        });

        TableColumn durationCol = new TableColumn("Тривал.");
        durationCol.setCellValueFactory(new PropertyValueFactory<ExeAction, String>("stringDuration"));
        durationCol.setCellFactory(TextFieldTableCell.forTableColumn());
        durationCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ExeAction, String>>() {
            @Override public void handle(TableColumn.CellEditEvent<ExeAction, String> t) {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setDuration(t.getNewValue());
                refreshTable();
            }
        });

        // This column has no editing cell factory, so the address is read-only in the table.
        TableColumn adressCol = new TableColumn("Адреса");
        adressCol.setCellValueFactory(new PropertyValueFactory<ExeAction, String>("stringAdr"));

        TableColumn actionCol = new TableColumn("Команда");
        // Each non-empty cell draws one small button per image name returned by
        // `action.getImages()`. A click passes that image's position to `action.changeFor` and
        // redraws the table.
        Callback<TableColumn<ExeAction, String>, TableCell<ExeAction, String>> cellActionsFactory = (TableColumn<ExeAction, String> param) -> {

            final TableCell<ExeAction, String> cell = new TableCell<ExeAction, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                        setText(null);
                    } else {
                        // The column has no value factory, so `item` is null; the row's action is
                        // found by the cell index instead.
                        ExeAction action = getTableView().getItems().get(getIndex());
                        String[] names = action.getImages();
                        HBox hBox = new HBox();
                        hBox.setSpacing(5);
                        for(int i=0; i < names.length; i++) {
                            ValueButton vb = new ValueButton();
                            // Stores the image position so the shared handler knows which button
                            // was clicked.
                            vb.intValue = i;
                            vb.setGraphic(Settings.getImage(names[i], 15));
                            vb.setOnAction(event -> {
                                ValueButton b = (ValueButton)event.getSource();
                                action.changeFor(b.intValue);
                                refreshTable();
                            });
                            vb.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
                            vb.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
                            vb.setPrefSize(20, 20);
                            hBox.getChildren().add(vb);

                        }

                        setGraphic(hBox);
                        setText(null);
                    }
                }

            };

            return cell;
        };
        actionCol.setCellFactory(cellActionsFactory);

        startCol.setPrefWidth(60);
        durationCol.setPrefWidth(60);
        adressCol.setPrefWidth(50);
        actionCol.setPrefWidth(100);

        exeTable.getColumns().addAll(startCol, durationCol, adressCol, actionCol);
    }

    public void loadExe() {

        // Stays -1 until the first numeric line, so any text lines before it are ignored.
        int internalSection = -1;

        // Resets to four empty lists. If the file cannot be opened, the exception is caught and
        // the editor is left with these empty lists.
        actions.clear();
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        try {
            FileInputStream fis = new FileInputStream(EXE_DIR + File.separator + "exe.prg");
            Scanner sc = new Scanner(fis);
            while (sc.hasNextLine()) {
                String line = sc.nextLine();

                try {
                    // Any line that parses as an integer starts the next section; its value is not
                    // used as a count. For example, "2, A, B, 0, 1, C" gives list 0 {A, B}, list 1
                    // empty and list 2 {C}.
                    Integer.valueOf(line);
                    internalSection++;
                } catch (NumberFormatException ex) {
                    // Lines after a fifth numeric header fall outside 0..3 and are dropped.
                    if(internalSection >= 0 && internalSection < 4) {
                        actions.get(internalSection).add(new ExeAction(line));
                    }
                }
            }
            sc.close();
        } catch (IOException ex) {

        }
        selectedExe = 0;
        refreshTable();
    }

    /**
     * Writes each of the four lists in order as a size line followed by one `action.save()` line
     * per action, the layout that `loadExe` splits on numeric lines.
     */
    public void saveExe() {
        try {
            FileOutputStream fos = new FileOutputStream(EXE_DIR + File.separator + "exe.prg");

            // `PrintWriter` does not throw `IOException` on writes, so the catch only sees
            // failures from opening the file.
            PrintWriter printWriter = new PrintWriter(fos);

            for(int i=0; i<actions.size(); i++) {
                ArrayList<ExeAction> currentActions = actions.get(i);
                printWriter.println(currentActions.size());
                currentActions.forEach(action -> {
                    printWriter.println(action.save());
                });
            }
            printWriter.close();
        } catch (IOException ex) {
            LogService.write("Exercises not saved: " + ex.getMessage());
        }
    }

    public void setOutputTimeLabel(Label outputLabel) {
        this.outputLabel = outputLabel;
    }

    /**
     * Resets the incoming action's start and duration to 0. It then replaces the selected row with
     * it, or appends it when nothing is selected, and reselects the same row.
     */
    public void addAction(ExeAction action) {
        action.start = 0;
        action.duration = 0;

        int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
        if(selectedIndex >= 0) {
            actions.get(selectedExe).remove(selectedIndex);
            actions.get(selectedExe).add(selectedIndex, action);
        } else {
            actions.get(selectedExe).add(action);
        }
        refreshTable();
        if(selectedIndex >= 0) {
            exeTable.requestFocus();
            exeTable.getSelectionModel().select(selectedIndex);
            exeTable.getFocusModel().focus(selectedIndex);
        }
    }

    /**
     * Switches the table to another exercise list; the index is not range-checked.
     */
    public void selectExe(int index) {
        selectedExe = index;
        refreshTable();
    }

    public int getSelectedExe() {
        return selectedExe;
    }

    public void setEnableEditing(boolean state) {
        isEnableEditing = state;
        // The table's editable flag and all edit buttons follow the same state.
        exeTable.setEditable(state);
        buttons.forEach(b -> b.setDisable(!state));
    }

    public boolean isInProgress() { return isInProgress; }

    public boolean startExe() {
        // A new run starts only when no timeline exists. The method returns true when it started
        // one and false otherwise; a run in progress stays in progress.
        if(timeline == null){
            time = 0;
            // The frame fires once per second, at the end of each 1000 ms cycle. The first tick
            // sees `time` 0, so an action with start 5 is sent on the sixth tick, about six
            // seconds after play.
            timeline = new Timeline(new KeyFrame(Duration.millis(1000), event -> {
                // The list is looked up on every tick, so calling `selectExe` during a run changes
                // which actions get sent.
                ArrayList<ExeAction> currentActions = actions.get(selectedExe);
                currentActions.forEach(action -> {
                    if(action.start == time) {
                        // Every action whose start matches is sent, so several actions with the
                        // same start all go out on one tick.
                        SerialService.getInstance().sendMessage(action.getCommand(), SerialService.MessagePrio.HI);
                    }
                });
                if(outputLabel != null) {
                    // Shows minutes and seconds; for example `time` 125 gives "2.05".
                    outputLabel.setText(String.format("%d.%02d", time / 60, time % 60));
                }
                // Incremented after sending, so each second value is checked exactly once per run.
                time++;
            }));
            timeline.setCycleCount(Timeline.INDEFINITE);
            timeline.play();

            isInProgress = true;

            return isInProgress;
        } else {
            return false;
        }
    }


    /**
     * Clears the label and drops the timeline so `startExe` can begin again; `time` is reset by
     * `startExe`, not here.
     */
    public void stopExe() {
        if(timeline != null) {

            if(outputLabel != null) {
                outputLabel.setText("");
            }
            timeline.stop();
            isInProgress = false;
            timeline = null;

        }
    }

    private void refreshTable() {
        // Rebuilding from the current list makes the table reflect additions, removals, sorting
        // and changed display strings.
        exeTable.getItems().clear();
        exeTable.getItems().addAll(actions.get(selectedExe));
        exeTable.setEditable(isEnableEditing);
    }

}
