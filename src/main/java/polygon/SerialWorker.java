package polygon;

// SKELETON: to be written (radio agent)
public class SerialWorker extends Thread {

    public enum SerialState {
        DISCONNECTED, CONNECTED, CONFIGURED;

        public String getImageName() { return "rfDisconnected"; }

        public String getLocalisedString() { return ""; }
    }

    public String sn = "";

    public SerialWorker(String portName, int channel) { }

    public void addListener(SerialServiceListener l) { }

    public void removeListener(SerialServiceListener l) { }

    public void removeAll() { }

    public int sendHiPrioMessage(byte[] message) { return -1; }

    public int sendLoPrioMessage(byte[] message) { return -1; }

    public SerialState getSerialState() { return SerialState.DISCONNECTED; }
}
