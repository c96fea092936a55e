/*
 * Writes timestamped, category-tagged lines to standard output, gated by a global switch and
 * per-category flags. Settings load once at class initialisation from logger.properties in the
 * working directory; enableCategory and disableCategory change them later and bump a shared change
 * counter. Each instance caches its category's flag and rereads it only when that counter has
 * moved. Every output method calls shouldSkip first, then printPrefix, then writes its payload.
 */
package com.obdavan.A;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class Logger
{
	public Logger ( String category )
	{
		this.category = category;
		// Starts one behind the global count, so the first shouldSkip call reads this category's
		// setting.
		seenChanges = categoryChanges - 1;
	}


	public static synchronized void enable()
	{
		// Only enable() assigns out, so any output path that gets past shouldSkip has a stream to
		// write to.
		out = System.out;
		outputEnabled = true;
	}


	public static synchronized void disable()
	{
		outputEnabled = false;
	}


	public static synchronized void enableCategory ( String category )
	{
		try {
			settings.put( "logger.category." + category, "true" );
			// Bumping the counter makes every logger reload its cached flag on its next call.
			categoryChanges++;
		} catch ( Exception e ) {
		}
	}


	public static synchronized void disableCategory ( String category )
	{
		try {
			settings.put( "logger.category." + category, "false" );
			categoryChanges++;
		} catch ( Exception e ) {
		}
	}


	private synchronized boolean shouldSkip()
	{
		if ( !outputEnabled ) {
			return true;
		} else {
			if ( seenChanges != categoryChanges ) {
				seenChanges = categoryChanges;
				try {
					// A missing key gives null, which Boolean.valueOf turns into false, so
					// unlisted categories stay silent.
					categoryEnabled = Boolean.valueOf ( settings.getProperty ( "logger.category." + category ) );
				} catch ( Exception e ) {
					categoryEnabled = false;
				}
			}
			return !categoryEnabled;
		}
	}


	private synchronized void printPrefix()
	{
		// Calendar months are zero-based, hence the +1 below; no field is zero-padded, so 9:05:03
		// prints as 9:5:3.
		calendar.setTime ( new Date() );
		out.print (
			calendar.get ( Calendar.YEAR ) + "-"
			+ ( calendar.get ( Calendar.MONTH ) + 1 ) + "-"
			+ calendar.get ( Calendar.DATE ) + "."
			+ calendar.get ( Calendar.HOUR_OF_DAY ) + ":"
			+ calendar.get ( Calendar.MINUTE ) + ":"
			+ calendar.get ( Calendar.SECOND ) + "."
			+ calendar.get ( Calendar.MILLISECOND )
		);
		out.print ( "[" );
		out.print ( category );
		out.print ( "]: " );
	}


	public synchronized void log ( String msg )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		out.println ( msg );
	}


	public synchronized void log ( String msg, int val1 )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		out.print ( msg );
		out.print ( ": " );
		out.println ( val1 );
	}


	public synchronized void log ( String msg, int val1, int val2 )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		out.print ( msg );
		out.print ( ": " );
		out.print ( val1 );
		out.print ( ", " );
		out.println ( val2 );
	}


	public synchronized void log ( String msg, int val1, int val2, int val3 )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		out.print ( msg );
		out.print ( ": " );
		out.print ( val1 );
		out.print ( ", " );
		out.print ( val2 );
		out.print ( ", " );
		out.println ( val3 );
	}


	public synchronized void log ( String msg, int val1, int val2, int val3, int val4 )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		out.print ( msg );
		out.print ( ": " );
		out.print ( val1 );
		out.print ( ", " );
		out.print ( val2 );
		out.print ( ", " );
		out.print ( val3 );
		out.print ( ", " );
		out.println ( val4 );
	}


	public synchronized void dumpHex ( byte[] buf, int off, int len )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		for ( int i=0; i<len; i++ ) {
			// toHexString drops leading zeros, so bytes 0 to 15 get one here; masking maps
			// negatives to 0x80 to 0xFF, always two digits, e.g. -1 prints ff.
			if ( buf[off+i] >= 0 && buf[off+i] <= 15 ) out.print ( "0" );
			out.print ( Integer.toHexString ( buf[off+i] & 0xFF ) );
			out.print ( " " );
		}
		out.println();
	}


	public synchronized void dumpChars ( byte[] buf, int off, int len )
	{
		if ( shouldSkip() )
			return;

		printPrefix();
		for ( int i=0; i<len; i++ ) {
			// CR and LF are spelled out, other ISO control characters become a dot, and the rest
			// print as Latin-1 characters after masking to 0 to 255.
			if ( buf[off+i] == '\r' )
				out.print ( "<CR>" );
			else if ( buf[off+i] == '\n' )
				out.print ( "<LF>" );
			else if (  Character.isISOControl ( (char)(buf[off+i] & 0xFF) ) )
				out.print ( "." );
			else
				out.print ( String.valueOf ( (char)(buf[off+i] & 0xFF) ) );
		}
		out.println();
	}


	/**
	 * Shared per instance; every user is synchronized, so setTime and the get calls stay together.
	 */
	Calendar calendar = new GregorianCalendar();  // reusable


	private String category;  // category tag of this logger
	private int seenChanges;   // how many changes have we seen?
	private boolean categoryEnabled;   // is our category enabled?


	private static PrintStream out;
	private static volatile boolean outputEnabled;  // disable() clears only this, so a line already begun keeps out
	private static Properties settings = new Properties();  // storing category settings
	private static int categoryChanges;


	static {
		try {
			try ( FileInputStream file = new FileInputStream ( "logger.properties" ) ) {
				settings.load ( file );
			}
			// Any value other than true, or a missing or unreadable file, leaves output disabled.
			if ( Boolean.valueOf ( settings.getProperty ( "logger.enable" ) ) ) {
				enable();
			} else {
				disable();
			}
		} catch ( Exception e ) {
			disable();
		}
	}
}
