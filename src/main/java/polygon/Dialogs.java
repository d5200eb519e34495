package polygon;

import bo.Device;

import java.io.File;

// SKELETON: to be written (dialogs agent)
public class Dialogs {
    public static boolean showConfirmMessage(String message, boolean withCancel) { return false; }

    public static File showFileSelector(String title, boolean open) { return null; }

    public static void showDevicesTableScreen() { }

    public static void showAdrSettingsScreen(Device device) { }

    public static void showRfSettingsScreen() { }
}
