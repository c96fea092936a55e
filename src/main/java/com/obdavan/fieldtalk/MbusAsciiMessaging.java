package com.obdavan.fieldtalk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import com.obdavan.A.Hex;

/**
 * Class implementing Modbus ASCII serial bus messaging.
 */
public class MbusAsciiMessaging extends MbusMessaging
{
   // ASCII Modbus frame lengths in characters (CR,LF not included)
   private static final int HEADER_LENGTH = 5;      // ':' + unit-id + fc = 5
   private static final int FRAME_OVERHEAD = 7;     // ':' + unit-id + fc + LRC = 7
   private static final int MIN_FRAME_LENGTH = 9;   // exception reply: ':' + unit-id + fc + code + LRC = 9
 
   /** Size of the ASCII frame buffer in bytes */
   public static final int MAX_MSG_SIZE = 529;
 
   private byte[] buffer = new byte[MAX_MSG_SIZE];

   /**
    * Constructs an MbusAsciiMessaging object associated with the specified
    * i/o streams, and the corresponding interface parameters
    * 
    * @param is The InputStream to use
    * @param os The OutputStream to use
    */
   public MbusAsciiMessaging(InputStream is, OutputStream os,
                                int receiveTimeout, int frameDelay )
   {
      super(is, os, receiveTimeout, frameDelay);
   }
   
