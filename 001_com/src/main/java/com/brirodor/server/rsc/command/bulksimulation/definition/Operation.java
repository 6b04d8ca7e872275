/*
 * Defines the comparison operators of a filter, each carrying the symbol it is written with, and
 * checks both whether a filter value is well formed for an operator and whether a concrete value
 * satisfies it. Symbols are looked up through a static map filled once at class load, so
 * getInstance turns text such as "in" back into the constant. isValueValid and isFulfilled
 * classify strings with the same regexes, generally trying numbers before dates or timestamps and
 * plain strings last. The date checks share two non-lenient SimpleDateFormat instances that
 * convertToDate locks on before parsing.
 */
package com.brirodor.server.rsc.command.bulksimulation.definition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Operation
{		
	SMALLER ("<"),
	GREATER (">"),
	EQUAL ("="),
	NOT_EQUAL ("!="),
	IN ("in"),
	GROUP_BY ("group by");
	
	/**
	 * Both formats are static and shared by every call and thread; SimpleDateFormat keeps mutable
	 * state, which is why convertToDate synchronizes on the one it uses.
	 */
	private static final SimpleDateFormat DATE_FORMAT_TRX_DATE = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat DATE_FORMAT_TRX_TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Accepts an optional minus sign and digits with an optional fraction; the lookahead demands a
	 * digit, right away or after a dot, so "-", "." and the empty string fail while ".5" and "5."
	 * pass. Its three groups shift the group numbers of every pattern built from it.
	 */
	private static final String NUMBER_REGEX = "((\\-)?(?=\\.?\\d)\\d*(\\.\\d*)?)"; 
	/**
	 * Group 1 is the whole value, group 2 the yyyy-MM-dd part and group 3 the optional
	 * whitespace-plus-time part that convertToDate uses to pick the format; this checks shape
	 * only, so a month of 13 still matches here.
	 */
	private static final String DATE_TIMESTAMP_REGEX = "((\\d{4}\\-\\d{2}\\-\\d{2})(\\s(\\d{2}\\:\\d{2}\\:\\d{2}))?)";
	
	private static final Pattern VALID_VALUE_NUMBERS = Pattern.compile(NUMBER_REGEX);
	private static final Pattern VALID_VALUE_STRING = Pattern.compile("([^\\s]+(\\s*[^\\s]*)*)");	
	private static final Pattern VALID_VALUE_DATE_TIMESTAMP = Pattern.compile(DATE_TIMESTAMP_REGEX);		
	private static final Pattern VALID_VALUE_GROUP_BY_LIST = Pattern.compile("(\\s)*[^\\s,]+(\\s)*(,(\\s)*[^\\s,]+(\\s)*)*");		
	/**
	 * The trailing + demands at least one comma, so like the other list patterns this needs two or
	 * more items; a single value for IN is not a list.
	 */
	private static final Pattern VALID_VALUE_IN_LIST_STRING = Pattern.compile("([^\\s\\,]+[^\\,]*)(\\,([^\\,]*[^\\s\\,]+[^\\,]*))+");
	private static final Pattern VALID_VALUE_IN_LIST_NUMBERS = Pattern.compile(NUMBER_REGEX + "(\\s*\\,\\s*" + NUMBER_REGEX + ")+");
	private static final Pattern VALID_VALUE_IN_LIST_DATE_TIMESTAMP = Pattern.compile(DATE_TIMESTAMP_REGEX + "(\\s*\\,\\s*" + DATE_TIMESTAMP_REGEX + ")+");
	
	/**
	 * A range is two numbers joined by a hyphen, so "1 - 5" gives group 1 = "1" and group 4 = "5";
	 * negative bounds work because each number may carry its own minus, as in "-3 - -1".
	 */
	private static final Pattern VALID_VALUE_IN_RANGE_NUMBERS = Pattern.compile(NUMBER_REGEX + "\\s*\\-\\s*" + NUMBER_REGEX);
	/**
	 * Each side brings four groups, so the lower bound is group 1 and the upper bound group 5.
	 */
	private static final Pattern VALID_VALUE_IN_RANGE_DATE_TIMESTAMP = Pattern.compile(DATE_TIMESTAMP_REGEX + "\\s*\\-\\s*" + DATE_TIMESTAMP_REGEX);
	
	/**
	 * Maps each operator symbol to its constant name; the capacity equals the number of constants
	 * and the load factor is 1.0, so filling it needs no resize.
	 */
	private static Map<String,String> mapping = new HashMap<String,String>(values().length, 1.0f);			
	
	private String toString;	
	
	/**
	 * Enum constructors may not touch non-constant static fields, so the map is filled here, once
	 * every constant and the map itself exist.
	 */
	static 
	{
		// Non-lenient parsing throws ParseException for impossible fields such as month 13 instead
		// of rolling them over, which is what lets isValidDateTimestamp reject them.
		DATE_FORMAT_TRX_DATE.setLenient(false);
		DATE_FORMAT_TRX_TIMESTAMP.setLenient(false);
		for (Operation operation : values()) { mapping.put(operation.toString(), operation.name()); }		
	}	
	
	private Operation(String toString) { this.toString = toString; }
	
	@Override
	public String toString() { return toString; }					
	
	/**
	 * Checks only the syntax of a filter value for this operator; a null value is never valid.
	 * Example for EQUAL: "12" passes as a number and "abc def" as a string, while a date-shaped
	 * text with an impossible month fails, because it is kept out of the string branch too.
	 */
	public boolean isValueValid(String value)
	{
		switch(this)
		{
			case SMALLER:
			case GREATER:
				if (value == null) { return false; }
				return VALID_VALUE_NUMBERS.matcher(value).matches() || isValidDateTimestamp(value); 
				
			case EQUAL:
			case NOT_EQUAL:
				if (value == null) { return false; }
				return VALID_VALUE_NUMBERS.matcher(value).matches() || isValidDateTimestamp(value) || 
				  		(!VALID_VALUE_DATE_TIMESTAMP.matcher(value).matches() && VALID_VALUE_STRING.matcher(value).matches());				
												
			case IN:
				if (value == null) { return false; }
				boolean rangeOrListOfNumbersOrDateTimestamps = VALID_VALUE_IN_LIST_NUMBERS.matcher(value).matches() || 
									  								 VALID_VALUE_IN_RANGE_NUMBERS.matcher(value).matches() ||
									  								 isValidListDateTimestamp(value) ||
									  								 isValidRangeDateTimestamp(value);
				// When no numeric or date list or range fits, a comma list of strings is accepted
				// unless all its items are date-shaped, so a list of date-shaped items that do not
				// all parse is refused rather than read as strings.
				return rangeOrListOfNumbersOrDateTimestamps ? true : (VALID_VALUE_IN_LIST_STRING.matcher(value).matches() && !VALID_VALUE_IN_LIST_DATE_TIMESTAMP.matcher(value).matches());						
											
			case GROUP_BY:				
				if (value == null) { return false; }
				// Accepts one or more comma-separated names without inner whitespace, such as "a,
				// b"; an empty string or "a b" fails.
				return VALID_VALUE_GROUP_BY_LIST.matcher(value).matches();
								
			default:
				assert(false);
				return false;
		}	
	}
	
	/**
	 * Matching the whole range only checks shape, so each bound is then parsed on its own and both
	 * sides must be real dates or timestamps.
	 */
	private boolean isValidRangeDateTimestamp(String text)
	{		
		Matcher matcher = VALID_VALUE_IN_RANGE_DATE_TIMESTAMP.matcher(text);		
		if (!matcher.matches()) { return false; }
		assert(matcher.groupCount() > 5);
		
		String first = matcher.group(1);
		if ((first == null) || (!isValidDateTimestamp(first.trim()))) { return false; }
		
		String second = matcher.group(5);
		if ((second == null) || (!isValidDateTimestamp(second.trim()))) { return false; }
		
		return true;
	}
	
	private boolean isValidListDateTimestamp(String text)
	{
		if (!VALID_VALUE_IN_LIST_DATE_TIMESTAMP.matcher(text).matches()) 
		{ 
			return false; 
		}
				
		// Items are trimmed because the list pattern allows spaces around commas.
		String [] itemsList = text.split(",");
		
		for (String item : itemsList) 
		{
			if (!isValidDateTimestamp(item.trim())) { return false; }
		}
		
		return true;
	}
	
	/**
	 * True only when the text is date-shaped and parses; both ParseException and
	 * IllegalArgumentException count as invalid.
	 */
	private boolean isValidDateTimestamp(String text)
	{
		Matcher matcher = VALID_VALUE_DATE_TIMESTAMP.matcher(text);			
		if (!matcher.matches()) { return false; }		

		try 
		{ 
			convertToDate(matcher);
			return true; 
		}
		catch (ParseException e) { return false; }
		catch (IllegalArgumentException e) { return false; }
	}
	
	/**
	 * Trims the text and resolves it by symbol, not by constant name, so " > " yields GREATER;
	 * text that is no known symbol hands valueOf a null name, which makes it throw
	 * NullPointerException.
	 */
	public static Operation getInstance(String text) 
	{
		if (text == null) { return null; }				
		
		return Operation.valueOf(mapping.get(text.trim()));
	}
		
	/**
	 * Returns the map's key set, which HashMap gives as a live view in no set order.
	 */
	public static Collection<String> valuesAsString() { return mapping.keySet(); }	
		
	/**
	 * The kind of comparison is chosen from the shape of expected; GROUP_BY returns true for any
	 * input, nulls included.
	 */
	public boolean isFulfilled(String value, String expected)
	{		
		//TODO: verify if expected value used for filter is in the allowed values domain
			
		switch(this)
		{
			case SMALLER:
			case GREATER:
				if ((value == null) || (expected == null)) { return false; }
				else 
				{
					Pattern numberPattern = VALID_VALUE_NUMBERS;
					if (numberPattern.matcher(expected).matches()) 
					{ 
						// The value must be numeric too, otherwise the result is false; for
						// GREATER with expected "10", value "12" gives true and value "abc" gives
						// false.
						return numberPattern.matcher(value.trim()).matches() && isFulfilledNumber(value, expected); 
					}
					else if (isValidDateTimestamp(expected)) 
					{ 
						return isFulfilledDateTimestamp(value, expected); 
					}
				}
				// neither a number nor a date: falls through to the equality handling
				
			case EQUAL:
				// Two nulls count as equal and one null as unequal; numbers compare by value, so
				// "5" equals "5.0", and mixed kinds fall back to trimmed text comparison.
				if ((value == null) && (expected == null)) { return true; }
				else if ((value == null) || (expected == null)) { return false; }
				else 			
				{ 
					Pattern numberPattern = VALID_VALUE_NUMBERS;
					if (numberPattern.matcher(expected).matches() && (numberPattern.matcher(value).matches()))
					{
						return isFulfilledNumber(value, expected); 
					}
					else if (isValidDateTimestamp(expected) && isValidDateTimestamp(value)) 
					{ 
						return isFulfilledDateTimestamp(value, expected); 
					}
					else { return isFulfilledString(value, expected); }
				}
			
			case NOT_EQUAL:
				// Mirror of EQUAL for nulls; the helpers below switch on this operator and apply
				// the negated test.
				if ((value == null) && (expected == null)) 
				{ 
					return false; 
				}
				else if ((value == null) || (expected == null)) 
				{ 
					return true; 
				}
				else 			
				{ 
					Pattern numberPattern = VALID_VALUE_NUMBERS;
					if (numberPattern.matcher(expected).matches() && (numberPattern.matcher(value).matches()))
					{
						return isFulfilledNumber(value, expected); 
					}
					else if (isValidDateTimestamp(expected) && isValidDateTimestamp(value)) 
					{ 
						return isFulfilledDateTimestamp(value, expected); 
					}
					else { return isFulfilledString(value, expected); }										
				}
				
			// Lists are tried before ranges; the two cannot overlap because a range has no comma
			// and every list pattern needs one.
			case IN:
				if (value == null) { return false; }
				else 
				{ 
					if (VALID_VALUE_IN_LIST_NUMBERS.matcher(expected).matches() || isValidListDateTimestamp(expected) ||
					     VALID_VALUE_IN_LIST_STRING.matcher(expected).matches()) 
					{ 
						return isFulfilledInList(value, expected); 
					} 
					else if (VALID_VALUE_IN_RANGE_NUMBERS.matcher(expected).matches() || isValidRangeDateTimestamp(expected)) 
					{
						return isFulfilledInRange(value, expected);
					}
					else 
					{
						assert(false);
						return true;
					}
				}
				
			case GROUP_BY:
				return true;				
								
			default: 
				return false;	
		}
	}
	
	/**
	 * Prerequisite: isValidRangeDateTimestamp(expected) || VALID_VALUE_IN_RANGE_NUMBERS.matcher(expected).matches()
	 */
	private boolean isFulfilledInRange(String value, String expected)
	{
		assert((value != null) && (expected != null));		
		
		// Both bounds are inclusive: value "5" against "1 - 5" compares 5 with 1 and with 5 and
		// returns true, while "5.5" returns false.
		Matcher matcherNumber = VALID_VALUE_IN_RANGE_NUMBERS.matcher(expected);
		Matcher matcherDateTimestamp = VALID_VALUE_IN_RANGE_DATE_TIMESTAMP.matcher(expected);
		
		boolean isNumber = matcherNumber.matches();
		boolean isDateTimestamp = matcherDateTimestamp.matches();
		
		if (!isNumber && !isDateTimestamp) { return false; }
		
		if (isNumber)
		{
			// A text value against a numeric range yields false here rather than reaching the
			// Double constructor.
			if (!VALID_VALUE_NUMBERS.matcher(value.trim()).matches()) { return false; }
			Double doubleValue = new Double(value.trim()); 			
            assert(matcherNumber.groupCount() > 4);
			Double first = new Double(matcherNumber.group(1).trim()); 
			Double second = new Double(matcherNumber.group(4).trim());
			
			return ((doubleValue.compareTo(first) >= 0) && (doubleValue.compareTo(second) <= 0));
		}
		else 
		{
			try 
			{ 
				Matcher matcherValue = VALID_VALUE_DATE_TIMESTAMP.matcher(value.trim());
				if (!matcherValue.matches()) { return false; }
				// A date-only value parses to the start of its day, so against a timestamp bound
				// it compares as midnight.
				Date valueAsDate = convertToDate(matcherValue);
				
				assert(matcherDateTimestamp.groupCount() > 5);
				// Fresh matchers are passed here; convertToDate runs matches() itself, which is
				// what fills their groups.
				Date first = convertToDate(VALID_VALUE_DATE_TIMESTAMP.matcher(matcherDateTimestamp.group(1).trim()));
				Date second = convertToDate(VALID_VALUE_DATE_TIMESTAMP.matcher(matcherDateTimestamp.group(5).trim()));
				
				return ((valueAsDate.compareTo(first) >= 0) && (valueAsDate.compareTo(second) <= 0));
			}
			catch (java.text.ParseException e) { assert(false); }
			assert(false);
			return false;
		}						
	}
	
	/**
	 * Prerequisite: isValidListDateTimestamp(expected) || VALID_VALUE_IN_LIST_NUMBERS.matcher(expected).matches() || 
	 * 			 	 VALID_VALUE_IN_LIST_STRING.matcher(expected).matches()
	 */
	private boolean isFulfilledInList(String value, String expected)
	{
		assert((value != null) && (expected != null));
		
		// The item kind is decided once for the whole list: numbers first, then parseable dates,
		// else strings; "1, 2" also matches the string list pattern but is compared numerically.
		boolean isNumber = VALID_VALUE_IN_LIST_NUMBERS.matcher(expected).matches();
		boolean isDateTimestamp = isValidListDateTimestamp(expected);		
		
		String [] valuesToCheck = expected.split(",");
		boolean fulfilled = false;
		// Stops at the first match: value "2" against "1, 2, 3" fails on 1, succeeds on 2 and
		// never looks at 3.
		for (int counter = 0; !fulfilled && (counter < valuesToCheck.length); counter++) 			
		{ 
			if (isNumber) { fulfilled = VALID_VALUE_NUMBERS.matcher(value.trim()).matches() && isFulfilledNumber(value, valuesToCheck[counter].trim()); } 
			else if (isDateTimestamp) { fulfilled = isFulfilledDateTimestamp(value, valuesToCheck[counter].trim()); }
			else { fulfilled = isFulfilledString(value, valuesToCheck[counter].trim()); }
		}
		return fulfilled;
	}
	
	/**
	 * Prerequisite: value != null && expected != null
	 */
	private boolean isFulfilledString(String value, String expected)
	{
		assert((value != null) && (expected != null));
		// Compares trimmed text exactly, case included; only EQUAL, IN and NOT_EQUAL are handled
		// and any other operator throws.
		switch(this)
		{
			case EQUAL: 	
			case IN: 	
				return value.trim().equals(expected.trim());				
				
			case NOT_EQUAL: 	
				return !value.trim().equals(expected.trim());
				
			default:
				throw new RuntimeException();
		}	
	}
	
	/**
	 * Prerequisite: value != null && expected != null
	 */
	private boolean isFulfilledNumber(String value, String expected)
	{
		assert((value != null) && (expected != null));
		
		// Both texts must parse as doubles, which every caller ensures with the number patterns;
		// Double.compareTo orders -0.0 below 0.0, so "-0" and "0" are not EQUAL here.
		Double doubleValue = new Double(value.trim()); 
		Double doubleExpected = new Double(expected.trim());
		
		switch(this)
		{
			case SMALLER: return doubleValue.compareTo(doubleExpected) == -1;
			case GREATER: return doubleValue.compareTo(doubleExpected) == 1;
			case EQUAL: 	
			case IN: 	
				return doubleValue.compareTo(doubleExpected) == 0;
				
			case NOT_EQUAL: return doubleValue.compareTo(doubleExpected) != 0;			
			
			default:
				throw new RuntimeException();
		}
	}
	
	/**
	 * Prerequisite: value != null && expected != null
	 */
	private boolean isFulfilledDateTimestamp(String value, String expected)
	{
		assert((value != null) && (expected != null));
	
		// Both sides are re-matched after trimming; a value that is not date-shaped yields false,
		// while a date-shaped but impossible one makes convertToDate throw and surfaces as
		// RuntimeException.
		Pattern datePattern = VALID_VALUE_DATE_TIMESTAMP;
		Matcher matcherExpected = datePattern.matcher(expected.trim());
		if (!matcherExpected.matches()) { return false; }
		Matcher matcherValue = datePattern.matcher(value.trim());
		if (!matcherValue.matches()) { return false; }		
		
		try 
		{ 
			Date expectedAsDate = convertToDate(matcherExpected);
			Date valueAsDate = convertToDate(matcherValue);
			switch(this)
			{
				case SMALLER: return valueAsDate.compareTo(expectedAsDate) == -1;
				case GREATER: return valueAsDate.compareTo(expectedAsDate) == 1;
				case EQUAL: 	
				case IN: 	
					return valueAsDate.compareTo(expectedAsDate) == 0;
					
				case NOT_EQUAL: return valueAsDate.compareTo(expectedAsDate) != 0;				
				
				default:
					throw new RuntimeException();
			}
		}
		catch (ParseException e) { throw new RuntimeException(e); }
	}
		
	/**
	 * Runs matches() itself so that unmatched matchers can be passed in; group 3 holds the time
	 * part, so its absence selects the date format, and either way the whole group 1 text is
	 * parsed under a lock on that format.
	 */
	private Date convertToDate(Matcher matcher) throws ParseException
	{			
		if (!matcher.matches()) { throw new ParseException("the date has an invalid format", 0); }
		if (matcher.group(3) == null) 
		{ 
			synchronized(DATE_FORMAT_TRX_DATE) { return DATE_FORMAT_TRX_DATE.parse(matcher.group(1)); }
		}
		else 
		{ 
			synchronized(DATE_FORMAT_TRX_TIMESTAMP) { return DATE_FORMAT_TRX_TIMESTAMP.parse(matcher.group(1)); }
		}			
	}

}
