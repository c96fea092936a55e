package com.obdavan.fieldtalk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * MbusTcpMasterProtocol implements the Modbus/TCP master protocol.
 * <p>
 * If a reply time-out or an invalid frame occurs, <code>MbusTcpMasterProtocol</code>'s
 * Modbus calls reestablish the connection and retry if there is retry capability
 * left.
 *
 */
public class MbusTcpMasterProtocol extends com.obdavan.fieldtalk.MbusMasterFunctions
{
  static String banner = "Copyright (c) 2002-2003 Acme Fieldbus Tools Inc.";
  static String ver = "$Revision: 1.12 $";
  /**
   * This is changed only through setPort, which refuses while a connection is open.
   */
  protected int portNo = 502;

  protected Socket tcpSocket;

  protected MbusTcpMessaging messenger;


  /**
   * Allocate socket and buffer resources for this protocol object.
   * @param hostAddr       host name or IP address string of the slave
   * @throws IOException
   */
  public synchronized void openProtocol(String hostAddr)
    throws IOException
  {
    // Diagnostics:
    logger.println("Open connection: " + hostAddr);
    logger.println("Configuration", timeout, pollDelay, retryCount);
    // Ensure no existing connection gets lost or corrupts things:
    if( isOpen() ) closeProtocol();
    try
    {
      // If connecting fails, tcpSocket is not assigned, so isOpen() stays false.
      tcpSocket = new Socket(hostAddr, portNo);
    }
    catch(IOException e)
    {
      logger.println(e.toString());
      throw e;
    }
    // Allocate buffers and other resources:
    try
    {
      // Disabling Nagle's algorithm sends short request frames at once instead of holding them
      // back.
      tcpSocket.setTcpNoDelay(true);
      // With linger off, close() returns at once.
      tcpSocket.setSoLinger(false,0);
      // Socket reads block for at most timeOut milliseconds, and zero means no read limit.
      tcpSocket.setSoTimeout(timeout);
      messenger = new MbusTcpMessaging(
          tcpSocket.getInputStream(), tcpSocket.getOutputStream(),
          timeout, pollDelay);
      counters = messenger;
    }
    catch(IOException e)
    {
      logger.println(e.toString());
      // This releases the connected socket so the object is not left open without a messenger.
      closeProtocol();
      throw e;
    }
  }


  /**
   * Closes streams and socket and releases associated resources.
   * A closed connection can only be reopened by using <code>openProtocol</code>.
   * @throws IOException
   * @see openProtocol(String)
   */
  public synchronized void closeProtocol()
    throws IOException
  {
    logger.println("Close protocol");
    // This makes closing repeatable, since isOpen() depends on tcpSocket alone.
    if( tcpSocket == null) return;  // In case a second attempt was made...
    try
    {
      tcpSocket.close();
    }
    finally
    {
      // The references are cleared in finally so the object counts as closed even when close()
      // throws.
      tcpSocket = null;
      messenger = null;
    }
  }


  /**
   * Sets the destination port address. This may only be called while the
   * communication link is closed.<br>
   * The default port address is 502.
   *
   * @param dstPort   port number of the destination slave (default is 502 for Modbus)
   */
  public synchronized void setPort(int dstPort)
  {
    this.logger.println("Set port", dstPort);
    // The open check comes first, so an open link throws IllegalStateException even for a valid
    // port. Port 0 passes the range check.
    checkReady();
    if( dstPort < 0 || dstPort > 65535 )
      throw new IllegalArgumentException("Invalid port number");
    portNo = dstPort;
  }


  public int getPort()
  {
    return portNo;
  }


  public boolean isOpen()
  {
    return( tcpSocket != null );
  }


  /**
   * Reestablishes the TCP/IP connection to the destination slave unit.
   * Typically, the underlying connection has to be refreshed if a
   * time-out was encountered while awaiting the reply.
   *
   * @throws IOException
   */
  protected synchronized void refreshConnection()
    throws IOException
  {
    // The address is read before closeProtocol() nulls tcpSocket. Reconnecting by the numeric
    // address avoids a new name lookup. Calling this while closed throws NullPointerException.
    InetAddress hostAddr = tcpSocket.getInetAddress();
    logger.println("Refresh connection");
    closeProtocol();
    openProtocol(hostAddr.getHostAddress());
  }


