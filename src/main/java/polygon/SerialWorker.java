/*
 * Runs one radio connection on its own daemon thread. The constructor waits briefly for the
 * previous worker and opens the port. run() then sets the channel and reads the two halves of the
 * serial number with retried AT commands, and only after that loops: it writes at most one queued
 * frame per pass, high-priority queue first, then reads and parses whatever has arrived. Other
 * threads only enqueue frames and read sn and state, and the port is written and read only from
 * run(). A write, read or silence failure closes the port and, unless the worker was interrupted,
 * tells listeners DISCONNECTED through Platform.runLater.
 */
package polygon;

import bo.XBeeMessage;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * One connection to the XBee radio module (API mode 1, 9600 8N1). It sets the radio's channel,
 * reads its serial number, then sends the queued messages as broadcast transmit requests and hands
 * the received packets to the listeners on the FX thread.
 */
public class SerialWorker extends Thread {

    /**
     * Each state carries the icon name and the label shown for it. CONFIGURED is reached only
     * after all three AT commands have been answered.
     */
    public enum SerialState {
        DISCONNECTED("rfDisconnected", "Відключено"),
        CONNECTED("rfConnected", "Підключено"),
        CONFIGURED("rfConfigured", "Налаштовано");

        private final String imageName;
        private final String localisedString;

        SerialState(String imageName, String localisedString) {
            this.imageName = imageName;
            this.localisedString = localisedString;
        }

        public String getImageName() {
            return imageName;
        }

        public String getLocalisedString() {
            return localisedString;
        }
    }

    /**
     * Milliseconds per try. A radio that never answers is given up after about 900 ms, because a
     * failed CH skips SH and SL.
     */
    private static final int AT_TIMEOUT = 300;
    private static final int AT_TRIES = 3;
    /**
     * A radio that sends no frame at all this long after a request is taken for gone.
     */
    private static final int SILENCE_TIMEOUT = 3000;

    // The worker before this one may hold the port for a moment after its interrupt.
    private static SerialWorker previous;

    /**
     * Empty until the radio is configured, then 16 hex digits. For example, SH 01 02 03 04 and SL
     * 05 06 07 08 give "0102030405060708".
     */
    public volatile String sn = "";

    private final String portName;
    private final int channel;
    /**
     * Null when opening failed, and the state is then DISCONNECTED.
     */
    private SerialPort serialPort;
    /**
     * Volatile so that getSerialState on other threads sees the worker's latest change.
     */
    private volatile SerialState state = SerialState.DISCONNECTED;
    /**
     * Copy-on-write, so the FX thread can iterate while other threads add or remove listeners.
     */
    private final List<SerialServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds complete framed bytes. Any thread fills it through enqueue, and only run() drains it.
     */
    private final ConcurrentLinkedQueue<byte[]> hiQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> loQueue = new ConcurrentLinkedQueue<>();
    /**
     * Received bytes not yet parsed. A frame split across two reads waits here for its remainder.
     */
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private int frameId = 0;
    // Time of the first request sent since the last frame received, 0 when none waits.
    private long waitingSince = 0;

    /**
     * The join lets the old worker's closePort run before this one opens the same port. The port
     * runs at 9600 baud, 8 data bits, 1 stop bit and no parity. No listener exists yet, so no
     * state is told here.
     */
    public SerialWorker(String portName, int channel) {
        super("SerialWorker " + portName);
        setDaemon(true);
        this.portName = portName;
        this.channel = channel;

        if (previous != null) {
            try {
                previous.join(1000);
            } catch (InterruptedException e) {
            }
        }
        previous = this;

        try {
            serialPort = SerialPort.getCommPort(portName);
            serialPort.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            if (serialPort.openPort()) {
                setState(SerialState.CONNECTED, false);
                return;
            }
        } catch (RuntimeException e) {
            // An unknown port name
        }
        // Reached when getCommPort throws or openPort returns false.
        serialPort = null;
        setState(SerialState.DISCONNECTED, false);
    }

