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
		counter ++;
	}

    public static long getCounter()
    {
        return counter;
    }

    public static void resetCounter()
    {
        counter = 0;
    }
}
