package com.obdavan.fieldtalk;

/**
 *  Class which represents an exception which occurred when an
 *  evaluation version of the FieldTalk(tm) library expired.
 */
public class EvaluationExpiredException extends BusProtocolException
{
    /**
     *  Creates exception <b>without</b> a specified message.
     */
    public EvaluationExpiredException()
    {
        // BusProtocolException's constructor has already counted this instance there too, so both
        // counters rise.
        ++counter;
    }


    /**
     *  Returns total count of evaluation expired exceptions which occurred
     *  since last {@link #resetCounter()} call.
     */
    public static long getCounter()
    {
        return counter;
    }


   /**
    *  Resets the global overall evaluation expired exception counter exposed by
     * {@link #getCounter()} static method.
    */
    public static void resetCounter()
    {
        counter = 0;
    }


    /**
     * Hides the base class counter; each is read and reset on its own.
     */
    private static volatile long counter = 0;
}
