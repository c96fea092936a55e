package com.obdavan.fieldtalk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Class implementing Modbus RTU serial bus messaging: unit id, function
 * code, data and a CRC-16 sent low byte first.
 *
***/
public class MbusRtuMessaging extends MbusMessaging {

    /**
     * Unit id and function code before the data, CRC after it.
     */
    private static final int FRAME_OVERHEAD = 4;
    /**
     * An exception reply: unit id, function code, exception code and CRC.
     */
    private static final int EXCEPTION_FRAME_LENGTH = 5;

    /**
     * The largest reply asked for is an ELAM read of 2500 registers:
     * unit id, function code, two-byte byte count, 5000 data bytes and CRC.
     */
    public static final int MAX_MSG_SIZE = FRAME_OVERHEAD + 2 + 5000;

    /**
     * Request and reply share this one buffer, so calls on one instance must not overlap.
     */
    private byte[] buffer = new byte[MAX_MSG_SIZE];


/**
 * Constructs a MbusRtuMessaging object. A request is sent only after both
 * the poll delay and the RTU frame delay have passed since the last one.
*/
public MbusRtuMessaging( InputStream inputStream,
    OutputStream outputStream, int receiveTimeout, int pollDelay, int frameDelay)
{
    super(inputStream, outputStream, receiveTimeout, Math.max(pollDelay, frameDelay));
}


/**
 * CRC-16 of Modbus RTU: polynomial 0xA001, start value 0xFFFF. Over a
 * frame that ends in its own CRC, low byte first, the result is 0.
 */
static int crc16(byte[] data, int len)
{
    int crc = 0xFFFF;
    for (int i = 0; i < len; i++) {
        crc ^= data[i] & 0xFF;
        for (int bit = 0; bit < 8; bit++) {
            crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
    }
    return crc;
}


/**
 * Transmit a Modbus RTU message, wait the defined time for a reponse
 *
 * @param rxLen number of reply data bytes after the function code
 * @return rxLen, the number of data bytes copied to rxData
 * @throws IOException
 *     on communication error
 * @throws BusProtocolException
 *     on protocol errors returned by server
*/
public int transceiveMessage (
        int  unitId, int modbusFunction,
        byte[]  txData, int txLen,
        byte[]  rxData, int rxLen)
    throws IOException, BusProtocolException
{
    int l = 0;
    int replyLength = rxLen + FRAME_OVERHEAD;
    totalCounter++;

    // Make sure the required idle time between frames has passed.
    waitFrameDelay();

    try {
        buffer[0] = (byte)unitId;
        buffer[1] = (byte)modbusFunction;
        System.arraycopy(txData, 0, buffer, 2, txLen);
        int crc = crc16(buffer, txLen + 2);
        buffer[txLen + 2] = (byte)(crc & 0xff);
        buffer[txLen + 3] = (byte)(crc >> 8);

        // Drain any stale received data, e.g. from an earlier transaction
        // that timed out.
        inputStream.skip(inputStream.available());
        outputStream.flush();

        try {
            sendTrace.printHexDump(buffer, 0, txLen + FRAME_OVERHEAD);
            outputStream.write(buffer, 0, txLen + FRAME_OVERHEAD);
            outputStream.flush();
        } finally {
            lastTransactionTime = System.currentTimeMillis();
        }

        // Read the length of an exception reply first; a normal reply
        // goes on after it.
        try {
            int wanted = EXCEPTION_FRAME_LENGTH;
            while (l < wanted) {
                int k = inputStream.read(buffer, l, wanted - l);
                if (k <= 0) {
                    throw new ReplyTimeoutException();
                }
                l += k;
                if (l == EXCEPTION_FRAME_LENGTH && buffer[1] >= 0) {
                    wanted = replyLength;
                }
            }
        } finally {
            recvTrace.printHexDump(buffer, 0, l);
        }

        if (crc16(buffer, l) != 0) {
            throw new ChecksumException();
        }
        if ((buffer[1] & 0x7F) != (byte)modbusFunction
            || buffer[0] != (byte)unitId
            || ((buffer[1] >= 0) && (l != replyLength))
            || ((buffer[1] < 0) && (l != EXCEPTION_FRAME_LENGTH)))
        {
            throw new InvalidFrameException();
        }

        if (buffer[1] < 0) {
            // Modbus exception codes
            throw exceptionFor(buffer[2]);
        }
        System.arraycopy(buffer, 2, rxData, 0, rxLen);
        successCounter++;
        return rxLen;
    } catch (InterruptedIOException ex) {
        throw new ReplyTimeoutException();
    }
}


}
