/*
 * Helpers for fixed-position fields: getFroms turns a pattern with '{length}' or
 * '{length:default}' placeholders into character ranges, and split cuts a string along the ranges
 * getFroms returns. mask2Format separately rewrites '{index}' masks into positional format
 * strings.
 */
package com.brirodor.server.plugin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginUtils
{
	/**
	 * A half-open range [beginIndex, endIndex) of the input, with an optional default that split
	 * uses when the input ends before beginIndex.
	 */
	public static class FromElement
	{
		protected int beginIndex;
		protected int endIndex;
		protected String def;

		public FromElement(int beginIndex, int endIndex, String def) {
			this.beginIndex = beginIndex;
			this.endIndex = endIndex;
			this.def = def;
		}

		public int getLength() {
			return endIndex - beginIndex;
		}

		@Override
		public String toString() {
			return beginIndex + "->" + endIndex + (def==null?"":":"+def);
		}
	}

	private final static Pattern FROM_PATTERN = Pattern.compile("([^\\{]*)\\{(\\d+)(:(.+?))?\\}");
	public static FromElement[] getFroms(String aFrom) throws IllegalArgumentException
	{
		// Escaped braces become single control characters so the pattern does not take them for
		// placeholders; each still counts as one prefix character.
		aFrom = aFrom.replace("\\{", "\0").replace("\\}", "\1");
		Matcher m = FROM_PATTERN.matcher(aFrom);
		List<FromElement> froms = new ArrayList<PluginUtils.FromElement>(9);
		int offset = 0;
		// Each match is a literal prefix, which skips that many input characters, followed by a
		// field of the given length: 'ab{3}-{2:xy}' gives 2->5 and 6->8:xy. Text after the last
		// placeholder is ignored.
		while(m.find()) {
			int start = offset+m.group(1).length();
			int length = Integer.parseInt(m.group(2));
			int end = start + length;
			String def = m.group(4);
			if(def != null && def.length() != length) {
				throw new IllegalArgumentException("Mismatch at element "+froms.size()+" between specified length ("+length+") and length of default ("+def.length()+")");
			}
			froms.add(new FromElement(start, end, def));
			offset = end;
		}
		return froms.toArray(new FromElement[froms.size()]);
	}

	/**
	 * Regular expression - matches mask specifiers in braces, e.g. '{0}', '{0:10}' or '{0:10:x}'.
	 */
	private static final Pattern MASK_SPECIFIER_PATTERN =
			Pattern.compile("\\{(\\d+)(?:\\:(\\d+)(?:\\:(.)){0,1}){0,1}\\}");

	public static String mask2Format(String aMask) {
		/*
			converts a mask (e.g. '{0:10:0}-{1}') to a format (e.g. '%1$10[0]s-%2$s')
		 */
		Matcher myMatcher = MASK_SPECIFIER_PATTERN.matcher(aMask);
		final int myMaskLength = aMask.length();
		StringBuilder myResult = new StringBuilder(myMaskLength);
		// Copies literal text between matches and replaces each specifier, so 'ID{2}' becomes
		// 'ID%3$s'; a width and a bracketed fill character go in before the 's'.
		for (int i = 0; i < myMaskLength; ) {
			if (!myMatcher.find(i)) {
				myResult.append(aMask.substring(i));
				break;
			}
			final int myStart = myMatcher.start();
			final int myEnd = myMatcher.end();
			if (myStart != i)
				myResult.append(aMask.substring(i, myStart));
			i = myEnd;
			// Mask indices start at 0, while format argument indices start at 1.
			final int myIndex = Integer.parseInt(myMatcher.group(1)) + 1;
			myResult.append('%').append(myIndex).append('$');
			final String myTotalLengthSpecifier = myMatcher.group(2);
			if (myTotalLengthSpecifier != null) {
				myResult.append(myTotalLengthSpecifier);
				final String myFillCharacter = myMatcher.group(3);
				if (myFillCharacter != null)
					myResult.append('[').append(myFillCharacter).append(']');
			}
			myResult.append('s');
		}
		// Turns escaped braces in the mask into plain braces.
		return myResult.toString()
				.replace("\\{", "{")
				.replace("\\}", "}");
	}
	
	/**
	 * With the ranges 2->5 and 6->8:xy, the input 'abcd' yields 'cd' and 'xy': a field that is
	 * only partly present is cut short, not replaced by its default.
	 */
	public static String[] split(String aString, FromElement[] aFromCollection)
	{
		final int myLength = aFromCollection.length;
		final String[] myValues = new String[myLength];
		for (int i = 0; i < myLength; i += 1) {
			if (aFromCollection[i].beginIndex >= aString.length()) {
				if (aFromCollection[i].def != null) {
					myValues[i] = aFromCollection[i].def;
				}
				else {
					myValues[i] = "";
				}
			}
			else {
				int myEnd = aFromCollection[i].endIndex;
				if (myEnd > aString.length()) {
					myEnd = aString.length();
				}
				myValues[i] = aString.substring(aFromCollection[i].beginIndex, myEnd);
			}
		}
		return myValues;
	}
	
}
