package com.obdavan.fieldtalk;

/**
 *  Class which represents checksum errors occurred during assembly/disassembly
 *  of MODBUS frames.
 */
public class ChecksumException extends BusProtocolException
{
    /**
     *  Creates exception <b>without</b> a specified message.
     */
    public ChecksumException()
    {
        // The implicit super() call has already counted this exception in BusProtocolException's
        // counter, so it is counted twice.
        ++counter;
    }


    /**
     *  Returns total count of checksum errors which occurred since last
     *  {@link #resetCounter()} call.
     */
    public static long getCounter()
    {
        return counter;
    }


   /**
    *  Resets the global overall MODBUS checksum error counter exposed by
     * {@link #getCounter()} static method.
    */
    public static void resetCounter()
    {
        counter = 0;
    }


    /**
     * This static field hides the base counter; resetting one leaves the other unchanged.
     */
    private static volatile long counter = 0;
}
