package bo;

/**
 * Fire imitation of a target while it is shown. The ordinal is the code sent to the device.
 */
public enum FireMode {
    OFF("Вимкнена"),
    CANNON("Гармата");

    private final String localisedString;

    FireMode(String localisedString) {
        this.localisedString = localisedString;
    }

    public static FireMode[] getAllModes() {
        return values();
    }

    @Override
    public String toString() {
        return localisedString;
    }
}
