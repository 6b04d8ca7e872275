package com.elsatra;

import com.elsatra.common.DateUtils;
import com.elsatra.common.SysTool;

import java.text.ParseException;
import java.util.Date;

/**
 * <code>FormatedDate</code>提供一个指定格式化日期的{@link Date}派生类。
 * <p>
 * 该类常用于以统一的格式进行日期的存储输入输出，妻要用于数据库的访问处理。
 *
 */

public class FormatedDate extends Date {

  private static final long serialVersionUID = -6662188324368951358L;
  
  /**
   * 内部使用的日期字符串长度
   */
  public final static int LENGTH = new FormatedDate().toString().length();

  /**
   * 初始化为当前日期。
   */
  public FormatedDate( ) {
    this( new Date( ) );
  }
  
  /**
   * 初始化为任意日期。
   * 
   * @param date 任意的日期。
   */
  public FormatedDate( long date ) {
    this( new Date( date ) );
  }

  /**
   * 以"yyyy-MM-dd"格式表示的日期字符串初始化。
   * 
   * @param date "yyyy-MM-dd"格式表示的日期字符串。
   * 
   * @exception ParseException 如果日期字符串的格式不符合要求。
   */
  public FormatedDate( String date ) throws ParseException {
    // The parsed value is stored unchanged. Unlike the Date constructor, it does not go through
    // SysTool.setTime.
    super( DateUtils.parseDate( date ).getTime( ) );
  }
  
  /**
   * 以现存日期对象初始化。
   * 
   * @param date 一个日期对象。
   */
  public FormatedDate( Date date ) {
    // The long and no-argument constructors also end here. Only the String constructor bypasses
    // SysTool.setTime.
    super( SysTool.setTime( date, 0, 0, 0, 0 ).getTime( ) );
  }
  
  /**
   * 返回"yyyy-MM-dd"格式表示的日期字符串。
   *
   * @see DateUtils#formatDate(Date)
   */
  @Override
  public String toString( ) {
    return format( this );
  }
  
  /**
   * 返回"yyyy-MM-dd"格式表示的日期字符串，这是一个快捷操作。
   *
   * @param date 一个日期。
   *
   * @return "yyyy-MM-dd"格式表示的日期字符串。
   */
  public static String format( Date date ) {
    return DateUtils.formatDate( date );
  }
  
}
