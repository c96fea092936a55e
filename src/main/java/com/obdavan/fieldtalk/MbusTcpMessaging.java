package com.obdavan.fieldtalk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Class implementing a Modbus TCP message sending and receiving transport
 *
***/
public class MbusTcpMessaging extends MbusMessaging {

    private static final int MBAP_HEADER_LENGTH = 6;
    /**
     * Six MBAP bytes plus unit id and function code, so 8.
     */
    private static final int HEADER_LENGTH = MBAP_HEADER_LENGTH + 2;
    /**
     * An exception reply is the header plus one exception code byte, so 9.
     */
    private static final int EXCEPTION_FRAME_LENGTH = HEADER_LENGTH + 1;

    /**
     * The largest request is an ADAM pass-through: 8 header bytes and 261 data bytes.
     */
    public static final int MAX_MSG_SIZE = 269;

    /**
     * Request and reply share this one buffer, so calls on one instance must not overlap.
     */
    private byte[] buffer = new byte[MAX_MSG_SIZE];


/** 
 * Constructs a MbusTcpMessaging object. 
*/
public MbusTcpMessaging( InputStream inputStream, 
    OutputStream outputStream, int receiveTimeout, int frameDelay) 
{
    super(inputStream, outputStream, receiveTimeout, frameDelay);
}



/**
 * Transmit a Modbus TCP message, wait the defined time for a reponse
 *
 * @throws IOException
 *     on communication error
 * @throws BusProtocolException
 *     on protocol errors returned by server
*/
public int transceiveMessage (
        int  unitId, int modbusFunction, 
        byte[]  message, int messageLength, 
        byte[]  response, int responseLength)
    throws IOException, BusProtocolException 
{
    int l = 0;
    int replyLength = responseLength + HEADER_LENGTH;
    totalCounter++;

    // Make sure the required idle time between frames has passed.
    waitFrameDelay();

    try {  

        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        // The length field counts unit id, function and data. For 4 data bytes it is 6, and the
        // frame is 12 bytes long.
        buffer[4] = (byte)( (messageLength+2) >> 8);
        buffer[5] = (byte)( (messageLength+2) & 0xff);
        buffer[6] = (byte)unitId;
        buffer[7] = (byte)modbusFunction;

        // Copy the Modbus message
        System.arraycopy(message, 0, buffer, HEADER_LENGTH, messageLength);

        // Drain any stale received data, e.g. from an earlier transaction
        // that timed out.
        inputStream.skip(inputStream.available());

        outputStream.flush();

        try {
            sendTrace.printHexDump(buffer, 0, messageLength+HEADER_LENGTH);
            outputStream.write(buffer, 0, messageLength+HEADER_LENGTH);
            outputStream.flush();
        } finally {
            // Even if the send fails, update the last transaction time.
            lastTransactionTime = System.currentTimeMillis();
        }
        // Read the header and the first data byte first; an exception
        // response ends there.
        try {
            while (l < EXCEPTION_FRAME_LENGTH) {
                int k = inputStream.read(buffer, l, EXCEPTION_FRAME_LENGTH - l);
                // A read of 0 or -1 bytes counts as no reply.
                if (k > 0) {
                    l += k;
                } else {
                    throw new ReplyTimeoutException();
                }
            }
            // If the reply is not an exception response, receive the
            // remainder of the message
            if (buffer[MBAP_HEADER_LENGTH+1] >= 0) {
                while (l < replyLength) {
                    int k = inputStream.read(buffer, l, 
                        replyLength - l);
                    if (k > 0) {
                        l += k;
                    } else {
                        throw new ReplyTimeoutException();
                    }
                }
            }
        } finally {
            recvTrace.printHexDump(buffer, 0, l);
        }

        // The masked function code and the unit id must echo the request, and the length must fit
        // the reply kind.
        if ((buffer[MBAP_HEADER_LENGTH+1] & 0x7F) != (byte)modbusFunction
            || buffer[MBAP_HEADER_LENGTH] != (byte)unitId
            
            || ((buffer[MBAP_HEADER_LENGTH+1] >= 0)
                && (l != replyLength))
            || ((buffer[MBAP_HEADER_LENGTH+1] < 0) 
                && (l != (EXCEPTION_FRAME_LENGTH)))) 
        {
            throw new InvalidFrameException();
        }

        if (buffer[MBAP_HEADER_LENGTH+1] < 0) {
            // Modbus exception codes
            throw exceptionFor(buffer[MBAP_HEADER_LENGTH+2]);
        } else {
            System.arraycopy(
                buffer, MBAP_HEADER_LENGTH + 2, 
                response, 0, responseLength);
            successCounter++;
            return responseLength;
        }
    } catch (InterruptedIOException ex) {
        throw new ReplyTimeoutException();
    } catch (IOException ex) {
        recvTrace.println(ex.getMessage());
        throw ex;
    }
}


}
