/*
 * Parses and builds a Track2 string, keeping the full text together with its PAN, expiration date,
 * service code and discretionary data. Both constructors check the text against one pattern.
 * Absent parts are stored as null but written with sentinel strings. Equality, hashing and
 * ordering use only the full text.
 */
package com.brirodor.dataformat.core;

import com.brirodor.shared.util.SimpleFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Track2 implements Comparable<Track2> {

	/**
	 * Accepts ';', 1 to 19 digits, '=', then either '=' or four digits whose last two are 01 to
	 * 12, then '=' or three digits, then any digits, then '?'; for example ";1234=2512123?" gives
	 * date 2512, service code 123 and no discretionary data.
	 */
	private static final Pattern TRACK2_PATTERN =
		Pattern.compile(";(\\d{1,19})=(=|(?:\\d{2}(?:0[1-9]|1[0-2])))(=|\\d{3})(\\d*)\\?");
	private static final SimpleFormatter TRACK2_FORMAT =
		SimpleFormatter.valueOf(";%s=%s%s%s?");

	/**
	 * Sentinels for absent parts: '=' stands for a missing date or service code, and an empty tail
	 * stands for missing discretionary data, so ";1234===?" holds only a PAN.
	 */
	private static final String NO_ED = "=";
	private static final String NO_SC = "=";
	private static final String NO_DD = "";
	
	private final String mStringValue;
	private final String mPAN;
	private final String mExpirationDate;
	private final String mServiceCode;
	private final String mDiscretionaryData;
	
	public Track2(String value) throws DataFormatException {
		mStringValue = value;
		Matcher matcher = TRACK2_PATTERN.matcher(value);
		if (!matcher.matches()) throw new DataFormatException("invalid Track2 value: '" + value + "'");
		mPAN = matcher.group(1);
		String group2 = matcher.group(2);
		mExpirationDate = (group2.equals(NO_ED) ? null : group2);
		String group3 = matcher.group(3);
		mServiceCode = (group3.equals(NO_SC) ? null : group3);
		String group4 = matcher.group(4);
		mDiscretionaryData = (group4.equals(NO_DD)? null : group4);
	}
	
	public Track2(String PAN, String expirationDate, String serviceCode, String discretionaryData)
			throws DataFormatException {
		mPAN = PAN;
		mExpirationDate = expirationDate;
		mServiceCode = serviceCode;
		mDiscretionaryData = discretionaryData;
		// The parts are stored as passed and only the assembled string is validated, so a part
		// that doesn't fit its slot fails here.
		mStringValue = TRACK2_FORMAT.format(
			PAN, (expirationDate == null ? NO_ED : expirationDate), (serviceCode == null ? NO_SC : serviceCode),
			(discretionaryData == null ? NO_DD : discretionaryData));
		if (!TRACK2_PATTERN.matcher(mStringValue).matches())
			throw new DataFormatException("invalid Track2 value: '" + mStringValue + "'");
	}
	
	public String toString() {
		return mStringValue;
	}
	
	public String getPAN() {
		return mPAN;
	}
	
	public String getExpirationDate() {
		return mExpirationDate;
	}
	
	public String getServiceCode() {
		return mServiceCode;
	}
	
	public String getDiscretionaryData() {
		return mDiscretionaryData;
	}
	
	/**
	 * Because compareTo compares mStringValue, two instances are equal exactly when their strings
	 * match, which agrees with hashCode.
	 */
	public boolean equals(Object x) {
		return (x instanceof Track2) && (compareTo((Track2) x) == 0);
	}
	
	public int hashCode() {
		return mStringValue.hashCode();
	}

	public int compareTo(Track2 other) {
		return mStringValue.compareTo(other.mStringValue);
	}
	
}
