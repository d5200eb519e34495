package polygon;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

/**
 * A window controller: the window that shows its view is handed in after loading.
 */
public interface Controller extends Initializable {

    void setParrentStage(Stage stage);
}
