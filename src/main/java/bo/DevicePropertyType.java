package bo;

/**
 * The columns of the devices table: each is read with Device.getStringFormattedProperty.
 */
public enum DevicePropertyType {
    DEVICE,
    SERIAL,
    LAST_REQUEST_TIME,
    STATE,
    IMITATION,
    ACC,
    TEMP,
    RF_PWR,
    WORK_TIME,
    TIME_UNTIL_OFF,
    SHOW_TIME,
    SHOW_COUNT,
    HITS_COUNT
}
