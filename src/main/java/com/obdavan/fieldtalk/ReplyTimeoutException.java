package com.obdavan.fieldtalk;

public class ReplyTimeoutException extends BusProtocolException {


    /**
     * A timeout that is later retried still counts once per attempt.
     */
    public ReplyTimeoutException () {
        counter++;
    }


    /**
     * Get the number of occurrences of this exception.
    **/
    static public long getCounter() {  return counter;  }
    static public void resetCounter() {  counter = 0;  }


    private static volatile long counter = 0;

}
