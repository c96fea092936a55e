package com.obdavan.fieldtalk;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/**
 * MODBUS/RTU master protocol for serial communication.
 * The protocol provides the methods to 
 * open and close a serial port and to execute all 
 * MODBUS operations defined for the master. 
 */
public class MbusRtuMasterProtocol extends MbusSerialMasterProtocol {



/**
 * Constructs an MbusRtuMasterProtocol.
 */
public MbusRtuMasterProtocol () {
    super ();
}




/**
 * Constructs an MbusRtuMasterProtocol with a custom highest slave address.
 */    
protected MbusRtuMasterProtocol (int maxSlaveAddr) {
  super (maxSlaveAddr);
}


    
/** 
* Opens the serial port for the Modbus RTU protocol.
*
* @throws IllegalArgumentException
*             if dataBits is not 8
* @throws PortInUseException
*             if serial port with name portname is in use
* @throws UnSupportedCommOperationException
*             if method SerialPort.setParams returned an error for given
*             parameters
* @throws IOException
*             if other problems are reported
*/
public synchronized void openProtocol (String portName, int baudRate, 
    int dataBits, int stopBits, int parity)
    throws IOException, PortInUseException, UnsupportedCommOperationException
{

    // RTU frame delay in milliseconds: 4 character times at 11 bits per
    // character, at least 1 ms.
    int frameDelay = (int)(4.0 * (11000.0 / baudRate) + 0.5);
    // Round to nearest, then clamp. 9600 baud gives 4.58 + 0.5 = 5 ms, 19200 gives 2 ms, and
    // 115200 gives 0.38 + 0.5 = 0, which becomes 1.
    if (frameDelay <= 1) {
      frameDelay = 1;
    }

    // Modbus RTU requires 8 data bits.
    if (dataBits != 8) {
      // Checked before the port is touched, so a bad value leaves any open port as it was.
      throw new IllegalArgumentException("RTU protocol needs 8 databits");
    }

    // serialPort only exists after this call, so the buffer and line settings below must follow
    // it.
    super.openProtocol(portName, baudRate, dataBits, stopBits, parity);

    logger.println("Frame delay: " + frameDelay);

    // constrain the buffer sizes to one frame
    serialPort.setInputBufferSize(264);
    serialPort.setOutputBufferSize(264);

    serialPort.setRTS(true);
    serialPort.setDTR(true);

    try {
        messaging = new MbusRtuMessaging(
            new com.obdavan.util.SerialInputStream(serialPort, timeout),
            serialPort.getOutputStream(),
            timeout, pollDelay, frameDelay);
        counters = messaging;
    } catch (IOException e) {
        // Without the messaging object the port would stay open but unusable, so release it before
        // rethrowing.
        closeProtocol();
        throw e;
    }
}


}
