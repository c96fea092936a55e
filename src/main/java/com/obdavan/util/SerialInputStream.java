package com.obdavan.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * Input stream on a serial port that waits for incoming data
 * using the port's data-available event.
 */
public class SerialInputStream extends InputStream implements SerialPortEventListener
{
  static String banner = "Copyright (c) 2003-2004 Acme Fieldbus Tools Inc.";
  static String ver = "$Revision: 1.5 $";

  /** This is the real stream that SerialInputStream is built upon */
  private InputStream inpStream;

  /** Delay to wait for input; this is released early if data reception is signaled
      through work of the <code>SerialPort</code>'s event mechanism. */
  private int timeOut;


  public SerialInputStream()
  {
    // This constructor always throws, because a stream needs a serial port to read from.
    throw new IllegalStateException();
  }


  /**
   * Sets up a SerialInputStream object that supports event-driven
   * reception of incoming data from the serial port.
   *
   * @param port  serial port produced by javax.comm.
   * @param timeOut delay to wait for input; note: this value is released
   *     early if data reception is signaled through work of the
   *     <code>SerialPort</code>'s event mechanism.
   */
  public SerialInputStream(SerialPort port, int timeOut)
    throws IOException
  {
    try
    {
      // The port's own stream is wrapped.
      inpStream = port.getInputStream();
      this.timeOut = timeOut;
      // If the port already has a listener, the resulting TooManyListenersException is rethrown as
      // IOException.
      port.addEventListener(this);
      port.notifyOnDataAvailable(true);
    }
    catch(TooManyListenersException e)
    {
      throw new IOException("Too many serial port listeners");
    }
  }



/*
 *      Replacements for all other methods:
 */

  public int available() throws IOException
  {
    return inpStream.available();
  }

  public long skip(long n) throws IOException
  {
    return inpStream.skip(n);
  }


  public void close() throws IOException
  {
    inpStream.close();
  }


  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }


  public int read() throws IOException
  {
    // This waits for the byte as read(byte[], int, int) does, and returns -1 only when none came.
    byte[] b = new byte[1];
    return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
  }


  /**
   * Waits up to timeOut milliseconds for input if none is available yet,
   * then reads what is available, limited to len bytes.
   * Returns 0 if no data arrived in time.
   */
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    // This locks the same monitor that serialEvent notifies, so a data-available event wakes the
    // wait below.
    synchronized(inpStream)
    {
      // Wait for input once if nothing is available yet:
      if( inpStream.available() < 1 )
      {
        try
        {
          // This waits only once, for up to timeOut milliseconds, and a timeOut of 0 waits until
          // notified. An interrupt ends the wait early, and the thread's interrupt status is set
          // again for its caller.
          inpStream.wait(timeOut);
        }
        catch(InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }
      // Limit read to what is available and fits into the buffer:
      int bytes_avail = inpStream.available();
      // When nothing has arrived, this returns 0 rather than -1.
      if( bytes_avail < 1 )
        return 0;
      else if( bytes_avail > len )
        return inpStream.read(b, off, len);
      else
        return inpStream.read(b, off, bytes_avail);
    }
  }


  /**
   * Notifies threads waiting on the underlying stream
   * when data arrives from the serial port.
   */
  public void serialEvent(SerialPortEvent ev)
  {
    synchronized(inpStream)
    {
      // Only DATA_AVAILABLE has an effect, and all other events are ignored.
      switch( ev.getEventType() )
      {
      case SerialPortEvent.BI:   // Break interrupt
      case SerialPortEvent.OE:   // Overrun error
      case SerialPortEvent.FE:   // Framing error
      case SerialPortEvent.PE:   // Parity error
      case SerialPortEvent.CD:   // Carrier detect
      case SerialPortEvent.CTS:  // Clear to send
      case SerialPortEvent.DSR:  // Data set ready
      case SerialPortEvent.RI:   // Ring indicator
      case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
        break;
      case SerialPortEvent.DATA_AVAILABLE:
        inpStream.notifyAll();
      }
    }
  }
}
