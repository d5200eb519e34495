package components;

import javafx.scene.control.Button;

/**
 * A button that carries an int, for handlers shared by several buttons.
 */
public class ValueButton extends Button {

    public int intValue = 0;
}