    @Override
    public void run() {
        // The listeners came after the constructor.
        tell(SerialState.CONNECTED);
        try {
            byte[] sh = null;
            byte[] sl = null;
            // Each step runs only if the step before it returned a value. A successful CH returns
            // an empty array, which is non-null and counts as an answer.
            if (atCommand("CH", (byte) channel) != null) {
                sh = atCommand("SH");
            }
            if (sh != null) {
                sl = atCommand("SL");
            }
            if (sl == null) {
                LogService.writeComState("the radio did not answer the AT commands on " + portName);
                close(true);
                return;
            }
            // %08X pads each half to eight digits, so a half of 0x1234 prints as 00001234.
            sn = String.format("%08X%08X", toInt(sh), toInt(sl));
            setState(SerialState.CONFIGURED, true);

            while (!isInterrupted()) {
                // Only one frame is sent per pass, with a read after it, so answers are parsed
                // while the queue drains.
                byte[] frame = hiQueue.poll();
                if (frame == null) {
                    frame = loQueue.poll();
                }
                if (frame != null && !write(frame)) {
                    close(true);
                    return;
                }
                if (read() == null) {
                    close(true);
                    return;
                }
                // waitingSince is set by the first write after a received frame and cleared by any
                // parsed frame. This check therefore fires only when more than 3000 ms pass after
                // a request with no frame of any kind coming back.
                if (waitingSince != 0 && System.currentTimeMillis() - waitingSince > SILENCE_TIMEOUT) {
                    LogService.writeComState("the radio is silent");
                    close(true);
                    return;
                }
                // The loop sleeps only on a pass that sent nothing. A full queue is written back
                // to back, while an idle link is polled every 10 ms.
                if (frame == null) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
        }
        // Reached after an interrupt, seen either by the loop check or by the sleep. close(false)
        // tells no listener.
        close(false);
    }

    public void addListener(SerialServiceListener l) {
        listeners.add(l);
    }

    public void removeListener(SerialServiceListener l) {
        listeners.remove(l);
    }

    public void removeAll() {
        listeners.clear();
    }

    /**
     * Returns the frame id given to the message.
     */
    public int sendHiPrioMessage(byte[] message) {
        return enqueue(hiQueue, message);
    }

    public int sendLoPrioMessage(byte[] message) {
        return enqueue(loQueue, message);
    }

    public SerialState getSerialState() {
        return state;
    }

    /**
     * Byte 0 holds the frame type and byte 1 the frame id. Bytes 2..9 hold zeros then FF FF, bytes
     * 10..11 hold FF FE, bytes 12..13 stay 0, and the message starts at byte 14. A 3-byte message
     * therefore makes 17 data bytes and a 21-byte frame.
     */
    private int enqueue(ConcurrentLinkedQueue<byte[]> queue, byte[] message) {
        int id = nextFrameId();
        byte[] data = new byte[14 + message.length];
        data[0] = 0x10;
        data[1] = (byte) id;
        // 64-bit broadcast address, 16-bit address unknown, radius 0, options 0
        data[8] = (byte) 0xFF;
        data[9] = (byte) 0xFF;
        data[10] = (byte) 0xFF;
        data[11] = (byte) 0xFE;
        System.arraycopy(message, 0, data, 14, message.length);
        queue.add(frame(data));
        return id;
    }

    /**
     * Synchronized because enqueue runs on callers' threads while atCommand runs on the worker.
     * Ids cycle 1..255 and wrap to 1, since 255 % 255 + 1 is 1.
     */
    private synchronized int nextFrameId() {
        // 0 would ask the radio for no answer
        frameId = frameId % 255 + 1;
        return frameId;
    }

    /**
     * The frame is the start byte 0x7E, the big-endian length of the data alone, the data, and a
     * checksum of 0xFF minus the low byte of the data's sum. Summing signed bytes leaves that low
     * byte unchanged. For example, data 08 01 43 48 sums to 0x94, so the checksum is 0x6B.
     */
    private static byte[] frame(byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = 0x7E;
        f[1] = (byte) (data.length >> 8);
        f[2] = (byte) data.length;
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            f[i + 3] = data[i];
            sum += data[i];
        }
        f[f.length - 1] = (byte) (0xFF - (sum & 0xFF));
        return f;
    }

    /**
     * Sends an AT command and returns the value of its OK answer, or null when the radio gives none.
     */
    private byte[] atCommand(String command, byte... parameter) throws InterruptedException {
        // Each try takes a new frame id, so a late answer to an earlier try no longer matches. A
        // non-zero status returns null at once, without a retry.
        for (int t = 0; t < AT_TRIES; t++) {
            int id = nextFrameId();
            byte[] data = new byte[4 + parameter.length];
            data[0] = 0x08;
            data[1] = (byte) id;
            data[2] = (byte) command.charAt(0);
            data[3] = (byte) command.charAt(1);
            System.arraycopy(parameter, 0, data, 4, parameter.length);
            if (!write(frame(data))) {
                return null;
            }
            // Frames read here that do not match are dropped from the buffer. Any 0x80 or 0x90
            // packets among them have already gone to the listeners from read().
            long end = System.currentTimeMillis() + AT_TIMEOUT;
            while (System.currentTimeMillis() < end) {
                List<XBeeMessage> messages = read();
                if (messages == null) {
                    return null;
                }
                for (XBeeMessage m : messages) {
                    // payload: frame id, command (2), status, value
                    if (m.apiId == 0x88 && m.payload.length >= 4 && (m.payload[0] & 0xFF) == id) {
                        return m.payload[3] == 0 ? Arrays.copyOfRange(m.payload, 4, m.payload.length) : null;
                    }
                }
                Thread.sleep(10);
            }
        }
        return null;
    }

