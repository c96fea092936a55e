package com.obdavan.fieldtalk;

/** Modbus "Illegal Address" error
 *
 */
public class MbusIllegalAddressException extends MbusResponseException
{
    /**
     * Counts objects constructed since class load or the last reset.
     */
    private static volatile long counter = 0;
 
	/**
     * Create a Modbus "Illegal Address" exception object.
     */
	public MbusIllegalAddressException()
	{
		synchronized (MbusIllegalAddressException.class) { counter ++; }
	}

    public static long getCounter()
    {
        return counter;
    }

    public static synchronized void resetCounter()
    {
        counter = 0;
    }
}
