package com.obdavan.A;

public class Hex
{
	/**
	 *  Returns the ASCII hex digit encoding the low nibble
	 *  of the specified byte.
	 */
	public static byte lowNibble ( byte b )
	{
		byte nibble = (byte) ( b & (byte)0x0F );
		return ( nibble <= 9 )
				? (byte)( nibble + '0' )
				: (byte)( nibble + 'A' - 10 )
				;
	}


	/**
	 *  Returns the ASCII hex digit encoding the high nibble
	 *  of the specified byte.
	 */
	public static byte highNibble ( byte b )
	{
		// The shift sign-extends negative bytes, so the next mask keeps the nibble in 0 to 15;
		// 0xA7 gives 'A'.
		byte nibble = (byte) ( b >> 4 );
		nibble = (byte) ( nibble & (byte)0x0F );
		return ( nibble <= 9 )
				? (byte)( nibble + '0' )
				: (byte)( nibble + 'A' - 10 )
				;
	}


	/**
	 * Only uppercase digits are accepted; 'a' to 'f' throw NumberFormatException.
	 */
	private static byte decodeNibble ( byte b ) throws NumberFormatException
	{
		if ( b >= '0' && b <= '9' )
			return (byte)( b - '0');

		if ( b >= 'A' && b <= 'F' )
			return (byte)( b - 'A' + 10 );

		throw new NumberFormatException();
	}


	public static byte decodeHex ( byte hib, byte lob )
	{
	    hib = (byte) ( decodeNibble ( hib ) << 4 );
	    return (byte) ( hib | decodeNibble(lob) );
	}
}
