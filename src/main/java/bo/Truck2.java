/*
 * A truck of kind 3 that adds a speed byte, sent in the configuration request and compared with
 * byte 11 of each status answer.
 */
package bo;

/**
 * New moving target truck with a settable speed.
 */
public class Truck2 extends Truck {

    public Truck2Configuration configuration = new Truck2Configuration();

    public static class Truck2Configuration extends Configuration {
        /**
         * 1..10.
         */
        public byte speed = 5;
    }

    public Truck2() {
        // The base field shares this object, so placement set through Device also reaches this
        // configuration.
        super.configuration = configuration;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    protected String getKindName() {
        return "Платформа нова";
    }

    @Override
    public boolean readStatus(byte[] p, int answerRssi) {
        isConfigReported = super.readStatus(p, answerRssi) && p[11] == configuration.speed;
        return isConfigReported;
    }
}