   /////////////////////////////////////////////////////////////////
   // Method: transceiveMessage
   /////////////////////////////////////////////////////////////////
   /**
    * The common Modbus transaction protocol method handling message
    * transmission and reply reception
    * over a MODBUS/ASCII bus interface. 
    * 
    * @param unitId User specified bus address (0 if none) 
    * @param funcCode Function code
    * @param txData Data to transmit
    * @param txLen Number of transmit-data bytes
    * @param rxData Buffer for received data
    * @param rxLen Number of receive-data bytes
    * @return response length
    * @throws IOException in case of I/O error
    * @throws BusProtocolException in case of MODBUS protocol or comm defect
    */
   @Override
   public int transceiveMessage(int unitId, int funcCode, byte[] txData, int txLen,
         byte[] rxData, int rxLen) throws IOException, BusProtocolException
   {
      int rxStart, numBytesRead, numQueuedBytes;
      int lrc = 0;
      // Expected reply length in characters without CR and LF, e.g. rxLen 4 gives 7 + 8 = 15. CR
      // and LF are never read and are discarded by the skip before the next request. The reply
      // must fit the buffer, so 7 + 2 * rxLen may be at most 529.
      int bufLen = FRAME_OVERHEAD + 2 * rxLen;
      
      // Counted before anything can fail. successCounter rises only on a fully valid reply.
      totalCounter++;  // for error rate calculation
      
      // make sure the MODBUS interval is met
      waitFrameDelay();

      // Catches any InterruptedIOException thrown by read()
      try
      {
         // (**master**) construct the request message frame
         int i = 0;
         buffer[i++] = ':';     // start of message
         buffer[i++] = Hex.highNibble((byte)unitId);    // unit-id
         buffer[i++] = Hex.lowNibble((byte)unitId);
         // The LRC sums binary values, not the ASCII characters, kept to 8 bits.
         lrc = (lrc + unitId) & 0xff;
         buffer[i++] = Hex.highNibble((byte)funcCode);    // fc
         buffer[i++] = Hex.lowNibble((byte)funcCode);
         lrc = (lrc + funcCode) & 0xff;
         for(int m=0; m<txLen; m++)     // data bytes to ASCII hex
         {
            buffer[i++] = Hex.highNibble(txData[m]);
            buffer[i++] = Hex.lowNibble(txData[m]);
            // A negative data byte still adds the right low 8 bits once masked.
            lrc = (lrc + txData[m]) & 0xff;
         }
         // The low byte of the negated sum makes the frame sum to zero mod 256, e.g. a sum of 0x35
         // gives an LRC of 0xCB.
         lrc = -lrc;   // take 2's complement
         buffer[i++] = Hex.highNibble((byte)lrc);    // lrc
         buffer[i++] = Hex.lowNibble((byte)lrc);
         buffer[i++] = (byte) 0x0d;  // CR
         buffer[i++] = (byte) 0x0a;  // LF

         // Make sure there are no unread reply bytes pending
         inputStream.skip(inputStream.available());
         // Make sure all old bytes are gone from output buffer
         outputStream.flush();

         // Trace and transmit the message
         try
         {
            sendTrace.printAsciiDump(buffer, 0, i);

            outputStream.write(buffer, 0, i);
            outputStream.flush();  // Ensure that it's written out
         }
         finally
         {
            // Set this regardless of an IOException
            lastTransactionTime = System.currentTimeMillis();
         }

         // Receive message
         // Read the entire reply as quickly as possible.
         numBytesRead = 0;
         try
         {
             // wait for the first few bytes to be received,
             // enough to know how long the message will be
             while (numBytesRead < MIN_FRAME_LENGTH)
             {
                 try
                 {
                     // Asks for at most 9 characters, so a short exception reply is not waited
                     // past. A read of 0 or -1 counts as a timeout.
                     numQueuedBytes = inputStream.read(buffer, numBytesRead, MIN_FRAME_LENGTH - numBytesRead);
                     if (numQueuedBytes <= 0)
                     {
                         throw new ReplyTimeoutException();
                     }
                 }
                 catch (ReplyTimeoutException e)
                 {
                     throw e;
                 }
                 catch (InterruptedIOException e)
                 {
                     throw new ReplyTimeoutException();
                 }
                 numBytesRead += numQueuedBytes;
             }

             // Exception replies set bit 7 of the function code, so its high hex digit is '8' to
             // 'F'. All of these sort at or above '8' in ASCII.
             if (buffer[3] < '8')     // No exception?  Byte 3 (of whole message) is the high nibble of the function code
             {
                 while (numBytesRead < bufLen)
                 {
                     try
                     {
                         numQueuedBytes = inputStream.read(buffer, numBytesRead,
                                                     bufLen - numBytesRead);
                         if (numQueuedBytes <= 0)
                         {
                             throw new ReplyTimeoutException();
                         }
                     }
                     catch (ReplyTimeoutException e)
                     {
                         throw e;
                     }
                     catch (InterruptedIOException e)
                     {
                         throw new ReplyTimeoutException();
                     }
                     numBytesRead += numQueuedBytes;
                 }
             }
         }
         finally
         {
             // Traces whatever arrived, even when reading ended in a timeout.
             recvTrace.printAsciiDump(buffer, 0, numBytesRead);
         }

         // validate the whole reply
         // first check the reply header
         if (buffer[0] != ':')  // doesn't start with a ':'
         {
             throw(new InvalidFrameException());
         }

         lrc = 0;
         int rxunitId;
         // Characters after ':' halved, minus the LRC byte, e.g. 15 characters give 6 bytes:
         // unit-id, fc and 4 data bytes.
         int numPduBytes = (numBytesRead - 1) / 2 - 1;
         try
         {
             // decode received ASCII message to binary
             for(i = 1, rxStart = 0; rxStart < numPduBytes; rxStart++)
             {
                // Decodes in place: the write index stays behind the read index. Arguments are
                // evaluated left to right, so the high digit comes first.
                buffer[rxStart] = Hex.decodeHex(buffer[i++], buffer[i++]);
                lrc += buffer[rxStart];
             }
             // The cast keeps the low 8 bits as a signed byte, matching the signed received LRC.
             lrc = (byte) -lrc;
             buffer[rxStart] = Hex.decodeHex(buffer[i++], buffer[i++]);  // lrc
         }
         catch(NumberFormatException e)  // possible but illegal character received
         {
            throw new InvalidFrameException();
         }
         rxunitId = buffer[0];

         if ( lrc != buffer[rxStart] )
         {
            // reply didn't sum to zero
            throw new ChecksumException();
         }
         // Exception responses have the high bit of buffer[1] set (negative byte)
         if (((buffer[1]&0x7f) != (byte)funcCode      // function # mismatch
             || rxunitId != (byte) unitId)     // unit-id mismatch
             || (buffer[1] >= 0 && numBytesRead != bufLen) // non-exception responses must have the expected length
             || (buffer[1] < 0  && numBytesRead != MIN_FRAME_LENGTH) ) // exception responses always same size
         {
            throw(new InvalidFrameException());
         }

         // A negative value means the exception bit is set, and buffer[2] then holds the exception
         // code.
         if (buffer[1] < 0)
         {
             throw exceptionFor(buffer[2]);
         }
         else
         {
             // copy reply payload to buffer
             System.arraycopy(buffer, 2, rxData, 0, rxLen);
         }
         successCounter++;  // update transaction statistic
         // Returns the requested length, which a valid reply always matches.
         return rxLen;    // everything worked!
      }
      catch (InterruptedIOException iioe)
      {
         // Any other read timeout is reported the same way as the ones above.
         throw new ReplyTimeoutException();
      }
   }
} // end of MbusAsciiMessaging
