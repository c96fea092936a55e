package com.obdavan.fieldtalk;

/**
 * Constructing this also runs MbusResponseException(), so one slave failure raises both counters.
 */
public class MbusSlaveFailureException extends MbusResponseException {


    public MbusSlaveFailureException () {
        counter++;
    }


    /**
     * Get the number of occurrences of this exception.
    **/
    static public long getCounter() {  return counter;  }
    /**
     * Resets only this class's counter. MbusResponseException keeps its own count.
     */
    static public void resetCounter() {  counter = 0;  }


    private static volatile long counter = 0;

}
