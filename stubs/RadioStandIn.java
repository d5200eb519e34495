// Stand-in for hardware this machine lacks, not the program's code: the XBee radio module on the
// program's serial port (API mode 1, no escaping) and the field devices with their own radios:
// 3 targets (addresses 1, 2, 3), a truck (4) and a new truck (5), all unplaced at start.
// It starts socat with a pty pair: <port> for the program, <port>.dev for itself; prints
// "READY <port>" when it listens; kills socat on exit. The devices keep their state and answer
// the requests of the protocol in bo/LLRequestBuilder's javadoc with statuses computed from it.
// A shown target is hit 8 s after it goes up (it goes down then when flag bit 3 is set); a move
// lasts until STOP or 20 s; work time counts minutes since start; a time until off (min) counts
// down and at its end the device switches off and answers no more (0: stays on).
//
// Run: java stubs/RadioStandIn.java [port]      (port default /tmp/ttyRF; needs socat)

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class RadioStandIn {

    // Serial number of the radio module (AT SH, SL); the devices' radios share the high part.
    static final int SH = 0x0013A200, SL = 0x40A1B2C3;
    static final long START = System.currentTimeMillis();
    static final long HIT_AFTER = 8000, MOVE_TIME = 20000;
    static int channel = 0x0C;
    static RandomAccessFile link;
    static final List<Dev> DEVICES = List.of(new Dev(0, 1, 1), new Dev(1, 1, 2), new Dev(2, 1, 3),
            new Dev(3, 2, 4), new Dev(4, 3, 5));

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "/tmp/ttyRF";
        Path pPort = Path.of(port), pDev = Path.of(port + ".dev");
        Files.deleteIfExists(pPort);
        Files.deleteIfExists(pDev);
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + pDev)
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !(Files.exists(pPort) && Files.exists(pDev)); i++) {
            Thread.sleep(50);
        }
        link = new RandomAccessFile(pDev.toFile(), "rw");
        System.out.println("READY " + port);
        System.out.flush();
        try {
            while (true) {
                // frame: 0x7E, length (2), data, checksum = 0xFF - sum of data
                if (link.read() != 0x7E) {
                    continue;
                }
                byte[] d = new byte[link.read() << 8 | link.read()];
                link.readFully(d);
                int sum = link.read();
                for (byte b : d) {
                    sum += b;
                }
                if ((sum & 0xFF) != 0xFF) {
                    System.err.println("bad checksum: " + hex(d));
                } else if (d.length > 1) {
                    handle(d);
                }
            }
        } catch (IOException e) {
            // socat has gone
        }
        System.exit(0);
    }

    static void handle(byte[] d) throws IOException {
        int api = d[0] & 0xFF;
        if (api == 0x08 && d.length >= 4) {
            // AT command: [0x08, id, cmd (2), parameter] -> [0x88, id, cmd (2), status, value]
            String cmd = new String(d, 2, 2);
            byte[] value = {};
            int status = 0;
            if (cmd.equals("CH") && d.length > 4) {
                channel = d[4] & 0xFF;
            } else if (cmd.equals("CH")) {
                value = new byte[]{(byte) channel};
            } else if (cmd.equals("SH") || cmd.equals("SL")) {
                value = new byte[4];
                put(value, 0, cmd.equals("SH") ? SH : SL, 4);
            } else {
                status = 2;
            }
            System.err.println("AT " + cmd + " " + hex(value) + " status " + status);
            if (d[1] != 0) {
                byte[] a = new byte[5 + value.length];
                a[0] = (byte) 0x88;
                System.arraycopy(d, 1, a, 1, 3);
                a[4] = (byte) status;
                System.arraycopy(value, 0, a, 5, value.length);
                send(a);
            }
        } else if (api == 0x10 && d.length >= 14) {
            // Transmit request: [0x10, id, dest64 (8), dest16 (2), radius, options, RF data]
            if (d[1] != 0) {
                send(new byte[]{(byte) 0x8B, d[1], (byte) 0xFF, (byte) 0xFE, 0, 0, 0});
            }
            byte[] rf = Arrays.copyOfRange(d, 14, d.length);
            StringBuilder answered = new StringBuilder();
            for (Dev dev : DEVICES) {
                byte[] status = dev.take(rf);
                if (status != null) {
                    // Receive (64-bit source, RSSI): [0x80, source64 (8), RSSI, options, RF data]
                    byte[] r = new byte[11 + status.length];
                    r[0] = (byte) 0x80;
                    put(r, 1, SH, 4);
                    put(r, 5, dev.macL, 4);
                    r[9] = (byte) (status[14] + 1);
                    System.arraycopy(status, 0, r, 11, status.length);
                    send(r);
                    answered.append(' ').append(dev.adr);
                }
            }
            System.err.println("request " + hex(rf) + " answered by" + answered);
        }
    }

    static void send(byte[] d) throws IOException {
        byte[] f = new byte[d.length + 4];
        f[0] = 0x7E;
        put(f, 1, d.length, 2);
        int sum = 0;
        for (int i = 0; i < d.length; i++) {
            f[3 + i] = d[i];
            sum += d[i];
        }
        f[f.length - 1] = (byte) (0xFF - (sum & 0xFF));
        link.write(f);
    }

    static void put(byte[] b, int at, int value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> 8 * (size - 1 - i));
        }
    }

    static int get(byte[] b, int at, int size) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            v = v << 8 | b[at + i] & 0xFF;
        }
        return v;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X ", x));
        }
        return sb.toString().trim();
    }

    /**
     * A device: kind 1 target, 2 truck, 3 new truck.
     */
    static class Dev {
        final int index, kind, macL;
        int adr, line = -1, pos = -1, fireNow, fire, flags, showTime, speed, shows, hits;
        boolean up, moving, off;
        long downAt, hitAt, moveEnd, offAt;

        Dev(int index, int kind, int adr) {
            this.index = index;
            this.kind = kind;
            this.adr = adr;
            this.macL = 0x40C00001 + index;
            speed = kind == 3 ? 5 : 0;
        }

        /**
         * Takes a request meant for this device and returns its status answer, else null.
         */
        byte[] take(byte[] r) {
            long now = System.currentTimeMillis();
            tick(now);
            if (off || r.length < 3) {
                return null;
            }
            // address -1 every device, 0 every one on the line; line -1 any line
            boolean mine = (r[1] == -1 || r[1] == 0 || r[1] == adr) && (r[2] == -1 || r[2] == line);
            switch (r[0]) {
                case 0x01: // status
                    if (!mine) return null;
                    break;
                case 0x02: // show target [adr, line, fire mode, time (2)]
                    if (!mine || kind != 1 || r.length < 6) return null;
                    int time = get(r, 4, 2);
                    up = true;
                    fireNow = r[3];
                    shows++;
                    downAt = time > 0 ? now + time * 1000L : 0;
                    hitAt = now + HIT_AFTER;
                    break;
                case 0x03: // hide target
                    if (!mine || kind != 1) return null;
                    down();
                    break;
                case 0x04: // move truck [adr, line, move type]: 0 left down, 1 left up, 2 right down, 3 right up, 4 stop
                    if (!mine || kind == 1 || r.length < 4) return null;
                    moving = r[3] != 4;
                    if (moving) {
                        up = r[3] == 1 || r[3] == 3;
                        moveEnd = now + MOVE_TIME;
                    }
                    break;
                case 0x05: // configuration [adr, -1, macL (4), channel, line, position, show time (2), fire mode, flags, speed]
                    if (r.length < 15 || get(r, 3, 4) != macL) return null;
                    adr = r[7];
                    line = r[8];
                    pos = r[9];
                    showTime = get(r, 10, 2);
                    fire = r[12];
                    flags = r[13];
                    speed = r[14];
                    break;
                case 0x06: // time until off [adr, line, time (2, min)]
                    if (!mine || r.length < 5) return null;
                    int minutes = get(r, 3, 2);
                    offAt = minutes > 0 ? now + minutes * 60000L : 0;
                    break;
                default:
                    return null;
            }
            return status(now);
        }

        // What happened since the last request: shown time over, hit, move over, switched off.
        void tick(long now) {
            if (up && hitAt != 0 && now >= hitAt && (downAt == 0 || hitAt < downAt)) {
                hits++;
                hitAt = 0;
                if ((flags & 8) != 0) {
                    down();
                }
            }
            if (up && downAt != 0 && now >= downAt) {
                down();
            }
            if (moving && now >= moveEnd) {
                moving = false;
            }
            off = offAt != 0 && now >= offAt;
        }

        void down() {
            up = false;
            fireNow = 0;
            downAt = 0;
            hitAt = 0;
        }

        byte[] status(long now) {
            int work = (int) ((now - START) / 60000);
            byte[] s = new byte[23];
            s[0] = (byte) 0x81;
            s[1] = (byte) kind;
            s[2] = (byte) adr;
            s[3] = (byte) line;
            s[4] = (byte) pos;
            s[5] = (byte) ((up ? 1 : 0) | (moving ? 2 : 0));
            s[6] = (byte) fireNow;
            s[7] = (byte) fire;
            s[8] = (byte) flags;
            put(s, 9, showTime, 2);
            s[11] = (byte) speed;
            s[12] = (byte) Math.max(105, 126 - work / 30 - index);
            s[13] = (byte) (20 + index);
            s[14] = (byte) (42 + 4 * index + now / 1000 % 3);
            put(s, 15, work, 2);
            put(s, 17, offAt == 0 ? 0 : (int) ((offAt - now + 59999) / 60000), 2);
            put(s, 19, shows, 2);
            put(s, 21, hits, 2);
            return s;
        }
    }
}
