package bo;

// SKELETON: to be written (radio agent)
public class XBeeMessage {
    public int apiId;
    public int macL;
    public byte[] payload = new byte[0];
    public int rssi;

    public XBeeMessage(byte[] frame) { }
}
