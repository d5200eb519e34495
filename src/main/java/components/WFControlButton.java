/*
 * Builds the control strip for one field row, identified by `rowIndex`, whose buttons send target
 * and truck commands for that row over `SerialService` at high priority. `visibility` picks the
 * button set: 1 shows up/down for targets, 2 shows left/center/right for trucks, and any other
 * value shows only the target count. `updateButtons` rebuilds the icons and children and reads the
 * device state at that moment. It must be called again after `visibility`, truck motion or the
 * target configuration change. `centerButtonType` links the center button to the direction used by
 * left and right.
 */
package components;

import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import polygon.DeviceService;
import polygon.SerialService;
import polygon.Settings;

public class WFControlButton extends HBox {
    public int rowIndex = 0; // кожна мішеневе поле(рубіж) має номер
    // і управляюся окремо
    // якщо об'єкти керування знаходяться на цьому полі, то окрема панель
    // управління

    private int centerButtonType = -1;

    /**
     * Only `updateButtons` reads this field, so setting it has no visible effect until that method
     * runs.
     */
    public int visibility = 0; // 0 - hide, 1 - show target, 2 - show truck

    private final Label labelTarget;

    private final Button up;

    private final Button down;

    private final Button left;

    private final Button right;

    private final Button center;

    private boolean addedForTarget = false;

    private boolean addedForTruck = false;

    public WFControlButton(int rowIndex) {
        super();

        this.rowIndex = rowIndex;

        setPadding(new Insets(0, 5, 0, 5));
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);

        setStyle("-fx-background-color:" + Settings.workFieldBgColor + ";");

        // The initial text is replaced by the target count when the constructor calls
        // `updateButtons`.
        labelTarget = new Label("10");
        labelTarget.setFont(Font.font("Courier New", FontWeight.BOLD, 14));


        up = new Button();
        up.setOnAction(event -> {
            // Sends `setTargetMode` for this row with `FireMode.OFF`.
            SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode(
                    (byte)0, (byte)rowIndex, FireMode.OFF, 3600),SerialService.MessagePrio.HI);
            System.out.println("TEST: UP" + rowIndex);
        });

        down = new Button();
        down.setOnAction(event -> {
            // Sends `setHiding` for this row.
            SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding(
                    (byte)0, (byte)rowIndex),SerialService.MessagePrio.HI);
            System.out.println("TEST: DOWN" + rowIndex);
        });

        left = new Button();
        left.setOnAction(event -> {

            // The center toggle picks the variant: -1 sends `LEFT_DOWN`, and 1 sends `LEFT_UP`.
            MoveType move = centerButtonType == -1 ? MoveType.LEFT_DOWN : MoveType.LEFT_UP;

            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, (byte)rowIndex,
                    move), SerialService.MessagePrio.HI);
            System.out.println("TEST: LEFT" + rowIndex + "type: " + move.name());
        });

        center = new Button();
        center.setOnAction(event -> {

            // When any truck on this row is moving, the center button sends `STOP`. Otherwise it
            // flips `centerButtonType` between -1 and 1 and redraws, so its arrow shows which
            // variant left and right will send next.
            if(isMoving()) {
                SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, (byte)rowIndex,
                        MoveType.STOP), SerialService.MessagePrio.HI);
            } else {
                if(centerButtonType == -1) {
                    centerButtonType = 1;
                } else {
                    centerButtonType = -1;
                }
                updateButtons();
            }
            System.out.println("TEST: ST" + rowIndex);
        });

        right = new Button();
        right.setOnAction(event -> {

            // Mirrors the left button: -1 gives `RIGHT_DOWN`, and 1 gives `RIGHT_UP`.
            MoveType move = centerButtonType == -1 ? MoveType.RIGHT_DOWN : MoveType.RIGHT_UP;

            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, (byte)rowIndex,
                    move), SerialService.MessagePrio.HI);
            System.out.println("TEST: RIGHT" + rowIndex);
        });

        Button[] buttons = new Button[] {
                up,
                down,
                left,
                center,
                right
        };

        for(Button button : buttons) {
            button.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
            button.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
            button.setPrefSize(25, 25);
        }

        labelTarget.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        labelTarget.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        labelTarget.setPrefSize(15, 25);
        // add buttons

        updateButtons();
    }


    public void updateButtons() {
        up.setGraphic(Settings.getImage("upArrow", 15));
        down.setGraphic(Settings.getImage("downArrow", 15));
        left.setGraphic(Settings.getImage("leftArrow", 15));
        // While a truck on the row moves, the center icon shows the stop state; this is rechecked
        // only when `updateButtons` runs again.
        if(isMoving()) {
            center.setGraphic(Settings.getImage("unAttention", 15));
        } else {
            center.setGraphic(Settings.getImage(centerButtonType == -1 ? "downArrow" : "upArrow", 15));
        }
        right.setGraphic(Settings.getImage("rightArrow", 15));

        // The children are rebuilt from scratch on each call, with the count label always added
        // last.
        getChildren().clear();

        addedForTarget = false;
        addedForTruck = false;
        // add buttons
        if(visibility == 1 && !addedForTarget) {
            getChildren().add(up);
            getChildren().add(down);
            addedForTarget = true;
        } else if(visibility == 2 && !addedForTruck) {
            getChildren().add(left);
            getChildren().add(center);
            getChildren().add(right);
            addedForTruck = true;
        }

        // label
        long targetsCount = DeviceService.getInstance().targets.stream().filter(el -> el.configuration.line == rowIndex).count();
        labelTarget.setText(targetsCount > 0 ? String.format("%d", targetsCount) : "");
        getChildren().add(labelTarget);
    }

    private boolean isMoving() {
        // True when at least one truck configured on this row reports moving.
        return DeviceService.getInstance().trucks.stream().filter(el -> el.configuration.line == rowIndex && el.state.isMoving()).count() != 0;
    }
}
