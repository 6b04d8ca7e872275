package com.elsatra.common;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Hilfsklasse für gesetzliche Feiertage.
 */
public class HolidayUtils {
	/**
	 * Puffert die Berechnungen der Daten der verschiedenen Feiertage vor.
	 */
	private static final Map<Integer, GregorianEasterDays> mEasterCache = new HashMap<>();

	/**
	 * Ermittelt, ob Calendar-Objekt auf den Karsamstag (Holy Saturday) fällt.
	 * @param cal Calendar-Objekt
	 * @return ob Calendar-Objekt auf den Karsamstag fällt
	 */
	public static boolean isInHolySaturday( Calendar cal )
	{ return getGregorianEasterDays( cal.get( Calendar.YEAR ) ).isHolySaturday( cal ); }

	/**
	 * Ermittelt, ob Calendar-Objekt in die Karwoche (ab Palmsonntag bis vor Ostersonntag) fällt.
	 * @param cal Calendar-Objekt
	 * @return ob Calendar-Objekt in die Karwoche fällt
	 */
	public static boolean isInHolyWeek( Calendar cal )
	{ return getGregorianEasterDays( cal.get( Calendar.YEAR ) ).isInHolyWeek( cal ); }

	/**
	 * Liefert den Karsamstag (Holy Saturday) zu einem gegebenen Jahr.
	 * @param currentYear das gegebene Jahr
	 * @return der Karsamstag (Holy Saturday) zu dem gegebenen Jahr
	 */
	public static Calendar getHolySaturday( int currentYear )
	{ return (Calendar) getGregorianEasterDays( currentYear ).mHolySaturday.clone(); }

	/**
	 * Liefert die Daten der Feiertage zu einem gegebenen Jahr.
	 * @param currentYear das gegebene Jahr
	 * @return die Daten der Feiertage zu einem gegebenen Jahr
	 */
	private synchronized static GregorianEasterDays getGregorianEasterDays( int currentYear )
	{
		GregorianEasterDays holydays = mEasterCache.get( currentYear );
		if ( holydays == null )
		{
			holydays = new GregorianEasterDays( currentYear );
			mEasterCache.put( currentYear, holydays );
		}
		return holydays;
	}

	/**
	 * Liefert die Daten der Feiertage zu einem gegebenen Jahr.<br>
	 * Die Tage werden nach dem gregorianischen Kalender berechnet.
	 */
	private static class GregorianEasterDays {
		private final Calendar mEasterSunday;
		private final Calendar mHolySaturday;
		private final Calendar mPalmSunday;

		/**
		 * Berechnet Ostersonntag, Karsamstag und Palmsonntag des gegebenen Jahres.
		 * @param year das Jahr, zu dem die Tage berechnet werden
		 */
		private GregorianEasterDays( int year )	{
			final int g = year % 19;
			final int c = year / 100;
			final int u = year % 100;
			final int b = c / 4;
			final int d = c % 4;
			final int f = ( c + 8 ) / 25;
			final int h = ( 19 * g + c - b - ( c - f + 1 ) / 3 + 15 ) % 30;
			final int l = ( 32 + 2 * d + 2 * ( u / 4 ) - h - ( u % 4 ) ) % 7;
			final int m = ( g + 11 * h + 22 * l ) / 451;
			final int n = h + l - 7 * m + 114;

			final int monOfEaster = n / 31;
			final int dayOfEaster = ( n % 31 ) + 1;

			mEasterSunday = GregorianCalendar.getInstance();
			mEasterSunday.clear();
			// monOfEaster ist 1-basiert, Calendar-Monate sind 0-basiert
			mEasterSunday.set( year, monOfEaster - 1, dayOfEaster );

			mHolySaturday = (Calendar) mEasterSunday.clone();
			mHolySaturday.add( Calendar.DATE, -1 );

			mPalmSunday = (Calendar) mEasterSunday.clone();
			mPalmSunday.add( Calendar.DATE, -7 );
		}

		/**
		 * Ermittelt, ob Calendar-Objekt auf den Karsamstag (Holy Saturday) fällt.
		 * @param cal Calendar-Objekt
		 * @return ob Calendar-Objekt auf den Karsamstag fällt
		 */
		private boolean isHolySaturday( Calendar cal )
		{
			return cal.get( Calendar.DAY_OF_MONTH ) == mHolySaturday.get( Calendar.DAY_OF_MONTH )
				&& cal.get( Calendar.MONTH ) == mHolySaturday.get( Calendar.MONTH );
		}

		/**
		 * Ermittelt, ob Calendar-Objekt in die Karwoche (ab Palmsonntag bis vor Ostersonntag) fällt.
		 * @param cal Calendar-Objekt
		 * @return ob Calendar-Objekt in die Karwoche fällt
		 */
		private boolean isInHolyWeek( Calendar cal )
		{ return cal.compareTo( mPalmSunday ) >= 0 && cal.compareTo( mEasterSunday ) < 0; }
	}

} //Class HolidayUtils
