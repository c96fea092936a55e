package com.obdavan.fieldtalk;

/**
 * This class offers byte-order independent type conversion functions.
 * It is used to perform data conversion operations for which
 * standard Java classes and APIs don't provide directly (at least
 * not in a short and simple way). The services provided allow the
 * lower-order half of a value to occupy either the upper or the lower
 * element of a pair of <code>short</code> elements (16bit).
 * Operations that break up 32bit values into two 16bit fragments
 * (e.g. <code>intsToShorts</code>) store them in the array in the
 * order specified at construction time.
 * <p>
 * Example:<br>
 * Let i be an <code>int</code> array holding the value 1,
 * and s1 and s2 be two arrays of <code>short</code>
 * each with a length of 2. A call to intsToShorts(i,s1)
 * results in the following array contents:
 * <code>s1[0]=0x0000; s1[1]=0x0001;</code><br>
 * This conforms to the networking byte order or
 * "big endian", and in FieldTalk it is represented
 * by the static final <code>BIG_ENDIAN</code>.<br>
 * The same operation with <code>LITTLE_ENDIAN</code>
 * specified in the constructor results in:<br>
 * <code>s2[1]=0x0000; s2[0]=0x0001;</code>
 *
 */
class Converter
{
  static String banner = "Copyright (c) 2002-2003 Acme Fieldbus Tools Inc.";
  static String ver = "$Revision: 1.3 $";

  /**
   * These values match the constructor's littleEndian parameter, so either constant can be passed
   * to it directly.
   */
  public static final boolean BIG_ENDIAN = false;
  public static final boolean LITTLE_ENDIAN = true;

  /** Indexes for lower and upper order half of a 32bit value, respectively */
  protected int loIdx, hiIdx;


  /**
   * Creates a converter object with either little or big endian
   * word order in array operations.
   * @param littleEndian denotes the word ordering in generated arrays, i.e. in any operation
   *     that converts 32bit values into short arrays, and the ordering expected when
   *     short arrays are converted back.
   */
  public Converter(boolean littleEndian)
  {
    // Little endian puts the low half at the even index. For 0x12345678, little endian gives
    // s[0]=0x5678 and s[1]=0x1234, while big endian gives s[0]=0x1234 and s[1]=0x5678.
    if( littleEndian )
    {
      this.loIdx = 0;
      this.hiIdx = 1;
    }
    else
    {
      this.loIdx = 1;
      this.hiIdx = 0;
    }
  }


  /**
   * Converts each element of an array of floats into two
   * consecutive elements of an array of shorts.
   * This operation has a suitable inverse operation.
   *
   * @see shortsToFloats(short[], float[])
   */
  public void floatsToShorts(float[] floatArr, short[] shortArr)
  {
    // The short array must be exactly twice as long, and on a mismatch nothing is written. Two
    // empty arrays pass and do nothing.
    if( shortArr.length != 2 * floatArr.length )
      throw new ArrayStoreException("shortArr must be twice the size of floatArr");
    int arrIdx, valIdx;
    int buf;
    for( arrIdx=0,valIdx=0; valIdx<floatArr.length; arrIdx+=2,valIdx++ )
    {
      // floatToIntBits maps every NaN to one canonical bit pattern, so NaN payloads do not survive
      // a round trip.
      buf = Float.floatToIntBits(floatArr[valIdx]);
      shortArr[arrIdx+loIdx] = (short)(buf & 0xffff);
      // The cast keeps only the low 16 bits, so the sign extension of the arithmetic shift has no
      // effect.
      shortArr[arrIdx+hiIdx] = (short)(buf >> 16);
    }
  }


  /**
   * Converts each element (assuming 32bit integers) of an array of int's into
   * two consecutive elements of an array of short's.
   * For a brief discussion, see documentation of the floatsToShorts(float[], short[])
   * function.
   * @see floatsToShorts(float[], short[])
   */
  public void intsToShorts(int[] intArr, short[] shortArr)
  {
    if( shortArr.length != 2 * intArr.length )
      throw new ArrayStoreException("shortArr must be double the size of intArr");
    int arrIdx, valIdx;
    int buf;
    for( arrIdx=0,valIdx=0; valIdx<intArr.length; arrIdx+=2,valIdx++ )
    {
      buf = intArr[valIdx];
      shortArr[arrIdx+loIdx] = (short)(buf & 0xffff);
      shortArr[arrIdx+hiIdx] = (short)(buf >> 16);
    }
  }


  /**
   * Combines two consecutive elements of an array of shorts into
   * one element of an array of int's.
   * @see intsToShorts(int[], short[])
   */
  public void shortsToInts(short[] shortArr, int[] intArr)
  {
    if( shortArr.length != 2 * intArr.length )
      throw new ArrayStoreException("shortArr must be double the size of intArr");
    int arrIdx, valIdx;
    int buf, buf2;
    for( arrIdx=0,valIdx=0; valIdx<intArr.length; arrIdx+=2,valIdx++ )
    {
      // Shifting left by 16 pushes the sign-extended upper bits of the short out, so no mask is
      // needed here.
      buf = shortArr[arrIdx+hiIdx] << 16;
      // This mask is required. Without it a negative low half such as 0x8000 would sign-extend and
      // set all upper 16 bits in the OR.
      buf2 = shortArr[arrIdx+loIdx] & 0xffff;
      intArr[valIdx] = buf | buf2;
    }
  }


  /**
   * Combines two consecutive elements of an array of shorts into
   * one element of an array of floats.
   * This operation has a suitable inverse operation.
   *
   * @see floatsToShorts(float[], short[])
   */
  public void shortsToFloats(short[] shortArr, float[] floatArr)
  {
    if( shortArr.length != 2 * floatArr.length )
      throw new ArrayStoreException("shortArr must be double the size of floatArr");
    int arrIdx, valIdx;
    int buf;
    for( arrIdx=0,valIdx=0; valIdx<floatArr.length; arrIdx+=2,valIdx++ )
    {
      // This combines the halves as shortsToInts does, and the mask again keeps a negative low
      // half from overwriting the upper 16 bits.
      buf = (shortArr[arrIdx+hiIdx] << 16)
          | (shortArr[arrIdx+loIdx] & 0xffff);
      floatArr[valIdx] = Float.intBitsToFloat(buf);
    }
  }
}
