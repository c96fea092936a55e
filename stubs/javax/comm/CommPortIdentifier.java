/*
 * Stand-in for javax.comm's CommPortIdentifier: lists the serial ports that
 * jSerialComm finds and each pseudo-terminal /dev/pts/N (so that a socat pair
 * can stand in for a cable), and opens one of them as a SerialPort.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier ( String name )
	{
		this.name = name;
	}

	public static Enumeration getPortIdentifiers()
	{
		Set<String> names = new LinkedHashSet<String>();
		for ( com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts() )
			names.add ( port.getSystemPortPath() );
		String[] pts = new File ( "/dev/pts" ).list();
		if ( pts != null )
			for ( String pt : pts )
				if ( pt.matches ( "\\d+" ) )
					names.add ( "/dev/pts/" + pt );
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		for ( String portName : names )
			ids.add ( new CommPortIdentifier ( portName ) );
		return ids.elements();
	}

	public int getPortType()
	{
		return PORT_SERIAL;
	}

	/** The device path, e.g. /dev/ttyS0 or /dev/pts/3. */
	public String getName()
	{
		return name;
	}

	/** Opens the port; the stand-in does not wait for another owner, so timeout is not used. */
	public CommPort open ( String owner, int timeout ) throws PortInUseException
	{
		com.fazecast.jSerialComm.SerialPort port;
		try {
			port = com.fazecast.jSerialComm.SerialPort.getCommPort ( name );
		} catch ( RuntimeException e ) {
			throw new PortInUseException ( name + ": " + e.getMessage() );
		}
		if ( !port.openPort() )
			throw new PortInUseException ( name + " could not be opened for " + owner );
		return new SerialPort ( port );
	}
}
