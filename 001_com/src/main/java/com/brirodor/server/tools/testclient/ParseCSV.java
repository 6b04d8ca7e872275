package com.brirodor.server.tools.testclient;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------
//class ParseCSV
//--------------------------------------------------------------------

/**
 * Splits a function's argument list such as "a, b, c" into its trimmed values. A value may be
 * enclosed in double quotes to hold commas; a doubled quote inside stands for one quote.
 */
class ParseCSV {

	/**
	 * Returns the values, or null for null or blank input and for an unterminated quote.
	 */
	static String[] getValues(final String csv)
	{
		if (csv == null || csv.trim().length() == 0)
		{
			return null;
		}
		final List<String> values = new ArrayList<String>();
		final StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int n = 0; n < csv.length(); n++)
		{
			final char c = csv.charAt(n);
			if (quoted)
			{
				if (c != '"')
				{
					sb.append(c);
				}
				else if (n + 1 < csv.length() && csv.charAt(n + 1) == '"')
				{
					sb.append(c);
					n++;
				}
				else
				{
					quoted = false;
				}
			}
			else if (c == '"')
			{
				quoted = true;
			}
			else if (c == ',')
			{
				values.add(sb.toString().trim());
				sb.setLength(0);
			}
			else
			{
				sb.append(c);
			}
		}
		if (quoted)
		{
			return null;
		}
		values.add(sb.toString().trim());
		return values.toArray(new String[values.size()]);
	}
}
