package com.elsatra;

import com.elsatra.common.SysTool;

import java.text.DecimalFormat;

/**
 * <code>NumberFormater</code>指定数字格式化为字符串对象。这里结合了{@link DecimalFormat#format}方法，按照右对齐的方式转换。
 * <p>
 * 该类主要用于数字格式化为右对齐有小数点保留的字符串，例如财务、会计，保持小数点对齐。通过指定格式字符串，可以保存小数位数。
 * 
 * <p>
 * 示范：
 * 
 * <pre><tt>
 * public void <b>format</b>( Collection<Double> numbers )
 * {
 *     NumberFormater f = null;
 *     for (Double n : numbers )
 *     {
 *         if (f == null) f = NumberFormater.newFormater( n, "###.00" );
 *         System.out.println(f.format(n));
 *     }
 * }
 * </tt></pre>
 *
 */

public class NumberFormater
{
    /** 格式化后的长度。 */
    final private int mWidth;

    /** 用于左侧补齐的空格串。 */
    final private String mFill;
    
    /** 使用的数字格式串。  */
    final private String mDecimalFormat;
    
    /**
     * 用于格式化小数字符串。注意：<tt>mFormater</tt>非线程安全，当使用时需要使用同步锁防止多个线程同时访问。
     */
    final private DecimalFormat mFormater;

    /**
     * 根据指定的长度和数字格式串获得一个新格式化对象。
     * 
     * @param width 字符串格式化后输出的长度，必须大于0。
     * @param decimalFormat 十进制格式字符串，可以为空。
     */
    public NumberFormater( int width, String decimalFormat )
    {
        // Width must be positive. mFill holds exactly that many spaces, so the padding never runs
        // short.
        if (width <= 0) throw new IllegalArgumentException("invalid width: " + width);
        mWidth = width;
        mFill = SysTool.newString(' ', width);
        mDecimalFormat = decimalFormat;
        // A null pattern means plain Long.toString or Double.toString output.
        mFormater = (mDecimalFormat != null) ? new DecimalFormat( mDecimalFormat ) : null;
    }
    
    /**
     * 根据指定的长度获得一个新格式化对象。
     * 
     * @param width 字符串格式化后输出的长度。
     */
    public NumberFormater( int width )
    {
        this( width, null );
    }

    /**
     * 返回格式化后的长度。
     * 
     * @return 返回格式化后的长度。
     */
    public int getWidth( )
    {
        return mWidth;
    }

    public String getDecimalFormat()
    {
        return mDecimalFormat;
    }

    /**
     * 默认按指定的字符串缺省格式化。
     * <p>
     * 默认为带前面补空格的字符串。
     * 
     * @param v 一个值。
     * @return 返回格式化后的字符串。
     */
    public String format( double v )
    {
        String s;
        if (mFormater == null)
        {
            s = Double.toString( v );
        }
        else
        {
            synchronized (mFormater)
            {
                s = mFormater.format( v );
            }
        }
        s = mFill + s;
        // Prepending width spaces and keeping the rightmost width characters right-aligns the
        // value. For example, width 6 and 1.5 give "   1.5". A longer result loses its leftmost
        // characters: width 3 and 1234 give "234".
        return ( mWidth > 0 ) ? s.substring( s.length( ) - mWidth ) : s;
    }

    /**
     * 按指定的数字缺省格式化。
     * <p>
     * 默认为带前面补空格的数字。
     * 
     * @param v 一个数字。
     * @return 返回格式化后的字符串。
     */
    public String format( long v )
    {
        String s;
        if (mFormater == null)
        {
            s = Long.toString( v );
        }
        else
        {
            synchronized (mFormater)
            {
                s = mFormater.format( v );
            }
        }
        s = mFill + s;
        // This uses the same padding and trimming as the double version.
        return ( mWidth > 0 ) ? s.substring( s.length( ) - mWidth ) : s;
    }

    /**
     * 按指定的整数缺省格式化。
     * <p>
     * 默认为带前面补空格的数字。
     * 
     * @param v 一个整数。
     * @return 返回格式化后的字符串。
     */
    public String format( int v )
    {
        // The value is widened to long so int and short share the long path.
        return format( (long)v );
    }
    
    /**
     * 按指定的短整数缺省格式化。
     * <p>
     * 默认为带前面补空格的数字。
     * 
     * @param v 一个短整数。
     * @return 返回格式化后的字符串。
     */
    public String format( short v )
    {
        return format( (long)v );
    }
    
    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个数字值。
     * @param decimalFormat 十进制格式字符串。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( double v, String decimalFormat )
    {
        String s;
        if (decimalFormat == null)
        {
            // Without a pattern the width follows Double.toString, so 1.0 gives width 3.
            s = Double.toString( v );
        }
        else
        {
            final DecimalFormat format = new DecimalFormat( decimalFormat );
            // DecimalFormat uses the default locale and half-even rounding, so "###.00" with
            // 123.456 gives "123.46", which is width 6.
            s = format.format( v );
        }
        // The width is fixed by this reference value. A later 1234.5 under the same pattern
        // formats as "1234.50" and shows as "234.50", so pick the widest expected value. A zero
        // length would fail the width check, so null is returned instead.
        return (s == null || s.length() == 0) ? null : new NumberFormater( s.length(), decimalFormat );
    }

    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个数字值。
     * @param decimalFormat 十进制格式字符串。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( long v, String decimalFormat )
    {
        String s;
        if (decimalFormat == null)
        {
            s = Long.toString( v );
        }
        else
        {
            final DecimalFormat format = new DecimalFormat( decimalFormat );
            s = format.format( v );
        }
        return (s == null || s.length() == 0) ? null : new NumberFormater( s.length(), decimalFormat );
    }

    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个数字值。
     * @param decimalFormat 十进制格式字符串。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( int v, String decimalFormat )
    {
        return newFormater((long)v, decimalFormat);
    }

    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个数字值。
     * @param decimalFormat 十进制格式字符串。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( short v, String decimalFormat )
    {
        return newFormater((long)v, decimalFormat);
    }

    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个数字值。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( double v )
    {
        return newFormater(v, null);
    }
    
    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个数字值。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( long v )
    {
        return newFormater(v, null);
    }
    
    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个整数值。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( int v )
    {
        return newFormater((long)v, null);
    }

    /**
     * 根据格式字符串创建格式化对象，并带初始化一个参考值，以确定格式最大可能带来的长度。
     * 
     * @param v 一个短整数值。
     * @return 返回一个新的格式化对象。
     */
    public static NumberFormater newFormater( short v )
    {
        return newFormater((long)v, null);
    }
}
