/*
 * Builds a fixed grid of device cells, with a row-number label column on the left and a
 * control-button column on the right, and keeps it in step with DeviceService through the listener
 * callbacks. Add and update events place each configured device in every cell its checkPosition
 * accepts and clear cells it has left; every event then recomputes the row buttons from the
 * service's target and truck lists. While unlocked, dropping a "macL:" string on a device cell
 * asks the service to move that device, and right-clicks either add actions to the side editor or
 * open the address dialog. The editor is shown by adding it as the second child of the outer HBox,
 * and all click paths read the shared unlock and editing flags.
 */
package components;

import bo.Device;
import bo.ExeAction;
import bo.Target;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import polygon.DeviceService;
import polygon.DeviceServiceListener;
import polygon.Dialogs;
import polygon.LogService;
import polygon.Settings;

public final class WorkField extends AnchorPane implements DeviceServiceListener {

    private final HBox mainHBox;
    private final GridPane workGridPane;

    /**
     * Grid size is fixed at construction; column 0 holds the row labels and column columnsCount+1
     * holds the control buttons.
     */
    private final int rowsCount;
    private final int columnsCount;

    /**
     * Gates every drag, drop and right-click path; while it is false the grid only mirrors the
     * service.
     */
    private boolean isUnlock = false;
    private boolean isEnableEditing = false;

    /**
     * Created after the grid's handlers are registered; those handlers read it only when they
     * fire, so it is set by then.
     */
    public ExeEditor editor;

