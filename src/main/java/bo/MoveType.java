package bo;

/**
 * Truck moves: left or right with its target down or up, or stop. The ordinal is the code sent to
 * the device.
 */
public enum MoveType {
    LEFT_DOWN,
    LEFT_UP,
    RIGHT_DOWN,
    RIGHT_UP,
    STOP
}
