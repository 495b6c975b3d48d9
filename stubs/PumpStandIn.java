// Stand-in for the heat-pump controller, a device that is not rebuilt here: a small TCP server on
// 127.0.0.1 that answers the request frames of heat/Pump.Ask from its own state (a login, a
// firmware version and serial number, a 256-byte parameter table, 256 registers and a clock).
// Run: java stubs/PumpStandIn.java PORT LOGIN PASSWORD SERIAL [REG=VALUE ...]
// REG and VALUE take decimal or 0x hex, e.g. 0x01=344 (house 21.5 °C, temperatures count 1/16 °C).
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class PumpStandIn {
    static final int FIRMWARE_HI = 3, FIRMWARE_LO = 21;
    static final int OUTLETS = 0x40, TIMER = 0x70;

    private final String login, password;
    private final int serial;
    private final byte[] params = new byte[256];
    private final short[] registers = new short[256];
    private final boolean[] reported = new boolean[256];
    private final long started = System.currentTimeMillis();
    private final ServerSocket server;

    public PumpStandIn(int port, String login, String password, int serial, String... regs) throws IOException {
        this.login = login;
        this.password = password;
        this.serial = serial;
        for (String reg : regs) {
            String[] kv = reg.split("=");
            setRegister(Integer.decode(kv[0]), Integer.decode(kv[1]));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        PumpStandIn pump = new PumpStandIn(Integer.parseInt(args[0]), args[1], args[2],
                Integer.parseInt(args[3]), Arrays.copyOfRange(args, 4, args.length));
        System.out.println("pump stand-in on 127.0.0.1:" + args[0]);
        pump.serve();
    }

    /** Serves in a background thread, as the tests use it. */
    public PumpStandIn start() {
        Thread thread = new Thread(this::serve, "pump stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public synchronized int param(int index) {
        return params[index] & 0xFF;
    }

    public synchronized int register(int index) {
        return registers[index];
    }

    synchronized void setRegister(int index, int value) {
        registers[index] = (short) value;
        reported[index] = true;
    }

    void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> talk(socket), "pump stand-in connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: frames 0xA6, command, length, payload, checksum; nothing but a login is
     *  answered until a login matches. */
    private void talk(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            boolean loggedIn = false;
            while (true) {
                if (in.readUnsignedByte() != 0xA6) continue;
                int command = in.readUnsignedByte(), length = in.readUnsignedByte();
                if (length < 4) continue;
                byte[] frame = new byte[length];
                frame[0] = (byte) 0xA6;
                frame[1] = (byte) command;
                frame[2] = (byte) length;
                in.readFully(frame, 3, length - 3);
                if (frame[length - 1] != checkSum(frame)) continue;
                byte[] answer = null;
                if (command == 0x77) {
                    answer = login(new String(frame, 3, length - 4, StandardCharsets.US_ASCII));
                    loggedIn = answer[3] == 0;
                } else if (loggedIn) {
                    answer = answer(frame);
                }
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** The text is login*password#NNNNN followed by the app's device id. */
    private byte[] login(String auth) {
        if (!auth.startsWith(login + "*" + password + "#")) return frame(0x77, new byte[]{1});
        String till = LocalDateTime.now().plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        byte[] text = ("<perm>Uo</perm><till>" + till + "</till><sess>1</sess>").getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[text.length + 1];
        System.arraycopy(text, 0, payload, 1, text.length);
        return frame(0x77, payload);
    }

    private synchronized byte[] answer(byte[] f) {
        int command = f[1] & 0xFF;
        switch (command) {
            case 0x33:
                return frame(command, new byte[]{FIRMWARE_LO, FIRMWARE_HI, (byte) serial, (byte) ((serial >> 8) & 0x7F)});
            case 0x03: {
                int start = f[3] & 0xFF, count = f[4] & 0xFF;
                byte[] payload = new byte[count + 2];
                payload[0] = f[3];
                payload[1] = f[4];
                System.arraycopy(params, start, payload, 2, Math.min(count, 256 - start));
                return frame(command, payload);
            }
            case 0x04: {
                int start = f[3] & 0xFF, count = f[4] & 0xFF;
                System.arraycopy(f, 5, params, start, Math.min(count, 256 - start));
                return frame(command, Arrays.copyOfRange(f, 3, f.length - 1));
            }
            case 0x02:
                return frame(command, readInfo());
            case 0x0A: {
                int bit = 1 << f[3];
                setRegister(OUTLETS, f[4] != 0 ? registers[OUTLETS] | bit : registers[OUTLETS] & ~bit);
                return frame(command, new byte[]{f[3], f[4]});
            }
            case 0x06:
            case 0x07:
                return frame(command, new byte[0]);
            default:
                return null;
        }
    }

    /** Register, low byte, high byte for every register that is set, after the timer and the
     *  pump time (BCD: seconds and minutes, hour and day, month and year). */
    private byte[] readInfo() {
        LocalDateTime now = LocalDateTime.now();
        setRegister(TIMER, (int) ((System.currentTimeMillis() - started) / 1000));
        setRegister(TIMER + 1, bcd(now.getSecond()) | bcd(now.getMinute()) << 8);
        setRegister(TIMER + 2, bcd(now.getHour()) | bcd(now.getDayOfMonth()) << 8);
        setRegister(TIMER + 3, bcd(now.getMonthValue()) | bcd(now.getYear() % 100) << 8);
        byte[] triples = new byte[3 * 84];
        int n = 0;
        for (int i = 0; i < 256 && n < triples.length; i++) {
            if (!reported[i]) continue;
            triples[n++] = (byte) i;
            triples[n++] = (byte) registers[i];
            triples[n++] = (byte) (registers[i] >> 8);
        }
        return Arrays.copyOf(triples, n);
    }

    private static int bcd(int value) {
        return value / 10 * 16 + value % 10;
    }

    private static byte[] frame(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFD;
        frame[1] = (byte) command;
        frame[2] = (byte) frame.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = checkSum(frame);
        return frame;
    }

    /** The sum of all bytes but the last, as heat/Pump.checkSum. */
    private static byte checkSum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        return sum;
    }
}