  /**
   * Sends message, waits for reply, makes retries if necessary.
   * Retries, however, are limited to situations where a communication-related error
   * occurred. Slave exception replies do not lead to a retry!
   */
  protected int transact(int unitID, int funcCode,
      byte[] sendData, int sendLen, byte[] rxData, int rxLen)
    throws IOException, BusProtocolException
  {
    int dataLen;
    // retryCnt counts retries, not attempts, so with retryCnt=2 up to three attempts are made.
    // Only invalid frames and reply time-outs are retried, and other exceptions propagate at once
    // without a refresh.
    int retryCounter = retryCount;
    checkConnected();
    while( true )
    {
      try
      {
        // Send message, wait for reply, and return length of reply data:
        dataLen = messenger.transceiveMessage(unitID, funcCode, sendData, sendLen, rxData, rxLen);
        break; // Everything went well: Success!
      }
      // Special handling for communication related errors:
      // Fall through to deal with retries:
      catch(InvalidFrameException e)
      {
        // The connection is refreshed even before the final exception is thrown, so the next call
        // starts on a fresh link. An IOException from the refresh ends the retries.
        refreshConnection();
        if( retryCounter <= 0 )
          throw e;
        logger.println("Retrying...");
      }
      catch(ReplyTimeoutException e)
      {
        refreshConnection();
        if( retryCounter <= 0 )
          throw e;
        logger.println("Retrying...");
      }
      // This is reached only after a caught communication error.
      --retryCounter;
    }
    return dataLen;
  }


  /**
   * Detect invalid connection state before a send/awaitReply pair is called.
   */
  protected void checkConnected()
    throws IllegalStateException
  {
    if( tcpSocket == null )
      throw new IllegalStateException("Connection is closed");
  }


  /**
   * Detect invalid connection state before an application call changes port number
   * or Internet address.
   */
  protected void checkReady()
    throws IllegalStateException
  {
    if( tcpSocket != null )
      throw new IllegalStateException("Connection is open");
  }


  /**
   * Sends a single ASCII command string to the device
   * and returns the device response up until the <CR> if
   * there is one.<br>
   * For Advantech ADAM modules this API method allows to
   * pass ASCII commands through to the device, e.g.:<br>
   * <code>  String counterStr = adamSendReceiveAsciiCmd("@01$02");</code><br>
   *
   * @param asciiCmd   ASCII string containing a device-specific command
   *       (1 to 255 characters)
   * @return string containing the device response, up to the first
   *       <CR> or 0 byte
   *
   * @throws IOException
   * @throws BusProtocolException
   */
  public String adamSendReceiveAsciiCmd(String asciiCmd)
    throws IOException, BusProtocolException
  {
    int pos, len;
    // At most 5 header bytes plus 256 data bytes are used: either 255 characters plus a CR, or 255
    // characters ending in CR plus one padding 0.
    byte[] buf = new byte[263]; // Header, 255 command-bytes, one CR and one padding 0
    logger.println("adamSendReceiveAsciiCmd send " + asciiCmd);
    len = asciiCmd.length();
    // An empty string is also rejected because charAt(len-1) below needs at least one character.
    if( len > 255 || len == 0 )
      // Wouldn't fit into the buffer then...
      throw new IllegalArgumentException("Command string invalid");
    // Copy characters into buffer[5] on...
    for( pos=0; pos<len; pos++ )
      buf[5+pos] = (byte)asciiCmd.charAt(pos);
    // Add a <CR> if there isn't one at the end:
    if( asciiCmd.charAt(len-1) != 13 )
      buf[5+len++] = 13; //  extend len
    // Example: "@01$02" has 6 characters, becomes 7 with the CR and 8 with the padding, giving 4
    // words and 8 bytes.
    if( len % 2 != 0 ) // Make sure the length is even:
      buf[5+len++] = 0;  // Padding 0
    // Pass-through command header:
    buf[0] = 0x27;
    buf[1] = 0x0f;
    // Length of data portion in 16bit words:
    buf[2] = (byte)((len/2) >> 8);
    buf[3] = (byte)((len/2) & 0xff);
    // Length of request data in bytes:
    buf[4] = (byte)len;
    // Total length of data: header plus command bytes
    pos = 5+len;
    // Request message; the reply is discarded.
    transact(1, 0x10, buf, pos, buf, 4);

    // This is only reached if transact() returned normally.
    buf[0] = 0x27;
    buf[1] = 0x0f;
    buf[2] = 0;
    buf[3] = 0x28;
    // The first exchange must succeed before this read request is sent, and its reply data
    // overwrite the start of buf.
    transact(1, 0x03, buf, 4, buf, 1); // Function code 3

    // Read the ASCII reply directly from the input stream:
    len = messenger.inputStream.read(buf,0,255);
    // Both end of stream (-1) and an empty read are reported as a reply time-out.
    if( len <= 0 ) throw new ReplyTimeoutException(); // Timeout
    // Cut the string at the first 0 or <CR>:
    for( pos=0; pos<len; pos++ )
      if( buf[pos] == 0 || buf[pos] == 13 )
      {
        len = pos;
        break;
      }
    // The bytes are decoded with the platform default charset.
    return new String(buf, 0, len);
  }
}
