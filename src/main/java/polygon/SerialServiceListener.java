package polygon;

import bo.XBeeMessage;

/**
 * Told on the FX thread of every received message and every state change of the radio link.
 */
public interface SerialServiceListener {

    void serialServiceDidReceiveMessage(XBeeMessage message);

    void serialServiceDidChangeState(SerialWorker.SerialState state);
}
