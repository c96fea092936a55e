package com.obdavan.fieldtalk;

/**
 *  Class which represents an invalid reply from a slave
 */
public class InvalidReplyException extends BusProtocolException
{
    /**
     *  Creates exception <b>without</b> a specified message.
     */
    public InvalidReplyException()
    {
        // The base constructor runs first and counts this reply error in the general counter as
        // well.
        ++counter;
    }


    /**
     *  Returns total count of invalid reply error which occurred
     *  since last {@link #resetCounter()} call.
     */
    public static long getCounter()
    {
        return counter;
    }


   /**
    *  Resets the global overall invalid reply error counter
    *  exposed by {@link #getCounter()} static method.
    */
    public static void resetCounter()
    {
        counter = 0;
    }


    /**
     * This field hides the inherited counter; the two are reset independently.
     */
    private static volatile long counter = 0;
}
