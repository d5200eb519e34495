package polygon;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The start: the main window. Settings, the device database, the exercises and the logs live in
 * the working directory.
 */
public class MainApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        new File("exe").mkdirs();
        new File("logs").mkdirs();

        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLMain.fxml"));
        Parent root = loader.load();
        ((Controller) loader.getController()).setParrentStage(stage);

        stage.setTitle("Мішенне поле");
        stage.setScene(new Scene(root));
        // The log is saved, the radio released and the program ended when the window closes.
        stage.setOnCloseRequest(event -> {
            LogService.save();
            SerialService.getInstance().disconnect();
            Platform.exit();
            System.exit(0);
        });
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