    public WorkField(int rowsCount, int columnsCount){
        this.rowsCount = rowsCount;
        this.columnsCount = columnsCount;
        this.workGridPane = new GridPane();

        ColumnConstraints cc1 = new ColumnConstraints(10);
        // Each unit column takes 100/(columnsCount+3.5) percent and the last column takes 2.5
        // units, so the label, device and button columns sum to 100%. With 10 device columns each
        // unit is about 7.41% and the button column about 18.52%.
        cc1.setPercentWidth(100/(columnsCount + 3.5));
        workGridPane.getColumnConstraints().add(cc1);

        for(int i=0; i< columnsCount; i++){
            ColumnConstraints cc = new ColumnConstraints(10);
            cc.setPercentWidth(100/(columnsCount + 3.5));
            workGridPane.getColumnConstraints().add(cc);
        }

        ColumnConstraints cc2 = new ColumnConstraints(10);
        cc2.setPercentWidth(100/(columnsCount + 3.5) * 2.5);
        workGridPane.getColumnConstraints().add(cc2);

        // Rows share the height equally, e.g. 8 rows get 12.5% each.
        for(int i=0; i < rowsCount; i++){
            RowConstraints rc = new RowConstraints(20);
            rc.setPercentHeight(100.0/rowsCount);
            workGridPane.getRowConstraints().add(rc);
        }

        for(int i=0; i< rowsCount; i++){
            WFControlButton cb = new WFControlButton(i);
            workGridPane.add(cb, columnsCount + 1, i);
        }

        // Labels show 1-based row numbers; the click handler recovers the 0-based row by parsing
        // this text back.
        for(int i=0; i< rowsCount; i++){
            Label p = new Label(String.format("%d",i+1));
            p.setFont(Font.font( "Courier New", FontWeight.BOLD, 14));
            p.setStyle("-fx-alignment:center;");
            p.setOnMouseClicked(event -> {
                if(event.getButton() == MouseButton.SECONDARY && isUnlock && isEnableEditing && isEditorVisible()){
                   int row =  Integer.valueOf(p.getText()) - 1;
                   boolean isAvailableTargets = DeviceService.getInstance().targets.stream().anyMatch(target -> target.configuration.line == (byte) row);
                   boolean isAvailableTrucks = DeviceService.getInstance().trucks.stream().anyMatch(truck -> truck.configuration.line == (byte) row);
                   if(isAvailableTargets || isAvailableTrucks){
                        ExeAction action = new ExeAction(0,0,row,0);
                        // Trucks on the row take precedence: the action gets direction 0x3F when
                        // any truck is on the line, otherwise 0x34 when only targets are; a row
                        // with neither adds nothing.
                        action.direction = isAvailableTrucks ? (byte)0x3F : (byte)0x34;
                        editor.addAction(action);
                   }

                }
            });
            workGridPane.add(p,0, i);
        }

        for(int i=0; i < rowsCount; i++){
            for(int j=0; j < columnsCount; j++){
                // Cells start empty; column and row are stored 0-based, while the grid column is
                // shifted by one past the label column.
                DevicePane dp = new DevicePane(null);
                dp.column = j;
                dp.row = i;
                dp.setOnMouseClicked(event -> {
                    DevicePane d  = (DevicePane) event.getSource();
                    Device device = d.getDevice();
                    // Right-click while unlocked: with editing on and the editor shown, only a
                    // Target adds an action, built from its address and macL. In every other case,
                    // including an empty cell, the address dialog opens with the cell's device,
                    // which may be null.
                    if(event.getButton() == MouseButton.SECONDARY && isUnlock){
                        if(isEnableEditing && isEditorVisible()){
                            if(device != null){
                                if(device instanceof Target){
                                    ExeAction action = new ExeAction(0,0,device.address, device.macL);
                                    editor.addAction(action);
                                }
                            }
                        }
                        else {
                            Dialogs.showAdrSettingsScreen(device);
                        }
                    }
                    else if(event.getButton() == MouseButton.PRIMARY) {
                    }
                });
                workGridPane.add(dp, j + 1, i);
            }
        }

        mainHBox = new HBox();
        mainHBox.setSpacing(0);
        mainHBox.setAlignment(Pos.TOP_RIGHT);
        mainHBox.getChildren().add(workGridPane);
        editor = new ExeEditor();

        HBox.setHgrow(workGridPane, Priority.ALWAYS);
        HBox.setHgrow(editor, Priority.NEVER);

        getChildren().add(mainHBox);

        workGridPane.setStyle("-fx-background-color:" + Settings.workFieldBgColor +"; -fx-grid-lines-visible:true;");
        AnchorPane.setTopAnchor(mainHBox, 0.0);
        AnchorPane.setBottomAnchor(mainHBox, 0.0);
        AnchorPane.setLeftAnchor(mainHBox, 0.0);
        AnchorPane.setRightAnchor(mainHBox, 0.0);


        // Only MOVE transfers whose string contains "macL:" are accepted, so other drags show no
        // drop target.
        workGridPane.setOnDragOver(event -> {
            if(!isUnlock)
                return;

            Dragboard dragboard = event.getDragboard();
            if(dragboard.hasString() && dragboard.getString().contains("macL:")) {
                event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
            }
        });

        workGridPane.setOnDragDropped(event -> {
            if(!isUnlock)
                return;

            Dragboard dragboard = event.getDragboard();
            boolean success = false;
            // The drop cell comes from the node under the pointer; a node with no grid index
            // (null) is taken as column or row 0.
            Node node = event.getPickResult().getIntersectedNode();

            if(dragboard.hasString() && dragboard.getString().contains("macL:")) {
                //Debug print
                Integer cIndex = GridPane.getColumnIndex(node);
                Integer rIndex = GridPane.getRowIndex(node);

                int position = cIndex == null ? 0 : cIndex;
                int line = rIndex == null ? 0 : rIndex;

                System.out.println("TRY TO DROP at: " + position + ":" + line + ":" + dragboard.getString());

                // Column 0 is the label column and columnsCount+1 is the button column, so only
                // 1..columnsCount can receive a device; a null column, mapped to 0, is rejected
                // here as well.
                if(position == 0 || position > columnsCount){
                    System.out.println("OUT of RANGE at: " + position + ":" + line + ":" + dragboard.getString());
                    success = false;
                }
                else{
                    // The macL is whatever remains after removing "macL:" from the string;
                    // Integer.valueOf throws NumberFormatException if that remainder is not an
                    // integer.
                    int macL = Integer.valueOf(dragboard.getString().replace("macL:",""));
                    Device d = DeviceService.getInstance().updateDeviceWhere(macL,line, position - 1);
                    if(d != null)
                        d.reset();
                    updateControlButtons();
                    success = true;
                }
            }

            event.setDropCompleted(success);
            event.consume();

        });
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);

