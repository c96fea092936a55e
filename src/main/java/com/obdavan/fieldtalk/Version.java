/*
 * Holds the library version string and prints a banner to standard output when the class is first
 * initialised.
 */
package com.obdavan.fieldtalk;

class Version
{
	static final String VERSION = "2.6.4";
	static {
		System.out.println ( "FieldTalk(tm) " + VERSION );
		System.out.print("Copyright (c) 2002-2011 Example Vendor Inc, ");
		System.out.println("Australia.\nAll rights reserved. <www.vendor.example>");
	}

	public static String getVersion()
	{
		return VERSION;
	}
}
