/*
 * Opens a serial Modbus ASCII master: the parent opens and configures the port, then this sets
 * buffer sizes, raises RTS and DTR, and builds ASCII messaging over a timeout-aware input stream.
 */
package com.obdavan.fieldtalk;

import com.obdavan.util.SerialInputStream;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/**
 *  Provides Modbus ASCII (Master) protocol support.
 */
public class MbusAsciiMasterProtocol extends MbusSerialMasterProtocol
{
	public synchronized void openProtocol (	String port, int baud, int data,
											int stop, int parity )
		throws	IOException, 
				PortInUseException, 
				UnsupportedCommOperationException 
	{
		super.openProtocol ( port, baud, data, stop, parity );

		serialPort.setInputBufferSize ( 529 );
		serialPort.setOutputBufferSize ( 529 );
		serialPort.setRTS ( true );
		serialPort.setDTR ( true );

		try {

			messaging = new MbusAsciiMessaging (
					new SerialInputStream ( serialPort, timeout ),
					serialPort.getOutputStream(), timeout, pollDelay 
					);
			counters = messaging;

		} catch ( IOException e ) {
			// Closes the port opened above before rethrowing, so a failed open does not leave it
			// held.
			closeProtocol();
			throw e;
		}
	}
}
