/*
 * A truck of kind 2 that uses the base configuration and status reading unchanged.
 */
package bo;

/**
 * Moving target truck.
 */
public class Truck extends Device {

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    protected String getKindName() {
        return "Платформа";
    }
}