    /**
     * Starts the silence clock only if none is running, so a burst of requests is timed from its
     * first. Returns false unless every byte was written.
     */
    private boolean write(byte[] frame) {
        LogService.writeComRequest(hex(frame, 0, frame.length));
        if (waitingSince == 0) {
            waitingSince = System.currentTimeMillis();
        }
        return serialPort.writeBytes(frame, frame.length) == frame.length;
    }

    /**
     * Reads what has come, splits it into frames and hands the received packets to the
     * listeners. Returns the frames read, or null on an I/O error.
     */
    private List<XBeeMessage> read() {
        // A negative count from bytesAvailable or readBytes is taken as a lost port.
        int available = serialPort.bytesAvailable();
        if (available < 0) {
            return null;
        }
        if (available > 0) {
            byte[] bytes = new byte[available];
            int n = serialPort.readBytes(bytes, available);
            if (n < 0) {
                return null;
            }
            input.write(bytes, 0, n);
        }

        List<XBeeMessage> messages = new ArrayList<>();
        byte[] b = input.toByteArray();
        int start = 0;
        while (start < b.length) {
            // Bytes before a start byte are logged as skipped and dropped up to the next 0x7E, or
            // to the end of the buffer.
            if (b[start] != 0x7E) {
                int next = start;
                while (next < b.length && b[next] != 0x7E) {
                    next++;
                }
                LogService.writeComAnswer(hex(b, start, next) + " (skipped)");
                start = next;
                continue;
            }
            // Fewer than three bytes cannot hold the length yet, so the partial frame stays for
            // the next call.
            if (b.length - start < 3) {
                break;
            }
            // The end adds 4 bytes for the start byte, the two length bytes and the checksum. For
            // example, length bytes 00 04 make an 8-byte frame.
            int end = start + ((b[start + 1] & 0xFF) << 8 | b[start + 2] & 0xFF) + 4;
            if (end > b.length) {
                break;
            }
            LogService.writeComAnswer(hex(b, start, end));
            try {
                XBeeMessage m = new XBeeMessage(Arrays.copyOfRange(b, start, end));
                messages.add(m);
                start = end;
                waitingSince = 0;
                // Other frame types, such as AT answers, reach only the caller, through the
                // returned list.
                if (m.apiId == 0x80 || m.apiId == 0x90) {
                    Platform.runLater(() -> listeners.forEach(l -> l.serialServiceDidReceiveMessage(m)));
                }
            } catch (IllegalArgumentException e) {
                // A bad frame: look for the next start byte after this one.
                LogService.writeComAnswer("bad frame: " + e.getMessage());
                start++;
            }
        }
        // Keeps only the unparsed tail, such as half a frame, as the start of the next buffer.
        input.reset();
        input.write(b, start, b.length - start);
        return messages;
    }

    private void close(boolean tell) {
        if (serialPort != null) {
            serialPort.closePort();
        }
        // An interrupted worker has a newer one serving the listeners.
        setState(SerialState.DISCONNECTED, tell && !isInterrupted());
    }

    /**
     * Every change is logged, even one that listeners are not told of.
     */
    private void setState(SerialState state, boolean tell) {
        this.state = state;
        LogService.writeComState(state + " " + portName);
        if (tell) {
            tell(state);
        }
    }

    private void tell(SerialState state) {
        Platform.runLater(() -> listeners.forEach(l -> l.serialServiceDidChangeState(state)));
    }

    /**
     * Bytes are shifted in big-endian. Only the last four bytes survive in the int, and an empty
     * array gives 0.
     */
    private static int toInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = v << 8 | x & 0xFF;
        }
        return v;
    }

    /**
     * Formats bytes from..to-1 as upper-case pairs with single spaces, such as 7E 00 04. An empty
     * range gives an empty string.
     */
    private static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02X ", b[i]));
        }
        return sb.toString().trim();
    }
}
