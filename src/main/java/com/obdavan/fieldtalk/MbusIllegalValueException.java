package com.obdavan.fieldtalk;

/** Modbus "Illegal Value" error.
 *
 */
public class MbusIllegalValueException extends MbusResponseException
{
    /**
     * Counts objects constructed since class load or the last reset.
     */
    private static volatile long counter = 0;
 
    /**
     * Create a Modbus "Illegal Value" exception object.
     */
    public MbusIllegalValueException()
    {
        synchronized (MbusIllegalValueException.class) { counter ++; }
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
