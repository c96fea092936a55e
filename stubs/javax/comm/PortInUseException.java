/*
 * Stand-in for javax.comm's PortInUseException: the port could not be opened.
 */
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException ( String message )
	{
		super ( message );
	}
}
