/*
 * Keeps one serial worker thread alive: connect builds a SerialWorker for the chosen port and
 * channel, hands it this service and every registered listener, and starts it. The service listens
 * to its own worker, so a DISCONNECTED state schedules another connect about 110 ms later, and any
 * other state cancels a pending one. Repeated attempts rotate through the non-Bluetooth ports, and
 * a port that reaches CONFIGURED is stored back in Settings. Listeners are also kept here so they
 * carry over to each new worker. sendMessage routes bytes by priority to the current worker.
 */
package polygon;

import bo.XBeeMessage;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

public class SerialService implements SerialServiceListener {

    private static final SerialService INSTANCE = new SerialService();

    private SerialWorker serialWorkerThread;
    private Timeline refreshTimer;
    private final ArrayList<SerialServiceListener> listeners = new ArrayList<>();
    /**
     * Counts connect calls since the last CONFIGURED state; it drives port rotation.
     */
    private int attemptsToConnect = 0;
    /**
     * -1 means the port from Settings; 0 and above index the filtered non-Bluetooth port list.
     */
    private int selectedComPortIndex = -1;
    public String selectedComPortName = "";
    private SerialWorker.SerialState state = SerialWorker.SerialState.DISCONNECTED;

    SerialService() {
        selectedComPortName = Settings.getInstance().getComPortName();
    }

    public static SerialService getInstance() {
        return INSTANCE;
    }

    public void connect() {
        attemptsToConnect++;

        if (serialWorkerThread != null) {
            // The old worker is interrupted and dropped before the new one replaces it.
            disconnect();
        }

        // every third attempt switches to the next available port
        if (attemptsToConnect % 3 == 0) {
            // Attempts 1 and 2 reuse the current port. Attempt 3 moves the index from -1 to 0 (the
            // first non-Bluetooth port) and attempt 6 moves it to 1. Going past the end of the
            // list falls back to -1, the Settings port.
            selectedComPortIndex++;

            SerialPort[] allPorts = SerialPort.getCommPorts();
            ArrayList<SerialPort> sps = new ArrayList<>();

            for (SerialPort sp : allPorts) {
                if (!sp.getSystemPortName().contains("Bluetooth")) {
                    sps.add(sp);
                }
            }

            if (selectedComPortIndex >= sps.size()) {
                selectedComPortIndex = -1;
            }
            selectedComPortName = selectedComPortIndex == -1 ? Settings.getInstance().getComPortName() : sps.get(selectedComPortIndex).getSystemPortName();
        }

        serialWorkerThread = new SerialWorker(selectedComPortName, Settings.getInstance().getChannelNumber());
        // The new worker's listeners are cleared first, then this service and each stored listener
        // are added, so it starts with exactly the current set.
        serialWorkerThread.removeAll();
        serialWorkerThread.addListener(this);
        listeners.forEach(ssl -> serialWorkerThread.addListener(ssl));

        // A worker that is not started stays in the field, and isConnect returns false for it
        // because it is not alive.
        if (serialWorkerThread.getSerialState() != SerialWorker.SerialState.DISCONNECTED) {
            serialWorkerThread.start();
        }
    }

    public void disconnect() {
        if (serialWorkerThread != null) {
            serialWorkerThread.interrupt();
        }
        serialWorkerThread = null;
    }

    public boolean isConnect() {
        return serialWorkerThread != null && serialWorkerThread.isAlive();
    }

    public int getAttempts() {
        return attemptsToConnect;
    }

    public String getSerialNumber() {
        if (serialWorkerThread == null) {
            return "";
        }

        return serialWorkerThread.sn;
    }

    /**
     * Stored so later workers also get it, and added to the current worker at once.
     */
    public void addListener(SerialServiceListener ssl) {
        listeners.add(ssl);
        if (serialWorkerThread != null) {
            serialWorkerThread.addListener(ssl);
        }
    }

    public void removeListener(SerialServiceListener ssl) {
        listeners.remove(ssl);
        if (serialWorkerThread != null) {
            serialWorkerThread.removeListener(ssl);
        }
    }

    public void removeAll() {
        listeners.clear();
        if (serialWorkerThread != null) {
            serialWorkerThread.removeAll();
        }
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        this.state = state;
        if (state == SerialWorker.SerialState.DISCONNECTED) {

            // A pending or finished reconnect is replaced, so every DISCONNECTED schedules one.
            if (refreshTimer != null) {
                refreshTimer.stop();
                refreshTimer = null;
            }
            if (refreshTimer == null) {
                // One-shot: after the 100 ms delay and the 10 ms frame, connect runs through
                // runLater on the FX thread.
                refreshTimer = new Timeline(new KeyFrame(Duration.millis(10),
                        event -> Platform.runLater(() -> connect())
                ));
                refreshTimer.setCycleCount(1);
                refreshTimer.setDelay(Duration.millis(100));
                refreshTimer.play();
            }

        } else {
            if (refreshTimer != null) {
                refreshTimer.stop();
                refreshTimer = null;
            }
        }
        // A successful configuration resets the attempt count. It saves the port to Settings only
        // when the port differs from the stored one.
        if (state == SerialWorker.SerialState.CONFIGURED) {
            attemptsToConnect = 0;
            if (!Objects.equals(Settings.getInstance().getComPortName(), selectedComPortName)) {
                Settings.getInstance().setComPortName(selectedComPortName);
                Settings.getInstance().save();
            }
        }
    }

    public enum MessagePrio {
        LO,
        HI
    }

    public int sendMessage(byte[] message, MessagePrio prio) {
        if (serialWorkerThread == null) {
            return -1;
        }
        // Returns -1 when there is no worker; otherwise it returns whatever the worker's queue
        // method returns.
        return prio == MessagePrio.HI ? serialWorkerThread.sendHiPrioMessage(message) : serialWorkerThread.sendLoPrioMessage(message);
    }

    public SerialWorker.SerialState getState() {
        return state;
    }

}
