package com.obdavan.fieldtalk;

/**
 *  Converts between 16-bit register words and 32-bit <code>int</code> and
 *  <code>float</code> values, with a selectable order of the low and high
 *  word.
 */
class WordOrder
{
    public static final boolean BIG_ENDIAN = false;
    public static final boolean LITTLE_ENDIAN = true;
    


    /**
     * Each float fills two consecutive shorts from its IEEE bit pattern; shortArr must be exactly
     * twice as long, or ArrayStoreException is thrown.
     */
    public void floatsToShorts ( float[] floatArr, short[] shortArr )
    {
        int word = 0;

        if ( shortArr.length != 2*floatArr.length )
            throw new java.lang.ArrayStoreException (
                "shortArr must be twice the size of floatArr"
                );

        for ( int i=0; i<floatArr.length; /* nop */ )
        {
            int l = Float.floatToIntBits ( floatArr[i] );
            // With lowFirst, 0x12345678 becomes {0x5678, 0x1234}; otherwise {0x1234, 0x5678}.
            shortArr[word + lowIndex] = (short) ( l & 0xFFFF ); // low word
            // The cast to short keeps only bits 16 to 31, so the sign extension of the shift does
            // no harm.
            shortArr[word + highIndex] = (short) ( l >> 16 );  // high word
            word += 2;
            ++i;
        }
    }


    public void intsToShorts ( int[] intArr, short[] shortArr )
    {
        int word = 0;

        if ( shortArr.length != 2*intArr.length )
            throw new java.lang.ArrayStoreException (
                "shortArr must be double the size of intArr"
                );

        for ( int i=0; i<intArr.length; /* nop */ )
        {
            shortArr[word + lowIndex] = (short) ( intArr[i] & 0xFFFF ); // low word
            shortArr[word + highIndex] = (short) ( intArr[i] >> 16 );  // high word
            word += 2;
            ++i;
        }
    }


    public void shortsToInts ( short[] shortArr, int[] intArr )
    {
        int word = 0;

        if ( shortArr.length != 2*intArr.length )
            throw new java.lang.ArrayStoreException (
                "shortArr must be double the size of intArr"
                );

        for ( int i=0; i < intArr.length; /* nop */ )
        {
            // The low word is masked so its sign bits cannot overwrite the high half; the high
            // word's sign becomes the int's sign.
            intArr[i] =
                    ( shortArr[word + lowIndex] & 0xFFFF ) |
                    ( shortArr[word + highIndex] << 16 );

            word += 2;
            ++i;
        }

    }

    public void shortsToFloats ( short[] shortArr, float[] floatArr )
    {       
        int word = 0;
        if ( shortArr.length != 2*floatArr.length )
            throw new java.lang.ArrayStoreException (
                "shortArr must be double the size of floatArr"
                );

        for ( int i=0; i < floatArr.length; /* nop */ )
        {
            // Same assembly as shortsToInts, after which the 32 bits are read as a float.
            floatArr[i] = 
                    Float.intBitsToFloat ( (shortArr[word + lowIndex] & 0xFFFF) |
                    (shortArr[word + highIndex] << 16) );

            word += 2;
            ++i;
        }
    }

    protected int lowIndex;
    protected int highIndex;

    /**
     *  Constructs word order manipulation class supporting toggling
     *  of the order of low-high word of 32-bit objects.
     *  @param lowFirst if true (low-first), the lower-order word 
     *         comes first.
     */

    public WordOrder(boolean lowFirst)
    {
        // lowIndex and highIndex are always 0 and 1 in some order, so every pair of shorts is
        // fully written or read.
        if ( lowFirst )
        {
            lowIndex = 0;
            highIndex = 1;
        }
        else
        {
            lowIndex = 1;
            highIndex = 0;
        }
    }


}
