/*
 * Parses and formats dates, times and date-times with three shared SimpleDateFormat instances that
 * reject invalid values. Parsing also accepts a leading part of the full form, and the rest is
 * filled in from a default text. Every public method goes through parse or format, and these lock
 * the shared formatter because SimpleDateFormat keeps mutable state.
 */
package com.elsatra.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatiert angegebene Datumswerte und gibt das Ergebnis als String zurück.<br>
 * Akzeptiert auch String-Eingaben vom Format yyyy-MM-dd um diese in ein Date zu formatieren.
 */
public class DateUtils {
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * These instances are shared by all threads and must only be used while their lock is held, as
	 * parse and format do.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT);
	private static final SimpleDateFormat SIMPLE_TIME_FORMAT = new SimpleDateFormat(TIME_FORMAT);
	private static final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat(DATETIME_FORMAT);

	static {
		// With strict parsing a value such as "2008-02-30" throws a ParseException instead of
		// rolling over into March.
		SIMPLE_TIME_FORMAT.setLenient(false);
		SIMPLE_DATE_FORMAT.setLenient(false);
		SIMPLE_DATETIME_FORMAT.setLenient(false);
	}

	//==================================================================================================================

	public static Date parseDate(String date) throws ParseException
	{	return parse(date,"0000-01-01", SIMPLE_DATE_FORMAT); }

	public static String formatDate(Date date)
	{ return format(SIMPLE_DATE_FORMAT, date); }

	//==================================================================================================================

	public static Date parseTime(String time) throws ParseException
	{ return parse(time, "00:00:00", SIMPLE_TIME_FORMAT); }

	public static String formatTime(Date time)
	{ return format(SIMPLE_TIME_FORMAT, time); }

	//==================================================================================================================

	public static Date parseDateTime(String dateTime) throws ParseException
	{
		// For example, "2008-05" is completed to "2008-05-01 00:00:00" before parsing.
		return parse(dateTime, "0000-01-01 00:00:00", SIMPLE_DATETIME_FORMAT);
	}

	public static String formatDateTime(Date date)
	{ return format(SIMPLE_DATETIME_FORMAT, date); }

	//==================================================================================================================

	private static Date parse(String date, String dateFormat, DateFormat format) throws ParseException	{
		// Input shorter than two characters or ending in a non-digit, such as "2008-", is
		// rejected. The default text then overwrites only the characters the input does not cover,
		// so the time "12:3" becomes "12:30:00".
		if (date.length() < 2 || !Character.isDigit(date.charAt(date.length() - 1)))
			throw new ParseException(date, 0);

		//erstellt einen Text wie z.B.: "2008-01-01" für den Eingabetext "2008"
		dateFormat = new StringBuilder(dateFormat).replace(0, date.length(), date).toString();
		// Locks the formatter itself, so format() on the same instance waits for this parse.
		synchronized (format)	{
			return format.parse(dateFormat);
		}
	}

	private static String format(DateFormat format, Date date)	{
		// Uses the same lock as parse, because a SimpleDateFormat is shared by both methods.
		synchronized (format)	{
			return format.format(date);
		}
	}

} //Class DateUtils
