/*
 * Stand-in for javax.comm's SerialPort: the members the library calls, with
 * the serial I/O handed to jSerialComm. A reader thread takes the received
 * bytes into one input stream, which is the stream getInputStream() returns
 * on every call, and raises DATA_AVAILABLE for the listener while
 * notifyOnDataAvailable is on.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort
{
	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int STOPBITS_2 = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
	public static final int STOPBITS_1_5 = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
	public static final int PARITY_ODD = com.fazecast.jSerialComm.SerialPort.ODD_PARITY;
	public static final int PARITY_EVEN = com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;
	public static final int PARITY_MARK = com.fazecast.jSerialComm.SerialPort.MARK_PARITY;
	public static final int PARITY_SPACE = com.fazecast.jSerialComm.SerialPort.SPACE_PARITY;
	public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;

	private final com.fazecast.jSerialComm.SerialPort port;
	private final ReceivedInput input = new ReceivedInput();
	private volatile SerialPortEventListener listener;
	private volatile boolean notifyData;

	SerialPort ( com.fazecast.jSerialComm.SerialPort port )
	{
		this.port = port;
		port.setComPortTimeouts ( com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0 );
		Thread reader = new Thread ( "serial input " + port.getSystemPortPath() ) {
			public void run()
			{
				receive();
			}
		};
		reader.setDaemon ( true );
		reader.start();
	}

	/** Takes the bytes that arrive into the input stream, until the port is closed. */
	private void receive()
	{
		byte[] data = new byte[1024];
		int n;
		while ( ( n = port.readBytes ( data, data.length ) ) >= 0 ) {
			if ( n == 0 )
				continue;
			// The event goes out under the stream's lock, with the bytes it tells of,
			// so that it cannot wake a reader that waits for the next bytes.
			synchronized ( input ) {
				input.feed ( data, n );
				SerialPortEventListener l = listener;
				if ( notifyData && l != null )
					l.serialEvent ( new SerialPortEvent ( this, SerialPortEvent.DATA_AVAILABLE ) );
			}
		}
	}

	public InputStream getInputStream()
	{
		return input;
	}

	public OutputStream getOutputStream()
	{
		return port.getOutputStream();
	}

	public void close()
	{
		port.closePort();
	}

	public void setSerialPortParams ( int baudRate, int dataBits, int stopBits, int parity )
		throws UnsupportedCommOperationException
	{
		if ( !port.setComPortParameters ( baudRate, dataBits, stopBits, parity ) )
			throw new UnsupportedCommOperationException ( "Serial parameters refused: "
				+ baudRate + ", " + dataBits + ", " + stopBits + ", " + parity );
	}

	public void setFlowControlMode ( int flowcontrol ) throws UnsupportedCommOperationException
	{
		if ( !port.setFlowControl ( flowcontrol ) )
			throw new UnsupportedCommOperationException ( "Flow control refused: " + flowcontrol );
	}

	/** Received bytes are handed on as they come: there is no framing to turn off. */
	public void disableReceiveFraming()
	{
	}

	/** Received bytes are handed on as they come: there is no threshold to turn off. */
	public void disableReceiveThreshold()
	{
	}

	/** A read of the input stream waits at most this long for its first byte. */
	public void enableReceiveTimeout ( int rcvTimeout )
	{
		input.timeout = rcvTimeout;
	}

	/** The stand-in's buffers grow as needed: the size is a hint only. */
	public void setInputBufferSize ( int size )
	{
	}

	public void setOutputBufferSize ( int size )
	{
	}

	/** A pseudo-terminal has no modem lines, so a refusal is ignored. */
	public void setRTS ( boolean rts )
	{
		if ( rts ) port.setRTS(); else port.clearRTS();
	}

	public void setDTR ( boolean dtr )
	{
		if ( dtr ) port.setDTR(); else port.clearDTR();
	}

	public void addEventListener ( SerialPortEventListener lsnr ) throws TooManyListenersException
	{
		if ( listener != null )
			throw new TooManyListenersException();
		listener = lsnr;
	}

	public void notifyOnDataAvailable ( boolean enable )
	{
		notifyData = enable;
	}


	/** The bytes received and not yet read. */
	private static class ReceivedInput extends InputStream
	{
		private byte[] buf = new byte[1024];
		private int start, end;
		volatile int timeout;

		synchronized void feed ( byte[] data, int len )
		{
			if ( end + len > buf.length ) {
				byte[] bigger = new byte[Math.max ( buf.length, 2 * ( end - start + len ) )];
				System.arraycopy ( buf, start, bigger, 0, end - start );
				end -= start;
				start = 0;
				buf = bigger;
			}
			System.arraycopy ( data, 0, buf, end, len );
			end += len;
			notifyAll();
		}

		public synchronized int available()
		{
			return end - start;
		}

		public synchronized long skip ( long n )
		{
			int k = (int) Math.max ( 0, Math.min ( n, end - start ) );
			start += k;
			return k;
		}

		public synchronized int read() throws IOException
		{
			byte[] one = new byte[1];
			return read ( one, 0, 1 ) == 1 ? one[0] & 0xFF : -1;
		}

		/** Waits up to the receive timeout (0: without limit) for data; 0 when none came. */
		public synchronized int read ( byte[] b, int off, int len ) throws IOException
		{
			long deadline = System.currentTimeMillis() + timeout;
			try {
				while ( end == start ) {
					long left = deadline - System.currentTimeMillis();
					if ( timeout > 0 && left <= 0 )
						return 0;
					wait ( timeout > 0 ? left : 0 );
				}
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
				return 0;
			}
			int k = Math.min ( len, end - start );
			System.arraycopy ( buf, start, b, off, k );
			start += k;
			return k;
		}
	}
}
