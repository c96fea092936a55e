/*
 * Models a Modbus exception reply, with the reply code in the message for the generic case; each
 * instance increments a class-wide count, which is updated and reset under the class lock.
 */
package com.obdavan.fieldtalk;

public class MbusResponseException extends BusProtocolException {
    

    /**
     * Constructor, generic response exception 
    **/
    public MbusResponseException (byte exceptionCode) {
        super("Exception response " + exceptionCode);
        synchronized (MbusResponseException.class) { counter++; }
    }


    /**
     * Subclass constructors call this one implicitly, so each subclass instance is counted here as
     * well.
     */
    public MbusResponseException () {
        synchronized (MbusResponseException.class) { counter++; }
    }


    /**
     * Get the number of occurrences of this exception.
    **/
    static public long getCounter() {  return counter;  }
    static public synchronized void resetCounter() {  counter = 0;  }


    private static volatile long counter = 0;

}
