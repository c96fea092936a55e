/*
 * Stand-in for a Modbus slave device, the other end of the line for the
 * library's master: Modbus/TCP on a loopback port, or RTU or ASCII framing on
 * a serial port opened with jSerialComm (e.g. one end of a socat
 * pseudo-terminal pair). It answers one unit id, from 65536 coils and 65536
 * holding registers, all 0 at start; discrete inputs read the coils, input
 * registers the holding registers.
 *
 * Start: device.ModbusSlaveDevice tcp PORT [UNIT]
 *        device.ModbusSlaveDevice rtu DEVICE [UNIT] [elam]
 *        device.ModbusSlaveDevice ascii DEVICE [UNIT]
 */
package device;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Strips TCP, RTU or ASCII framing in a loop on a daemon thread, with one more thread per TCP
 * connection, and hands each request PDU to the synchronized answer method, so every line and
 * connection shares the same tables; close clears running and closes the socket or port to end
 * those loops.
 */
public class ModbusSlaveDevice implements Closeable
{
    private static final int TABLE_SIZE = 65536;
    /** Silence that ends an RTU frame, in milliseconds. */
    private static final int RTU_GAP = 10;

    private final boolean[] coils = new boolean[TABLE_SIZE];
    private final short[] registers = new short[TABLE_SIZE];
    private final int unit;
    private final boolean elam;
    private volatile boolean running = true;
    private ServerSocket server;
    private SerialPort port;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    private ModbusSlaveDevice(int unit, boolean elam)
    {
        this.unit = unit & 0xFF;
        this.elam = elam;
    }

