package polygon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Program settings, kept as a properties file in the working directory. A missing file or key
 * gives the default written here.
 */
public class Settings {

    private static final String FILE_NAME = "settings.properties";
    private static final Settings INSTANCE = new Settings();

    public static String workFieldBgColor = "#c9d6b4";

    private static final HashMap<String, Image> images = new HashMap<>();

    private final Properties properties = new Properties();

    private Settings() {
        try (InputStream is = new FileInputStream(FILE_NAME)) {
            properties.load(is);
        } catch (IOException e) {
        }
    }

    public static Settings getInstance() {
        return INSTANCE;
    }

    public void save() {
        try (OutputStream os = new FileOutputStream(FILE_NAME)) {
            properties.store(os, null);
        } catch (IOException e) {
            LogService.write("Settings not saved: " + e.getMessage());
        }
    }

    public static ImageView getImage(String name) {
        return getImage(name, 24);
    }

    /**
     * The icon images/name.png, fitted in a square of the given size.
     */
    public static ImageView getImage(String name, double size) {
        // The menus ask for their icons on every refresh, so each image is read once.
        Image image = images.computeIfAbsent(name, n -> new Image(Settings.class.getResourceAsStream("/images/" + n + ".png")));
        ImageView imageView = new ImageView(image);
        imageView.setFitWidth(size);
        imageView.setFitHeight(size);
        imageView.setPreserveRatio(true);
        return imageView;
    }

    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, "" + defaultValue).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getComPortName() {
        return properties.getProperty("comPortName", "ttyUSB0");
    }

    public void setComPortName(String comPortName) {
        properties.setProperty("comPortName", comPortName);
    }

    /**
     * Channel of the radio module (XBee CH, 0x0B..0x1A).
     */
    public int getChannelNumber() {
        return getInt("channelNumber", 0x0C);
    }

    public void setChannelNumber(int channelNumber) {
        properties.setProperty("channelNumber", "" + channelNumber);
    }

    /**
     * Range of the devices' channels; the upper bound is exclusive.
     */
    public int getChannelMinNumber() {
        return getInt("channelMinNumber", 1);
    }

    public int getChannelMaxNumber() {
        return getInt("channelMaxNumber", 100);
    }

    public int getChannelMinLine() {
        return getInt("channelMinLine", 0);
    }

    public int getChannelMaxLine() {
        return getInt("channelMaxLine", 16);
    }

    public int getDefaultTimeUntilOff() {
        return getInt("defaultTimeUntilOff", 60);
    }

    public void setDefaultTimeUntilOff(int time) {
        properties.setProperty("defaultTimeUntilOff", "" + time);
    }
}
