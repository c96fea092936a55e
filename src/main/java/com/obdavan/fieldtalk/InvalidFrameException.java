package com.obdavan.fieldtalk;

/**
 *  Class which represents MODBUS frame errors occurred when assembling/
 *  disassembling MODBUS frames.
 */
public class InvalidFrameException extends BusProtocolException
{
    /**
     *  Creates exception <b>without</b> a specified message.
     */
    public InvalidFrameException()
    {
        // The implicit super() call has already incremented the base class counter, so one frame
        // error counts in both places.
        ++counter;
    }


    /**
     *  Returns total count of MODBUS frame errors which occurred
     *  since last {@link #resetCounter()} call.
     */
    public static long getCounter()
    {
        return counter;
    }


   /**
    *  Resets the global overall MODBUS frame error counter
    *  exposed by {@link #getCounter()} static method.
    */
    public static void resetCounter()
    {
        counter = 0;
    }


    /**
     * Separate from BusProtocolException's counter; resetting either leaves the other.
     */
    private static volatile long counter = 0;
}
