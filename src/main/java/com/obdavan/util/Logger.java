package com.obdavan.util;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Logger for debugging purposes.
 * Allows the enabling/disabling of different categories of information
 * independent of each other.
 */
public class Logger
{
  static String banner = "Copyright (c) 2002-2003 Acme Fieldbus Tools Inc.";
  static String ver = "$Revision: 1.8 $";

  private String categoryName;
  private int myCategoryId;
  private boolean categoryIsEnabled;

  /** Calendar used to produce data and time stamps */
  Calendar calendar;

  /**
   * These properties are shared by all instances, and category flags are stored under
   * "logger.category.<name>" as "true" or "false".
   */
  private static Properties properties = new Properties();

  /** Id of the last category change */
  private static int categoryId = 0;

  private static PrintStream outStream;

  /** loggerDisable clears only this, so a line already past disabled() keeps its stream. */
  private static volatile boolean outputEnabled;


  public Logger(String categoryName)
  {
    calendar = new GregorianCalendar();
    this.categoryName = categoryName;
    // categoryId counts category changes. Starting one behind it forces the first disabled() call
    // to read the category flag. Only equality is compared, so wraparound of the counter does no
    // harm.
    this.myCategoryId = categoryId-1; // so that disabled() is sort of initialized
  }


  static
  {
    try
    {
      // The file is read from the working directory, and a missing or unreadable file leaves
      // logging disabled.
      try( FileInputStream file = new FileInputStream("logger.properties") )
      {
        properties.load(file);
      }
      // Only the value "true", in any letter case, enables output, and an absent key counts as
      // false.
      if( Boolean.valueOf(properties.getProperty("logger.enable")) )
        loggerEnable();
      else
        loggerDisable();
    }
    catch(Exception e)
    {
      // Probably no properties-file available,
      // so by default disable:
      loggerDisable();
    }
  }


  public synchronized static void loggerEnable()
  {
    // These switches are global and affect every Logger instance.
    outStream = System.out;
    outputEnabled = true;
  }


  public synchronized static void loggerDisable()
  {
    outputEnabled = false;
  }


  public synchronized static void categoryEnable(String category)
  {
    try
    {
      properties.put("logger.category." + category, "true");
      ++categoryId; // this leads to reevaluation of the categories
    }
    catch(Exception e)
    {
      // Nothing to do (there is no logger here to report the exception).
    }
  }


  public synchronized static void categoryDisable(String category)
  {
    try
    {
      properties.put("logger.category." + category, "false");
      ++categoryId; // this leads to reevaluation of the categories
    }
    catch(Exception e)
    {
      // Nothing to do (there is no logger here to report the exception).
    }
  }


  /**
   * Evaluates whether logging for the current category is enabled at the current time.
   * If it is disabled, all state-changing methods should immediately return to their
   * caller.
   * Category remains disabled if evaluation fails.
   */
  private synchronized boolean disabled()
  {
    // While output is off, the category is not reevaluated. The stale id makes that happen once
    // output is on again.
    if( !outputEnabled )
      return true;
    // Reevaluate the category only if a category change happened since the last check:
    if( myCategoryId != categoryId )
    {
      myCategoryId = categoryId;
      try
      {
        // A category with no entry evaluates to false, so each category must be enabled
        // explicitly, either in the file or through categoryEnable.
        categoryIsEnabled =
          Boolean.valueOf(properties.getProperty("logger.category." + categoryName)).booleanValue();
      }
      catch(Exception e)
      {
        categoryIsEnabled = false;
      }
    }
    return( categoryIsEnabled == false );
  }


  /**
   * Prints the line header consisting of a timestamp
   * and the category name.
   */
  private synchronized void printHeader()
  {
    // Precede message with current timestamp and category info:
    calendar.setTime(new Date());
    // Calendar.MONTH counts from 0, hence the + 1. Fields are not zero-padded, so
    // 09:05:03 prints as 9:5:3.
    outStream.print( calendar.get(Calendar.YEAR) + "-"
        + (calendar.get(Calendar.MONTH) + 1) + "-"
        + calendar.get(Calendar.DAY_OF_MONTH) + "."
        + calendar.get(Calendar.HOUR_OF_DAY) + ":"
        + calendar.get(Calendar.MINUTE) + ":"
        + calendar.get(Calendar.SECOND) + "."
        + calendar.get(Calendar.MILLISECOND) );
    outStream.print("[");
    outStream.print(categoryName);
    outStream.print("]: ");
  }


  /**
   * Basic logging capability: Creates a log line containing a
   * timestamp, category information and a string.<br>
   * If logging for the current category is enabled, produces output.
   * @param message string to be printed into the log
   */
  public synchronized void println(String message)
  {
    // disabled() also covers disabled output, so it must come before every print.
    if( disabled() )
      return;

    printHeader();
    outStream.println(message);
  }


  public synchronized void println(String message, int value)
  {
    if( disabled() )
      return;

    printHeader();
    outStream.print(message);
    outStream.print(": ");
    outStream.println(value);
  }


  public synchronized void println(String message, int value1, int value2)
  {
    if( disabled() )
      return;

    printHeader();
    outStream.print(message);
    outStream.print(": ");
    outStream.print(value1);
    outStream.print(", ");
    outStream.println(value2);
  }


  public synchronized void println(String message, int value1, int value2, int value3)
  {
    if( disabled() )
      return;

    printHeader();
    outStream.print(message);
    outStream.print(": ");
    outStream.print(value1);
    outStream.print(", ");
    outStream.print(value2);
    outStream.print(", ");
    outStream.println(value3);
  }


  public synchronized void println(String message, int value1, int value2, int value3, int value4)
  {
    if( disabled() )
      return;

    printHeader();
    outStream.print(message);
    outStream.print(": ");
    outStream.print(value1);
    outStream.print(", ");
    outStream.print(value2);
    outStream.print(", ");
    outStream.print(value3);
    outStream.print(", ");
    outStream.println(value4);
  }


  /**
   * start and len must lie within data, and no bounds are checked beyond the array's own.
   */
  public synchronized void printHexDump(byte[] data, int start, int len)
  {
    if( disabled() )
      return;

    // Produce timestamp and category header:
    printHeader();
    // Followed by dump of data bytes as hexadecimal string representation:
    for( int i = 0; i < len; i++ )
    {
      // Bytes 0x00 to 0x0f get a leading zero so every byte shows two digits. For example, 0x0a
      // prints "0a", and (byte)0xf3 prints "f3" through the mask.
      if( data[start+i] >= 0x0 && data[start+i] <= 0xf )
        outStream.print("0");
      outStream.print(Integer.toHexString(data[start+i] & 0xff));
      outStream.print(" ");
    }
    outStream.println();
  }


  /**
   * Prints the byte array in the range that starts with
   * start and runs for len entries as text.
   * The conversion uses a cast to char.
   * CR and LF are substituted by <CR> or <LF>
   * while other control characters are substituted by a dot.
   */
  public synchronized void printAsciiDump(byte[] data, int start, int len)
  {
    if( disabled() )
      return;

    // Produce timestamp and category header:
    printHeader();
    // Followed by dump of data bytes as ASCII text:
    for( int i = 0; i < len; i++ )
      if( data[start+i] == 13 )
        outStream.print("<CR>");
      else if( data[start+i] == 10 )
        outStream.print("<LF>");
    else if( Character.isISOControl((char)(data[start+i] & 0xff)) )
        outStream.print(".");
    else
        outStream.print(String.valueOf((char)(data[start+i] & 0xff)));
    outStream.println();
  }
}
