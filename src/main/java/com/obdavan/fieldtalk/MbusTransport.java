package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;

/** 
* Class implementing a Modbus transport.
*
***/

abstract class MbusTransport { 

    /**
     * Incremented at the start of every transceive call, whatever its outcome.
     */
    protected volatile long totalCounter   = 0; // total # of transactions
    /**
     * Incremented only for a valid, non-exception reply.
     */
    protected volatile long successCounter = 0; // # of successful transactions

    protected OutputStream outputStream;
    protected InputStream inputStream;

    protected Logger sendTrace = new Logger("SEND");
    protected Logger recvTrace = new Logger("RECV");


/**
 * Constructor 
 *
 * @param inputStream the input stream
 * @param outputStream the output stream
 */
public MbusTransport (InputStream inputStream, OutputStream outputStream)
{
    this.inputStream = inputStream;
    this.outputStream = outputStream;
}


/**
 * Get running total transaction counter from this transport.
 *
 */
public synchronized long getTotalCounter() {
    return totalCounter;
}

/**
 * Not synchronized, unlike the getter; the field is volatile.
 */
public void resetTotalCounter() {
    totalCounter = 0;
}



/**
 * Get running successful transaction counter from this transport.
 *
 */
public synchronized long getSuccessCounter() {
    return successCounter;
}

public void resetSuccessCounter() {
    successCounter = 0;
}


}
