package bo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A device of the range with its own XBee radio: a target or a truck. Its configuration is what
 * the program holds for it (kept in the device database and sent to it at synchronization), its
 * state is what its last status answer reported (see LLRequestBuilder).
 */
public abstract class Device {

    public byte address;
    /**
     * Low 32 bits of the 64-bit address of the device's radio.
     */
    public int macL;
    public Configuration configuration = new Configuration();
    public final State state = new State();

    /**
     * Set by every status answer and cleared by reset.
     */
    public boolean isAnswered = false;
    /**
     * The last status answer reported the configuration held here.
     */
    public boolean isConfigReported = false;

    public static class Configuration {
        /**
         * The address the device takes when its configuration is sent.
         */
        public byte channel;
        /**
         * Line (row of the work field) and position (column); -1 while the device is not placed.
         */
        public byte line = -1;
        public byte position = -1;
    }

    public static class State {
        public boolean isUp;
        boolean isMoving;
        public FireMode fireMode = FireMode.OFF;
        public int acc, temp, requestRssi, answerRssi, workTime, timeUntilOff, showCount, hitsCount;
        public LocalDateTime lastAnswerTime;

        public boolean isMoving() {
            return isMoving;
        }
    }

    /**
     * The device of the kind that a status answer names: 1 target, 2 truck, 3 new truck.
     */
    public static Device create(int kind) {
        switch (kind) {
            case 1:
                return new Target();
            case 2:
                return new Truck();
            case 3:
                return new Truck2();
            default:
                return null;
        }
    }

    public abstract int getKind();

    protected abstract String getKindName();

    /**
     * Marks the device unsynchronized: it must answer again, and its configuration is sent again
     * unless it reports the one held here. Line and position stay.
     */
    public void reset() {
        isAnswered = false;
        isConfigReported = false;
    }

    /**
     * Placed on the work field.
     */
    public boolean isConfigured() {
        return configuration.line >= 0 && configuration.position >= 0;
    }

    public boolean checkPosition(int row, int column) {
        return configuration.line == row && configuration.position == column;
    }

    /**
     * Reads a status answer into the state and returns whether it reports the configuration held
     * here.
     */
    public boolean readStatus(byte[] p, int answerRssi) {
        address = p[2];
        state.isUp = (p[5] & 1) != 0;
        state.isMoving = (p[5] & 2) != 0;
        state.fireMode = FireMode.values()[p[6]];
        state.acc = p[12] & 0xFF;
        state.temp = p[13];
        state.requestRssi = p[14] & 0xFF;
        state.answerRssi = answerRssi;
        state.workTime = LLRequestBuilder.readShort(p, 15);
        state.timeUntilOff = LLRequestBuilder.readShort(p, 17);
        state.showCount = LLRequestBuilder.readShort(p, 19);
        state.hitsCount = LLRequestBuilder.readShort(p, 21);
        state.lastAnswerTime = LocalDateTime.now();
        isAnswered = true;
        isConfigReported = p[2] == configuration.channel && p[3] == configuration.line && p[4] == configuration.position;
        return isConfigReported;
    }

    public String getStringFormattedProperty(DevicePropertyType type) {
        switch (type) {
            case DEVICE:
                return getKindName() + " " + address;
            case SERIAL:
                return String.format("%08X", macL);
            case LAST_REQUEST_TIME:
                return state.lastAnswerTime == null ? "-" : state.lastAnswerTime.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            case STATE:
                return !isAnswered ? "Не синхр." : state.isMoving ? "Рух" : state.isUp ? "Піднята" : "Опущена";
            case IMITATION:
                return state.fireMode.toString();
            case ACC:
                return String.format("%.1f", state.acc / 10.0);
            case TEMP:
                return "" + state.temp;
            case RF_PWR:
                return "-" + state.requestRssi + "/-" + state.answerRssi;
            case WORK_TIME:
                return "" + state.workTime;
            case TIME_UNTIL_OFF:
                return "" + state.timeUntilOff;
            case SHOW_COUNT:
                return "" + state.showCount;
            case HITS_COUNT:
                return "" + state.hitsCount;
            default:
                return "";
        }
    }
}
