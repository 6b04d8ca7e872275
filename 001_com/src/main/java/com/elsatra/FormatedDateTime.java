package com.elsatra;

import com.elsatra.common.DateUtils;
import com.elsatra.common.SysTool;

import java.text.ParseException;
import java.util.Date;

/**
 * <code>FormatedDateTime</code>提供一个指定格式化日期时间的{@link Date}派生类。
 * <p>
 * 该类常用于以统一的格式进行日期时间的存储输入输出。
 *
 */

public class FormatedDateTime extends Date {

  private static final long serialVersionUID = 5367016356504834597L;
  
  /**
   * 初始化为当前日期时间。
   */
  public FormatedDateTime( ) {
    this( new Date( ) );
  }
  
  /**
   * 初始化为任意日期时间。
   * 
   * @param timeMillis 任意的日期时间。
   */
  public FormatedDateTime( long timeMillis ) {
    super( SysTool.clearTimeMillis( timeMillis ) );
  }
  
  /**
   * 以现存日期时间对象初始化。
   * 
   * @param date 一个日期时间对象。
   */
  public FormatedDateTime( Date date ) {
    // This applies the same SysTool.clearTimeMillis step as the long constructor. A null date
    // throws NullPointerException here.
    super( SysTool.clearTimeMillis( date.getTime( ) ) );
  }
  
  /**
   * 以"yyyy-MM-dd HH:mm:ss"格式表示的日期时间字符串初始化。
   * 
   * @param dateTime "yyyy-MM-dd HH:mm:ss"格式表示的日期时间字符串。
   * 
   * @exception ParseException 如果日期时间字符串的格式不符合要求。
   */
  public FormatedDateTime( String dateTime ) throws ParseException {
    // The parsed value is stored as returned, without SysTool.clearTimeMillis.
    super( DateUtils.parseDateTime( dateTime ).getTime( ) );
  }
  
  /**
   * 返回日期与时间以空格连接的字符串。
   *
   * @see FormatedDate#format(Date)
   * @see FormatedTime#format(Date)
   */
  @Override
  public String toString( ) {
    // This joins the separate date and time formatters with one space instead of calling format(),
    // so keep the two in step if either pattern changes.
    return FormatedDate.format( this ) + " " + FormatedTime.format( this );
  }
  
  /**
   * 返回"yyyy-MM-dd HH:mm:ss"格式表示的日期时间字符串，这是一个快捷操作。
   *
   * @param dateTime 一个日期时间。
   *
   * @return "yyyy-MM-dd HH:mm:ss"格式表示的日期时间字符串。
   */
  public static String format( Date dateTime ) {
    return DateUtils.formatDateTime( dateTime );
  }
  
}
