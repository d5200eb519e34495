/*
 * A pop-up target: it adds show time, fire mode and four flags to the base configuration, and a
 * status answer reports the held configuration only when the base fields match and the answer's
 * fire mode, flags byte and show time match as well.
 */
package bo;

/**
 * Pop-up target.
 */
public class Target extends Device {

    public TargetConfiguration configuration = new TargetConfiguration();

    public static class TargetConfiguration extends Configuration {
        /**
         * Seconds a shown target stays up, 0 until it is hidden.
         */
        public int showTime = 0;
        public FireMode fireMode = FireMode.OFF;
        public boolean isHard = true;
        public boolean isInternalSensorEnabled = true;
        public boolean isTruckControlEnabled = true;
        public boolean isShowUntilHit = true;

        /**
         * The flags byte of the protocol, see LLRequestBuilder.
         */
        public byte getFlags() {
            // Packs the flags as the protocol orders them; for example, hard and shown-until-hit
            // alone give 1 | 8 = 9.
            return (byte) ((isHard ? 1 : 0) | (isInternalSensorEnabled ? 2 : 0) | (isTruckControlEnabled ? 4 : 0) | (isShowUntilHit ? 8 : 0));
        }

        public void setFlags(int flags) {
            isHard = (flags & 1) != 0;
            isInternalSensorEnabled = (flags & 2) != 0;
            isTruckControlEnabled = (flags & 4) != 0;
            isShowUntilHit = (flags & 8) != 0;
        }
    }

    public Target() {
        // The configuration field here shadows Device.configuration; pointing the base field at
        // the same object keeps channel, line and position identical whether set through Device
        // code or through Target code.
        super.configuration = configuration;
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    protected String getKindName() {
        return "Мішень";
    }

    @Override
    public boolean readStatus(byte[] p, int answerRssi) {
        isConfigReported = super.readStatus(p, answerRssi) && p[7] == configuration.fireMode.ordinal()
                && p[8] == configuration.getFlags() && LLRequestBuilder.readShort(p, 9) == configuration.showTime;
        return isConfigReported;
    }

    @Override
    public String getStringFormattedProperty(DevicePropertyType type) {
        return type == DevicePropertyType.SHOW_TIME ? "" + configuration.showTime : super.getStringFormattedProperty(type);
    }
}