    /** Serves Modbus/TCP on the loopback port given (0: any free port, see getPort()). */
    public static ModbusSlaveDevice tcp(int tcpPort, int unit) throws IOException
    {
        final ModbusSlaveDevice device = new ModbusSlaveDevice(unit, false);
        device.server = new ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress());
        device.start(new Runnable() {
            public void run() { device.acceptTcp(); }
        });
        return device;
    }

    /** Serves RTU frames on the serial port; with elam, register reads answer with a two-byte count. */
    public static ModbusSlaveDevice rtu(String path, int unit, boolean elam) throws IOException
    {
        final ModbusSlaveDevice device = new ModbusSlaveDevice(unit, elam);
        device.openSerial(path);
        device.start(new Runnable() {
            public void run() { device.serveRtu(); }
        });
        return device;
    }

    /** Serves ASCII frames (':', hex, LRC, CR LF) on the serial port. */
    public static ModbusSlaveDevice ascii(String path, int unit) throws IOException
    {
        final ModbusSlaveDevice device = new ModbusSlaveDevice(unit, false);
        device.openSerial(path);
        device.start(new Runnable() {
            public void run() { device.serveAscii(); }
        });
        return device;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        running = false;
        if (server != null) server.close();
        for (Socket s : clients) s.close();
        if (port != null) port.closePort();
    }

    private void start(Runnable loop)
    {
        Thread t = new Thread(loop, "modbus-slave-device");
        t.setDaemon(true);
        t.start();
    }

    private void openSerial(String path) throws IOException
    {
        port = SerialPort.getCommPort(path);
        if (!port.openPort())
            throw new IOException("Cannot open " + path);
    }

    // ---- Modbus/TCP -------------------------------------------------------

    private void acceptTcp()
    {
        while (running) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                start(new Runnable() {
                    public void run() { serveTcp(s); }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveTcp(Socket s)
    {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[7];
            while (running) {
                in.readFully(header);
                int len = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                byte[] pdu = new byte[Math.max(0, len - 1)];
                in.readFully(pdu);
                if ((header[6] & 0xFF) != unit || pdu.length == 0)
                    continue;   // another unit: no reply
                byte[] reply = answer(pdu);
                byte[] frame = new byte[7 + reply.length];
                System.arraycopy(header, 0, frame, 0, 4);
                frame[4] = (byte) ((reply.length + 1) >> 8);
                frame[5] = (byte) (reply.length + 1);
                frame[6] = header[6];
                System.arraycopy(reply, 0, frame, 7, reply.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(s);
            try { s.close(); } catch (IOException e) { }
        }
    }

    // ---- RTU --------------------------------------------------------------

    static int crc16(byte[] b, int len)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc >>> 1) ^ ((crc & 1) * 0xA001);
        }
        return crc;
    }

    private void serveRtu()
    {
        byte[] buf = new byte[512];
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        while (running) {
            int n = port.readBytes(buf, buf.length);
            if (n < 0) return;   // port closed
            if (n == 0) continue;
            // The frame goes on while more bytes come within the gap.
            while (n < buf.length) {
                try {
                    // Modbus RTU ends a frame after 3.5 character times of silence, which depend
                    // on the baud rate; this stub instead polls every RTU_GAP ms at any baud rate,
                    // so a gap inside a frame shorter than one poll never splits or voids it, and
                    // the frame ends only when a poll finds no new bytes.
                    Thread.sleep(RTU_GAP);
                } catch (InterruptedException e) {
                    return;
                }
                int k = port.bytesAvailable();
                if (k <= 0) break;
                n += port.readBytes(buf, Math.min(k, buf.length - n), n);
            }
            // A frame for another unit, or a corrupted one, gets no reply.
            if (n < 4 || (buf[0] & 0xFF) != unit || crc16(buf, n) != 0)
                continue;
            byte[] pdu = new byte[n - 3];
            System.arraycopy(buf, 1, pdu, 0, pdu.length);
            byte[] reply = answer(pdu);
            byte[] frame = new byte[reply.length + 3];
            frame[0] = buf[0];
            System.arraycopy(reply, 0, frame, 1, reply.length);
            int crc = crc16(frame, reply.length + 1);
            frame[reply.length + 1] = (byte) crc;
            frame[reply.length + 2] = (byte) (crc >> 8);
            port.writeBytes(frame, frame.length);
        }
    }

    // ---- ASCII ------------------------------------------------------------

    private void serveAscii()
    {
        StringBuilder line = new StringBuilder();
        byte[] one = new byte[1];
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        while (running) {
            int n = port.readBytes(one, 1);
            if (n < 0) return;   // port closed
            if (n == 0) continue;
            // A Modbus ASCII frame ends in CR LF; here a frame ends at LF alone and trim() drops
            // the CR, so a frame without CR is answered too, and the 0x7F mask drops each byte's
            // top bit.
            char c = (char) (one[0] & 0x7F);
            if (c == ':') line.setLength(0);
            if (c != '\n') {
                line.append(c);
                continue;
            }
            String text = line.toString().trim();
            line.setLength(0);
            if (!text.startsWith(":") || text.length() < 7 || text.length() % 2 == 0)
                continue;
            byte[] msg = new byte[(text.length() - 1) / 2];
            int sum = 0;
            try {
                for (int i = 0; i < msg.length; i++) {
                    msg[i] = (byte) Integer.parseInt(text.substring(1 + 2 * i, 3 + 2 * i), 16);
                    sum += msg[i];
                }
            } catch (NumberFormatException e) {
                continue;
            }
            // A frame for another unit, or one whose bytes and LRC don't sum to 0, gets no reply.
            if ((msg[0] & 0xFF) != unit || (sum & 0xFF) != 0)
                continue;
            byte[] pdu = new byte[msg.length - 2];
            System.arraycopy(msg, 1, pdu, 0, pdu.length);
            byte[] reply = answer(pdu);
            StringBuilder out = new StringBuilder(":");
            int lrc = unit;
            out.append(String.format("%02X", unit));
            for (byte b : reply) {
                out.append(String.format("%02X", b & 0xFF));
                lrc += b;
            }
            out.append(String.format("%02X\r\n", -lrc & 0xFF));
            byte[] frame = out.toString().getBytes();
            port.writeBytes(frame, frame.length);
        }
    }

    // ---- Modbus functions -------------------------------------------------

    private static int word(byte[] pdu, int i)
    {
        return ((pdu[i] & 0xFF) << 8) | (pdu[i + 1] & 0xFF);
    }

    private static byte[] exception(int function, int code)
    {
        return new byte[] { (byte) (function | 0x80), (byte) code };
    }

    /** Register values after a function code and a byte count of countBytes bytes. */
    private byte[] registerReply(int function, int start, int count, int countBytes)
    {
        byte[] r = new byte[1 + countBytes + 2 * count];
        r[0] = (byte) function;
        r[countBytes] = (byte) (2 * count);
        if (countBytes == 2) r[1] = (byte) ((2 * count) >> 8);
        for (int i = 0; i < count; i++) {
            r[1 + countBytes + 2 * i] = (byte) (registers[start + i] >> 8);
            r[2 + countBytes + 2 * i] = (byte) registers[start + i];
        }
        return r;
    }

    /** The reply PDU (function code and data) to a request PDU. */
    synchronized byte[] answer(byte[] pdu)
    {
        int function = pdu[0] & 0xFF;
        try {
            switch (function) {
            case 1:
            case 2: {
                int start = word(pdu, 1), count = word(pdu, 3);
                if (count < 1 || count > 2000) return exception(function, 3);
                if (start + count > TABLE_SIZE) return exception(function, 2);
                byte[] r = new byte[2 + (count + 7) / 8];
                r[0] = (byte) function;
                r[1] = (byte) ((count + 7) / 8);
                for (int i = 0; i < count; i++)
                    if (coils[start + i]) r[2 + i / 8] |= 1 << (i % 8);
                return r;
            }
            case 3:
            case 4: {
                int start = word(pdu, 1), count = word(pdu, 3);
                // Standard reads stop at 125 registers with a one-byte count; with elam they go up
                // to 2500, and registerReply writes the count in two bytes, high byte first: 200
                // registers give 400 bytes, sent as 0x01 0x90.
                if (count < 1 || count > (elam ? 2500 : 125)) return exception(function, 3);
                if (start + count > TABLE_SIZE) return exception(function, 2);
                return registerReply(function, start, count, elam ? 2 : 1);
            }
            case 5: {
                int value = word(pdu, 3);
                if (value != 0xFF00 && value != 0) return exception(function, 3);
                coils[word(pdu, 1)] = value != 0;
                return pdu.clone();
            }
            case 6:
                registers[word(pdu, 1)] = (short) word(pdu, 3);
                return pdu.clone();
            case 7: {
                if (port == null) return exception(function, 1);   // serial lines only
                // Modbus leaves the meaning of the exception status bits to each device; this stub
                // reports coils 0 to 7, coil 0 in bit 0, so with coils 0 and 3 set the status is
                // 0x09.
                int status = 0;
                for (int i = 0; i < 8; i++)
                    if (coils[i]) status |= 1 << i;
                return new byte[] { (byte) function, (byte) status };
            }
            case 15: {
                int start = word(pdu, 1), count = word(pdu, 3);
                if (count < 1 || count > 1968 || (pdu[5] & 0xFF) != (count + 7) / 8)
                    return exception(function, 3);
                if (start + count > TABLE_SIZE) return exception(function, 2);
                for (int i = 0; i < count; i++)
                    coils[start + i] = (pdu[6 + i / 8] >> (i % 8) & 1) != 0;
                return new byte[] { (byte) function, pdu[1], pdu[2], pdu[3], pdu[4] };
            }
            case 16: {
                int start = word(pdu, 1), count = word(pdu, 3);
                if (count < 1 || count > 123 || (pdu[5] & 0xFF) != 2 * count)
                    return exception(function, 3);
                if (start + count > TABLE_SIZE) return exception(function, 2);
                for (int i = 0; i < count; i++)
                    registers[start + i] = (short) word(pdu, 6 + 2 * i);
                return new byte[] { (byte) function, pdu[1], pdu[2], pdu[3], pdu[4] };
            }
            case 22: {
                int ref = word(pdu, 1), and = word(pdu, 3), or = word(pdu, 5);
                registers[ref] = (short) ((registers[ref] & and) | (or & ~and));
                return pdu.clone();
            }
            case 23: {
                int readStart = word(pdu, 1), readCount = word(pdu, 3);
                int writeStart = word(pdu, 5), writeCount = word(pdu, 7);
                if (readCount < 1 || readCount > 125 || writeCount < 1 || writeCount > 121
                        || (pdu[9] & 0xFF) != 2 * writeCount)
                    return exception(function, 3);
                if (readStart + readCount > TABLE_SIZE || writeStart + writeCount > TABLE_SIZE)
                    return exception(function, 2);
                for (int i = 0; i < writeCount; i++)
                    registers[writeStart + i] = (short) word(pdu, 10 + 2 * i);
                return registerReply(function, readStart, readCount, 1);
            }
            case 100: {
                int count = pdu[3] & 0xFF, channel = pdu[4] & 0xFF;
                if (count < 1 || count > 125) return exception(function, 3);
                if (channel + count > TABLE_SIZE) return exception(function, 2);
                return registerReply(function, channel, count, 1);
            }
            default:
                return exception(function, 1);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a request too short for its function
            return exception(function, 3);
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("usage: tcp PORT [UNIT] | rtu DEVICE [UNIT] [elam] | ascii DEVICE [UNIT]");
            System.exit(2);
        }
        int unit = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        ModbusSlaveDevice device;
        if (args[0].equals("tcp"))
            device = tcp(Integer.parseInt(args[1]), unit);
        else if (args[0].equals("rtu"))
            device = rtu(args[1], unit, args.length > 3 && args[3].equals("elam"));
        else if (args[0].equals("ascii"))
            device = ascii(args[1], unit);
        else
            throw new IllegalArgumentException("unknown line: " + args[0]);
        System.out.println("Modbus slave device stand-in: " + args[0] + " " + args[1] + ", unit " + unit
                + (device.elam ? ", ELAM" : ""));
        Thread.currentThread().join();
    }
}
