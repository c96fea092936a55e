/*
 * Drives MbusRtuMessaging and MbusAsciiMessaging directly over a ScriptedLine. That in-memory
 * stream records the request and then hands back one fixed reply, so the CRC, LRC and reply checks
 * are tested byte by byte without a serial port.
 */
package com.obdavan.fieldtalk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

/** The RTU and ASCII frame checks, with the test playing the device on a line of its own. */
class SerialFrameTest
{
    /** Answers each request written to out with the reply set; keeps the request bytes. */
    static class ScriptedLine extends InputStream
    {
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] reply;
        /**
         * At -1, available() stays 0 until a request is written, so the drain that
         * transceiveMessage runs before sending skips none of the scripted reply.
         */
        int pos = -1;   // nothing to read before a request
        final OutputStream out = new OutputStream() {
            public void write(int b)
            {
                request.write(b);
                pos = 0;
            }
        };

        ScriptedLine(String hex)
        {
            String[] bytes = hex.split(" ");
            reply = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) reply[i] = (byte) Integer.parseInt(bytes[i], 16);
        }

        public int available()
        {
            return pos < 0 ? 0 : reply.length - pos;
        }

        public int read()
        {
            return available() > 0 ? reply[pos++] & 0xFF : -1;
        }
    }

    static int rtu(ScriptedLine line, byte[] rx) throws Exception
    {
        // Frame delay 1 and poll delay 0 give a one-millisecond gap. The reply must hold rx.length
        // data bytes plus 4 bytes of overhead, so 7 bytes for rx of length 3.
        MbusRtuMessaging rtu = new MbusRtuMessaging(line, line.out, 100, 0, 1);
        return rtu.transceiveMessage(1, 3, new byte[] { 0, 0, 0, 1 }, 4, rx, rx.length);
    }

    @Test
    void rtuFrameWithCrc16() throws Exception
    {
        // Unit 1, function 3, then 02 00 0A and the CRC. transceiveMessage reads 5 bytes, sees a
        // normal function code, reads on to 7 bytes and copies the 3 bytes after the function
        // code.
        ScriptedLine line = new ScriptedLine("01 03 02 00 0A 38 43");
        byte[] rx = new byte[3];
        assertEquals(3, rtu(line, rx));
        assertArrayEquals(new byte[] { 2, 0, 10 }, rx);
        assertArrayEquals(new byte[] { 1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0A }, line.request.toByteArray());
    }

    @Test
    void rtuReplyErrors()
    {
        long checksums = ChecksumException.getCounter();
        // The good frame with its last CRC byte changed, so the CRC over the whole frame is no
        // longer 0.
        assertThrows(ChecksumException.class, () -> rtu(new ScriptedLine("01 03 02 00 0A 38 44"), new byte[3]));
        assertEquals(checksums + 1, ChecksumException.getCounter());
        // This frame passes the CRC check but fails the unit id match. The 0x83 replies below stop
        // at 5 bytes and their code picks the exception.
        assertThrows(InvalidFrameException.class, () -> rtu(new ScriptedLine("02 03 02 00 0A 7C 43"), new byte[3]));
        assertThrows(MbusSlaveFailureException.class, () -> rtu(new ScriptedLine("01 83 04 40 F3"), new byte[3]));
        MbusResponseException e = assertThrows(MbusResponseException.class,
                () -> rtu(new ScriptedLine("01 83 0B 00 F7"), new byte[3]));
        assertEquals("Exception response 11", e.getMessage());
        // Three bytes and then end of stream make read return -1, which is treated as a time-out.
        assertThrows(ReplyTimeoutException.class, () -> rtu(new ScriptedLine("01 03 02"), new byte[3]));
    }

    @Test
    void asciiReplyWithBadLrc() throws Exception
    {
        // ":010302000AF0" is the right LRC
        ScriptedLine line = new ScriptedLine("3A 30 31 30 33 30 32 30 30 30 41 46 31 0D 0A");
        MbusAsciiMessaging ascii = new MbusAsciiMessaging(line, line.out, 100, 0);
        long checksums = ChecksumException.getCounter();
        assertThrows(ChecksumException.class,
                () -> ascii.transceiveMessage(1, 3, new byte[] { 0, 0, 0, 1 }, 4, new byte[3], 3));
        assertEquals(checksums + 1, ChecksumException.getCounter());
        assertEquals(":010300000001FB\r\n", line.request.toString());
    }
}