        // Cell size comes from the first device column's and the second row's constraints, which
        // match all other cells, so this needs at least two rows. The grid pane's current width
        // and height times these percents give each cell's preferred size.
        DoubleProperty columnWidth = workGridPane.getColumnConstraints().get(1).percentWidthProperty();
        DoubleProperty rowHeight =  workGridPane.getRowConstraints().get(1).percentHeightProperty();
        double w = workGridPane.widthProperty().doubleValue();
        double h = workGridPane.heightProperty().doubleValue();
        workGridPane.getChildren().forEach(node -> {
            if(node instanceof DevicePane){
                ((DevicePane)node).setPrefSize(w * columnWidth.doubleValue()* 0.01, h * rowHeight.doubleValue() * 0.01);
            }
            else if(node instanceof Label){
                ((Label)node).setPrefSize(w * columnWidth.doubleValue()* 0.01, h * rowHeight.doubleValue() * 0.01);
                ((Label)node).setFont(Font.font( "Courier New", FontWeight.BOLD, h * rowHeight.doubleValue() * 0.01 * 0.6));
            }
        });
    }

    public void setEditorVisible(boolean state){

        // The editor is removed when it is shown and should be hidden, and added in the opposite
        // case. The visible check relies on the editor being the only second child.
        if(isEditorVisible() && !state)
            mainHBox.getChildren().remove(1);
        else if(!isEditorVisible() && state)
            mainHBox.getChildren().add(editor);

        mainHBox.layout();
    }

    /**
     * The editor is the only possible second child of mainHBox, so a child count of two means it
     * is shown.
     */
    public boolean isEditorVisible(){
        return mainHBox.getChildren().size() == 2;
    }

    /**
     * Editing can only be switched on while unlocked; when locked, the flag is forced to false.
     */
    public void setEnableEditing(boolean state){
        if(isUnlock)
            isEnableEditing = state;
        else
            isEnableEditing = false;
    }

    /**
     * Locking does not clear isEnableEditing, but every editing path also checks isUnlock; the
     * state is also passed on to the editor and to every device cell.
     */
    public void setUnlock(boolean state){
        isUnlock = state;
        editor.setEnableEditing(state);
        workGridPane.getChildren().forEach(node -> {
            if(node instanceof DevicePane){
                DevicePane dp = (DevicePane)node;
                dp.setUnlock(state);
            }
        });

    }

    public boolean isUnlock(){
        return isUnlock;
    }

    /**
     * This is a field rather than a local because the forEach lambda cannot assign a captured
     * local; it holds the result of the last addDevice call.
     */
    private boolean addDeviceState = false;
    private boolean addDevice(Device device){
        addDeviceState = true;
        //Ищем подходящий слот в сетке для данного устройства
        workGridPane.getChildren().forEach(node -> {
            if(node instanceof  DevicePane){
                DevicePane dp = (DevicePane)node;
                Device d = dp.getDevice();
                // A cell holding a different device at a position this device covers is a
                // conflict: it is logged and the result becomes false.
                if(d != null && d.macL != device.macL && device.checkPosition(dp.row, dp.column)){
                    LogService.write("You cant paste this item here");
                    addDeviceState = false;
                    // This return only ends the lambda for the current node; the loop goes on, so
                    // later covered cells are still updated.
                    return;
                }
                else if(device.checkPosition(dp.row, dp.column)){
                    dp.updateWith(device);
                }
            }
        });

        return addDeviceState;
    }

    /**
     * Handles a device that may have moved. Cells already showing it are refreshed if still
     * covered, or otherwise cleared before the device is placed again; empty cells it now covers
     * also trigger a full placement.
     */
    private void updateDevice(Device device){
        workGridPane.getChildren().forEach(node -> {
            if(node instanceof  DevicePane){
                DevicePane dp = (DevicePane)node;
                Device d = dp.getDevice();
                if(d != null && device.macL == d.macL) {
                   if(device.checkPosition(dp.row, dp.column)) {
                       dp.updateWith(device);
                   }
                   else{
                       // Clearing first leaves the old cell empty before addDevice scans for the
                       // new positions.
                       dp.updateWith(null);
                       addDevice(device);
                   }
                }

                //надо ищем слот для данного девайса, вдруг он лежал в отдельной папке (для текущего состояния интерфейса)
                if(d == null && device.checkPosition(dp.row, dp.column)){
                    addDevice(device);
                }
            }
        });
    }

    private void updateControlButtons(){

        workGridPane.getChildren().forEach(node -> {
            if(node instanceof WFControlButton) {
                WFControlButton wfcb = (WFControlButton) node;
                int rowIndex = wfcb.rowIndex;
                boolean isAvailableTargets = DeviceService.getInstance().targets.stream().anyMatch(target -> target.configuration.line == (byte) rowIndex);
                boolean isAvailableTrucks = DeviceService.getInstance().trucks.stream().anyMatch(truck -> truck.configuration.line == (byte) rowIndex);
                // Each row's button gets visibility 2 if any truck is configured on that line, 1
                // if only targets are, and 0 if neither is, and then redraws its buttons.
                if(isAvailableTrucks)
                    wfcb.visibility = 2;
                else if(isAvailableTargets)
                    wfcb.visibility = 1;
                else
                    wfcb.visibility = 0;

                wfcb.updateButtons();
            }

        });

    }

    @Override
    public void deviceServiceDidAddDevice(Device device) {
        // Unconfigured devices are skipped, so they do not appear on the grid until an update
        // arrives in which they are configured.
        if(!device.isConfigured())
            return;
        addDevice(device);
        updateControlButtons();
    }

    @Override
    public void deviceServiceDidUpdateDevice(Device device) {
        if(!device.isConfigured())
            return;
        updateDevice(device);
        updateControlButtons();
    }

    @Override
    public void deviceServiceDidRemoveDevice(Device device) {
        // Removal clears every cell showing this macL, whether or not the device was configured,
        // before the buttons are recounted.
        workGridPane.getChildren().forEach(node -> {
            if(node instanceof  DevicePane) {
                DevicePane dp = (DevicePane) node;
                Device d = dp.getDevice();
                if (d != null && device.macL == d.macL) {
                    dp.updateWith(null);
                }
            }
        });
        updateControlButtons();
    }
}
