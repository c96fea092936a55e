package com.obdavan.fieldtalk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Class implementing a Modbus messaging transport, synchronous for request/reply exchanges
 *
***/
abstract class MbusMessaging extends MbusTransport implements Runnable {

    protected volatile long receiveTimeout;  // receive reply timeout
    /**
     * In milliseconds. A value of 0 or less means no wait.
     */
    protected int frameDelay;       // wait time between sending of consecutive messages.
    /**
     * Set after every send attempt, including a failed one, so the delay is measured from the last
     * transmission.
     */
    protected long lastTransactionTime = 0; // timestamp of last I/O performed


/** 
 * Constructs a MbusMessaging object. 
 * @param frameDelay minimum time in milliseconds between consecutive transmissions.
*/
public MbusMessaging( InputStream inputStream, 
    OutputStream outputStream, int receiveTimeout, int frameDelay) 
{
    super(inputStream, outputStream);
    this.frameDelay = frameDelay;
    this.receiveTimeout = receiveTimeout;
}


/**
 * Transmit a Modbus message, wait the defined time for a reponse
 *
 * @throws IOException
 *     on communication error
 * @throws BusProtocolException
 *     on protocol errors returned by server
*/
public abstract int transceiveMessage (
        int  unitId, int modbusFunction, 
        byte[]  message, int messageLength, 
        byte[]  response, int responseLength)
    throws IOException, BusProtocolException; 


/**
 * Waits until frameDelay has passed since the last transmission.
 */
protected void waitFrameDelay()
{
    long t = System.currentTimeMillis() - lastTransactionTime;
    // lastTransactionTime starts at 0, so the first call never waits. frameDelay of 0 or less
    // disables the wait. Sleeps only for the rest of the gap, e.g. a delay of 50 ms and 20 ms
    // elapsed gives a 30 ms sleep.
    if (frameDelay > 0 && t < frameDelay) {
        try {
            // An interrupt only shortens the wait, and the request is still sent.
            Thread.sleep(frameDelay - t);
        } catch (InterruptedException e) {
        }
    }
}


/**
 * The exception for a Modbus exception reply's code. Other codes keep
 * their value in the generic exception.
 */
protected static MbusResponseException exceptionFor(byte code)
{
    switch (code) {
    case 1:
        return new MbusIllegalFunctionException();
    case 2:
        return new MbusIllegalAddressException();
    case 3:
        return new MbusIllegalValueException();
    case 4:
        return new MbusSlaveFailureException();
    default:
        return new MbusResponseException(code);
    }
}


public void run() {


}



}
