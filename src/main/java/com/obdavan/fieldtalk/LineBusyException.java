package com.obdavan.fieldtalk;

/**
 *  Class which represents a line busy exception.
 */
public class LineBusyException extends BusProtocolException
{
    /**
     *  Creates exception <b>without</b> a specified message.
     */
    public LineBusyException()
    {
        // The base constructor has already counted this and logged it, so both counters rise.
        ++counter;
    }


    /**
     *  Returns total count of MODBUS line busy exceptions which occurred since last
     *  {@link #resetCounter()} call.
     */
    public static long getCounter()
    {
        return counter;
    }


   /**
    *  Resets the global overall MODBUS line busy exception counter
    *  exposed by {@link #getCounter()} static method.
    */
    public static void resetCounter()
    {
        counter = 0;
    }


    /**
     * Hides the base class counter; getCounter here reports line busy errors only.
     */
    private static volatile long counter = 0;
}
