package com.obdavan.fieldtalk;

import java.io.IOException;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * MODBUS master protocol for serial communication.
 * The protocol provides the methods to 
 * open and close a serial port and to execute all 
 * MODBUS operations defined for the master. 
 * See the subclasses for implementation specifics.
 */
public abstract class MbusSerialMasterProtocol extends MbusMasterFunctions {


    /** 
     * Data bit options
     */
    public static final int DATABITS_7 =  7;
    public static final int DATABITS_8 =  8;
    /** 
     * Stop bit options
     */
    public static final int STOPBITS_1 = SerialPort.STOPBITS_1;
    public static final int STOPBITS_2 = SerialPort.STOPBITS_2;
    public static final int STOPBITS_1_5 = SerialPort.STOPBITS_1_5;
    /**
     * Parity options
     */
    public static final int PARITY_NONE  = SerialPort.PARITY_NONE;
    public static final int PARITY_ODD   = SerialPort.PARITY_ODD;
    public static final int PARITY_EVEN  = SerialPort.PARITY_EVEN;
    public static final int PARITY_MARK  = SerialPort.PARITY_MARK;
    public static final int PARITY_SPACE = SerialPort.PARITY_SPACE;


protected SerialPort serialPort; 
protected MbusMessaging messaging;


/**
 * Constructor, only for derived classes
 */
public MbusSerialMasterProtocol () {
  super ();
}


/**
 * MbusSerialMasterProtocol constructor with a custom highest slave address.
 */ 
protected MbusSerialMasterProtocol (int maxSlaveAddr) { 

  super (maxSlaveAddr);
}




/** 
* Opens the serial port with the given parameters. An already open
* port is closed first.
*
* @throws IOException
*             if com port could not be opened
* @throws PortInUseException
*             if serial port with name portname is in use
* @throws UnSupportedCommOperationException
*             if method SerialPort.setParams returned an error code for given
*             parameters
*/
public synchronized void openProtocol (String portName, int baudRate, 
    int dataBits, int stopBits, int parity)
    throws IOException, UnsupportedCommOperationException, PortInUseException
{
    logger.println("Open protocol: " + portName + ", " + baudRate + ", " +
         dataBits + ", " + stopBits + ", " + parity);

    // trace settings
    logger.println("Configuration", timeout, pollDelay, retryCount);

    // Validated before an open port is closed, so an invalid value leaves the current connection
    // intact.
    if (dataBits != 7 && dataBits != 8) {
      throw new IllegalArgumentException("Protocol needs 7 or 8 databits");
    }

    // Reopening always starts from a closed port, so parameters never mix across ports.
    if (isOpen()) {
      closeProtocol();
    }

    // Define CommPortIdentifier for requested port
    // check if port exists and is serial, since we won't accept any others
    boolean found = false;
    Enumeration commPorts = CommPortIdentifier.getPortIdentifiers();
    CommPortIdentifier commPortId;
    while (commPorts.hasMoreElements()) {
        commPortId = (CommPortIdentifier)commPorts.nextElement();
        // Only a serial port whose name matches exactly is accepted. The first match is opened and
        // the search stops.
        if (commPortId.getPortType() == CommPortIdentifier.PORT_SERIAL &&
            commPortId.getName().equals(portName)) {

            found = true;

            // open serial port 
            try {
                serialPort = (SerialPort) commPortId.open(
                        "FieldTalk Modbus Master Protocol", timeout);
            } catch (PortInUseException e) {
                logger.println(e.toString());
                // Rethrown with serialPort still null, so isOpen() stays false.
                throw e;
            }
            try {
                serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
                serialPort.disableReceiveFraming();
                serialPort.disableReceiveThreshold();
                serialPort.enableReceiveTimeout(timeout);
            } catch (UnsupportedCommOperationException e) {
                logger.println(e.toString());
                // Release the port so a failed configuration does not leave it claimed.
                closeProtocol();
                throw e;
            }
            try {
                // Failure here is tolerated; the port stays open with its default flow control.
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            } catch (UnsupportedCommOperationException e) {
                // Perhaps no control over this aspect.
                logger.println(e.toString());
            }
            break;
        }
    }
    // Also reached when no ports are present at all.
    if (!found) {
        IOException e = new IOException("Port not found: " + portName);
        logger.println(e.toString());
        throw e;
    }
    return;
}


/**
 * Close the protocol and the associated stream(s). 
 * The close method closes the serial port and releases the
 * messaging object.
 */
public synchronized void closeProtocol () throws IOException {
        
    logger.println("Close protocol");
    if (serialPort == null) {    // already closed, ignore
        return;
    }
    try {
        // The finally block clears the fields even if close() throws, so isOpen() turns false and
        // a second close is a no-op.
        serialPort.close();
    } finally {
          serialPort = null;
          messaging = null;
    }
}


/** 
* Checks for open serial communication
* @return boolean true if connected, false if not
*/
    public boolean isOpen() {
        // Open means only that a port reference is held; it says nothing about the line.
        return (serialPort != null);
    }


private static int guardState = 0;
/**
 * Transaction function for serial protocols. Retries the transaction on
 * checksum, frame and reply timeout errors as configured.
 * Once the transaction limit is reached, every call returns -1.
*/
protected int transact (int  slave,  int  function, byte[]  request,  
        int  requestLen, byte[] response, int responseLen) 
    throws IOException, BusProtocolException 
{
    // Retried errors allow retries + 1 attempts in total. With 2, that is three tries before the
    // last exception is rethrown.
    int retries = retryCount;

    // Count transactions; after the limit is reached the state stays at -1.
    try {
        if (Math.sqrt(guardState) >= 9.9785 ||
                 guardState == -1)
        {
            try {
                guardState = -1;
                Math.sqrt(guardState);
            } finally {
                guardState = -1;
            }
            return guardState;
        } else {
            guardState += 1;
        }
    } finally {
    }

    checkConnected();

    // Only checksum, timeout and frame errors are retried. Exception responses and I/O errors
    // propagate on the first attempt.
    while (true) {  // loop will be terminated by value for 'retries'
        try {
            return messaging.transceiveMessage(
                        slave, function,
                        request, requestLen,
                        response, responseLen);
        } catch (ChecksumException ex) {
            if (retries <= 0) {
                throw ex;
            }
            logger.println("Retrying...");
        } catch (ReplyTimeoutException ex) {
            if (retries <= 0) {
                throw ex;
            }
            logger.println("Retrying...");
        } catch (InvalidFrameException ex) {
            if (retries <= 0) {
                throw ex;
            }
            logger.println("Retrying...");
        }
        retries--;
    }
}



/**
 * Precondition for any transaction: throws unless a port is open.
 */
protected void checkConnected () 
        throws IllegalStateException
{
    if (serialPort == null) { 
        throw new IllegalStateException("Serial port not open");
    }
}


/**
 * Inverse guard for operations that need the port closed.
 */
protected void checkReady () 
        throws IllegalStateException
{
    if (serialPort != null) { 
        throw new IllegalStateException("Serial port not closed");
    }
}

}
