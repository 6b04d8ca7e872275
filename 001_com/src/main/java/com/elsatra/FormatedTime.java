package com.elsatra;

import com.elsatra.common.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * <code>FormatedTime</code>提供一个指定格式化时间的{@link Date}派生类。
 * <p>
 * 该类常用于以统一的格式进行时间的存储输入输出,主要用于数据库的访问处理。但在使用时应注意，{@link java.util.Date}为0时间时,日期DD也会被当作1,即: 19700100等同于19700101。
 *
 */

public class FormatedTime extends Date {

  private static final long serialVersionUID = -3926954311546671070L;

  /**
   * This is only a shared template: keepTime clones it on each call because Calendar is mutable
   * and not thread-safe. Clones keep the default time zone captured when the class loads.
   */
  private final static Calendar CAL = Calendar.getInstance( );
  
  /**
   * 初始化为当前时间。
   */
  public FormatedTime( ) {
    this( getCurrentTime( ) );
  }
  
  /**
   * 初始化为任意时间。
   * 
   * @param time 任意的时间(毫秒数)。
   */
  public FormatedTime( long time ) {
    super( keepTime( time ) );
  }

  /**
   * 以现存日期时间对象初始化。
   * 
   * @param date 一个日期时间对象。
   */
  public FormatedTime( Date date ) {
    this( date.getTime( ) );
  }
  
  /**
   * 以"HH:mm:ss"格式表示的时间字符串初始化。
   * 
   * @param time "HH:mm:ss"格式表示的时间字符串。
   * 
   * @exception ParseException 如果日期时间字符串的格式不符合要求。
   */
  public FormatedTime( String time ) throws ParseException {
    super( DateUtils.parseTime( time ).getTime( ) );
  }

  /**
   * 返回"HH:mm:ss"格式表示的日期时间字符串。
   *
   * @see DateUtils#formatTime(Date)
   */
  @Override
  public String toString( ) {
    return format( this );
  }

  /**
   * 按指定格式初始化1970-01-01时间(作为0时间，日期DD被当作1)。
   * 
   * @param time 一个时刻(毫秒数)
   * 
   * @return 返回日期年YYYY 和月MM 都是0，日期DD被当作1 的时间(毫秒数)。例如以"yyyy-MM-dd HH:mm:ss"格式表示为:1970-01-01 HH:mm:ss。
   */
  private static long keepTime( long time ) {
    final Calendar cal = (Calendar)CAL.clone( );
    cal.setTimeInMillis( time );
    cal.clear( Calendar.YEAR );
    cal.clear( Calendar.MONTH );
    // Cleared YEAR and MONTH fall back to 1970 and January, and with DATE 1 only the time of day
    // survives. For example, 2015-03-20 12:13:14 becomes 1970-01-01 12:13:14 local time.
    cal.set( Calendar.DATE, 1 );
    return cal.getTimeInMillis( );
  }

  /**
   * 返回"HH:mm:ss"格式表示的时间字符串，这是一个快捷操作。
   *
   * @param time 一个日期时间。
   *
   * @return "HH:mm:ss"格式表示的时间字符串。
   */
  public static String format( Date time ) {
    return DateUtils.formatTime( time );
  }

  /**
   * 返回当前时刻表示的时间。
   * 
   * @return 当前时刻表示的时间。
   */
  private static long getCurrentTime( ) {
    long timeMillis = 0;
    try {
      final String time = FormatedTime.format( new Date( ) );
      // Formatting to HH:mm:ss and parsing back drops both the date and the milliseconds.
      timeMillis = DateUtils.parseTime( time ).getTime( );
    }
    catch ( ParseException ex ) {
      // The round trip uses this class's own format, and wrapping the exception keeps the
      // no-argument constructor free of a checked exception.
      throw new RuntimeException( ex );
    }
    return timeMillis;
  }
  
}
