/*
 * Holds one input and one output byte stream plus a total and a success counter for subclasses to
 * share; the counters are volatile, so a reset from one thread, done without locking, is seen by
 * the synchronized getters, and each reset sets its counter back to 0.
 */
package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>Messaging</code> is a simple byte stream messaging
 * class that provides basic facilities to its subclasses.
 *
 * @see MbusMessaging
 */
abstract class Messaging
{
  static String banner = "Copyright (c) 2002-2003 Acme Fieldbus Tools Inc.";
  static String ver = "$Revision: 1.3 $";

  protected volatile long totalCounter = 0;
  protected volatile long successCounter = 0;

  protected InputStream inpStream;
  protected OutputStream outpStream;

  /**
   * These print only when Logger output is on and the SEND or RECV category is enabled.
   */
  protected Logger sendLogger = new Logger("SEND");
  protected Logger recvLogger = new Logger("RECV");


  public Messaging(InputStream inStream, OutputStream outStream)
  {
    this.inpStream = inStream;
    this.outpStream = outStream;
  }


  public synchronized long getTotalCounter()
  {
    return totalCounter;
  }


  public void resetTotalCounter()
  {
    totalCounter = 0;
  }


  public synchronized long getSuccessCounter()
  {
    return successCounter;
  }


  public void resetSuccessCounter()
  {
    successCounter = 0;
  }
}
