package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.IOException;

/**
 *  Class which represents a generic MODBUS protocol exception.
 *  <p>
 *  This class also serves as an ancestor class for more specific exceptions.
 */
public class BusProtocolException extends IOException
{
	/**
	 *  Creates exception with a specified message.
	 */
	public BusProtocolException ( String string )
	{
		super ( string );
		// Every construction, including through a subclass constructor, increments this counter
		// and logs the message under the "EXCP" category.
		synchronized ( BusProtocolException.class ) { ++counter; }
		log.println ( toString() );
	}


	/**
	 *  Creates exception <b>without</b> a specified message.
	 */
	public BusProtocolException()
	{
		synchronized ( BusProtocolException.class ) { ++counter; }
		log.println ( toString() );
	}


    /**
     *  Returns total count of MODBUS protocol exceptions which occurred
     *  since last {@link #resetCounter()} call.
     */
    public static long getCounter()
    {
        return counter;
    }


   /**
    *  Resets the global overall MODBUS protocol exception counter
    *  exposed by {@link #getCounter()} static method.
    */
    public static synchronized void resetCounter()
    {
        counter = 0;
    }


    protected Logger log = new Logger("EXCP");
    private static volatile long counter = 0;
}
