/*
 * Stand-in for javax.comm's UnsupportedCommOperationException: the port
 * refused a setting.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException ( String message )
	{
		super ( message );
	}
}
