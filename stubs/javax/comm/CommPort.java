/*
 * Stand-in for javax.comm's CommPort, which no package registry serves: the
 * members the library calls, for the serial port opened through
 * CommPortIdentifier.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void close();
}
