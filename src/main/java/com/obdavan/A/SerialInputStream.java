/*
 * Adapts a serial port's input stream so reads wait up to a timeout for data instead of blocking.
 * The stream registers itself as the port's event listener; serialEvent wakes readers waiting on
 * the underlying stream's monitor when data arrives, and read then copies only what is already
 * buffered.
 */
package com.obdavan.A;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class SerialInputStream extends InputStream
	implements SerialPortEventListener
{
	public SerialInputStream ( SerialPort port, int timeout )
		throws IOException
	{
		// in must be set before the listener is added, since serialEvent locks on it.
		try {
			in = port.getInputStream();
			this.timeout = timeout;
			port.addEventListener(this);
			port.notifyOnDataAvailable(true);
		} catch (TooManyListenersException e) {
			throw new IOException ( "Too many serial port listeners" );
		}
	}


	public int available() throws IOException
	{
		return in.available();
	}


	public long skip ( long n ) throws IOException
	{
		return in.skip(n);
	}


	public void close() throws IOException
	{
		in.close();
	}


	public int read ( byte b[] ) throws IOException
	{
		return read ( b, 0, b.length );
	}


	public int read() throws IOException
	{
		if ( in.available() < 1 )
			return -1;

		return in.read();
	}


	public int read ( byte b[], int off, int len ) throws IOException
	{
		synchronized ( in ) {
			log.log ( "available= " + in.available() );
			if ( in.available() < 1 ) {
				log.log ( "waiting " + timeout );
				try {
					// Waits once for up to timeout milliseconds; a timeout of 0 waits until
					// notified.
					in.wait(timeout);
				} catch ( InterruptedException e ) {
					log.log ( "InterruptedException" );
				}
			}
			int avail = in.available();
			if ( avail < 1 )
				return -1;
			// Reads min(len, available), e.g. 3 buffered with len 10 reads 3, so the call never
			// blocks on the port.
			if ( avail > len )
				return in.read ( b, off, len );
			return in.read ( b, off, avail );
		}
	}


	public void serialEvent ( SerialPortEvent ev )
	{
		synchronized ( in ) {
			switch ( ev.getEventType() ) {
			case SerialPortEvent.DATA_AVAILABLE:
				try {
					if ( in.available() < 1 ) {
						log.log ( "DATA_AVAILABLE but no data!" );
						return;
					}
				} catch ( IOException e ) {
				}
				in.notifyAll();
				break;
			}
		}
	}


	public SerialInputStream()
	{
	    throw new IllegalStateException();
	}


	private InputStream in;
	private int timeout;
	protected Logger log = new Logger ( "STRM" );
}
