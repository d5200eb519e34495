package bo;

import java.util.Comparator;

/**
 * One step of an exercise: at second start it sends one command to one target or to a whole line.
 *
 * <p>direction holds the command: 0x30 marks a step with a command, 0x08 a truck line, 0x04 up
 * (the target, or the truck's target), the low two bits the truck's move: 01 left, 10 right,
 * 11 stop. So 0x34 is target up, 0x30 target down, 0x3F truck line stop with its target up.
 *
 * <p>A blank step (no address) has no command and never sends: its start stays -1.
 */
public class ExeAction {

    private static final byte UP = 0x04;
    private static final byte TRUCK = 0x08;
    private static final byte MOVE_MASK = 0x03;
    private static final byte LEFT = 0x01;
    private static final byte RIGHT = 0x02;
    private static final byte STOP = 0x03;

    public int start = -1;
    public int duration = 0;
    public byte direction = 0x34;

    /** The target's address, or the line index when macL is 0; -1 for a blank step. */
    private int address = -1;
    private int macL = 0;

    /** Orders steps by start. */
    public static final Comparator<ExeAction> TimeComparator = Comparator.comparingInt(a -> a.start);

    /**
     * Reads a line written by save(); "" gives a blank step.
     */
    public ExeAction(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] parts = line.split(";");
        start = Integer.parseInt(parts[0]);
        duration = Integer.parseInt(parts[1]);
        address = Integer.parseInt(parts[2]);
        macL = Integer.parseInt(parts[3]);
        direction = (byte) Integer.parseInt(parts[4]);
    }

    /**
     * macL 0: the whole line with index address; otherwise the one target with that address.
     */
    public ExeAction(int start, int duration, int address, int macL) {
        this.start = start;
        this.duration = duration;
        this.address = address;
        this.macL = macL;
    }

    private boolean isBlank() {
        return address < 0;
    }

    private boolean isLine() {
        return macL == 0;
    }

    private boolean isTruckLine() {
        return isLine() && (direction & TRUCK) != 0;
    }

    private boolean isUp() {
        return (direction & UP) != 0;
    }

    public String getStringStart() {
        return start < 0 ? "" : String.valueOf(start);
    }

    public String getStringDuration() {
        return isBlank() ? "" : String.valueOf(duration);
    }

    public String getStringAdr() {
        if (isBlank()) {
            return "";
        }
        return isLine() ? "Р" + (address + 1) : String.valueOf(address);
    }

    /** A non-number leaves start as it was; a blank step keeps -1. */
    public void setStart(String s) {
        if (!isBlank()) {
            start = parse(s, start);
        }
    }

    /** A non-number leaves duration as it was. */
    public void setDuration(String s) {
        duration = parse(s, duration);
    }

    private static int parse(String s, int old) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return old;
        }
    }

    /**
     * Icon names, one per part of the command, showing its current value: up/down for a target or
     * a target line; move (left, stop, right) then up/down for a truck line.
     */
    public String[] getImages() {
        if (isBlank()) {
            return new String[0];
        }
        String upDown = isUp() ? "upArrow" : "downArrow";
        if (!isTruckLine()) {
            return new String[]{upDown};
        }
        int move = direction & MOVE_MASK;
        String moveName = move == LEFT ? "leftArrow" : move == RIGHT ? "rightArrow" : "unAttention";
        return new String[]{moveName, upDown};
    }

    /**
     * Steps part index (as in getImages) to its next value: up/down toggles; the move goes
     * left, stop, right, left.
     */
    public void changeFor(int index) {
        if (isBlank()) {
            return;
        }
        if (isTruckLine() && index == 0) {
            int move = direction & MOVE_MASK;
            int next = move == LEFT ? STOP : move == RIGHT ? LEFT : RIGHT;
            direction = (byte) ((direction & ~MOVE_MASK) | next);
        } else {
            direction ^= UP;
        }
    }

    /**
     * The request this step sends; the duration is the target's show time. Empty for a blank step.
     */
    public byte[] getCommand() {
        if (isBlank()) {
            return new byte[0];
        }
        byte adr = isLine() ? 0 : (byte) address;
        byte line = isLine() ? (byte) address : -1;
        if (isTruckLine()) {
            int move = direction & MOVE_MASK;
            MoveType type;
            if (move == LEFT) {
                type = isUp() ? MoveType.LEFT_UP : MoveType.LEFT_DOWN;
            } else if (move == RIGHT) {
                type = isUp() ? MoveType.RIGHT_UP : MoveType.RIGHT_DOWN;
            } else {
                type = MoveType.STOP;
            }
            return LLRequestBuilder.setMoveTruck(adr, line, type);
        }
        return isUp() ? LLRequestBuilder.setTargetMode(adr, line, FireMode.OFF, duration)
                : LLRequestBuilder.setHiding(adr, line);
    }

    /**
     * start;duration;address;macL;direction - never an integer, as ExeEditor reads integer lines
     * as section heads.
     */
    public String save() {
        return start + ";" + duration + ";" + address + ";" + macL + ";" + direction;
    }
}
