package bo;

import java.util.Comparator;

// SKELETON: to be written (exercise agent)
public class ExeAction {
    public int start;
    public int duration;
    public byte direction;

    public static final Comparator<ExeAction> TimeComparator = Comparator.comparingInt(a -> a.start);

    public ExeAction(String line) { }

    public ExeAction(int start, int duration, int address, int macL) { }

    public String getStringStart() { return ""; }

    public String getStringDuration() { return ""; }

    public String getStringAdr() { return ""; }

    public void setStart(String s) { }

    public void setDuration(String s) { }

    public String[] getImages() { return new String[0]; }

    public void changeFor(int index) { }

    public byte[] getCommand() { return new byte[0]; }

    public String save() { return ""; }
}
