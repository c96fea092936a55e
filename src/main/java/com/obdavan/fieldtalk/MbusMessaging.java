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
        int  protocolID, int modbusFunction, 
        byte[]  message, int messageOffset, 
        byte[]  response, int responseOffset)
    throws IOException, BusProtocolException; 


public void run() {


}



}
