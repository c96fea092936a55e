package com.obdavan.fieldtalk;

/** Modbus "Illegal Function" error
 */
public class MbusIllegalFunctionException extends MbusResponseException
{
    /**
     * Counts objects constructed since class load or the last reset.
     */
    private static volatile long counter = 0;
 
	/**
     * Create a Modbus "Illegal Function" exception object.
     */
	public MbusIllegalFunctionException()
	{
		synchronized (MbusIllegalFunctionException.class) { counter ++; }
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
