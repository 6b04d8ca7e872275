/*
 * Turns one entry "name = function(args)" into a generator. The text before "(" picks an
 * AutoDataTypes constant, the text inside the parentheses goes to that generator's constructor,
 * and construction errors become ConfigurationException. isCopyType lets AutoData find generators
 * whose value comes from another variable.
 */
package com.brirodor.server.tools.testclient;

import com.brirodor.shared.configuration.ConfigurationException;

class AutoDataTypeFactory {

	static AutoDataType newInstance(String name, String data)
			throws ConfigurationException {

		AutoDataType type = null;
		name = name.trim();
		data = data.trim();
		// For "for(1, 10)", tstr becomes "for" and data "1, 10"; a value with no function name
		// before "(" or no closing ")" leaves type null and ends in the generic error below.
		if (data.endsWith(")"))
		{
			int idx = data.indexOf('(');
			if (idx > 0)
			{
				String tstr = data.substring(0, idx).trim();
				data = data.substring(idx + 1).trim();
				data = data.substring(0, data.length() - 1);
				try
				{
					// Uppercasing lets "uuid", "Uuid" and "UUID" all reach UUID; an unknown name
					// makes valueOf throw IllegalArgumentException.
					AutoDataTypes atype = AutoDataTypes.valueOf(tstr.toUpperCase());
					switch (atype)
					{
						case FOR: type = new AutoDataTypeFor(name, data); break;
						case RAND: type = new AutoDataTypeRand(name, data); break;
						case CONST: type = new AutoDataTypeConst(name, data); break;
						case LIST: type = new AutoDataTypeList(name, data); break;
						case COPY: type = new AutoDataTypeCopy(name, data); break;
						case TIME: type = new AutoDataTypeTime(name, data); break;
						case DATETIME: type = new AutoDataTypeDateTime(name, data); break;
						case GUID:
						case UUID: type = new AutoDataTypeGuid(name, data); break;
						case ID: type = new AutoDataTypeId(name, data); break;
					}
				}
				catch (NumberFormatException ex)
				{
					throw new ConfigurationException(
							"invalid configuration '"+name+" = "+data+"'");
				}
				catch (IllegalArgumentException ex)
				{
					throw new ConfigurationException(
							"invalid configuration for '"+name+"': unknown function '"+tstr+"'");
				}
				catch (IllegalStateException ex)
				{
					throw new ConfigurationException(
							"invalid configuration '"+name+" = "+data+"'");
				}
			}
		}
		if (type == null)
		{
			throw new ConfigurationException("invalid configuration '"+name+" = "+data+"'");
		}
		return type;
	}

	static boolean isCopyType(final AutoDataType type)
	{
		return (type instanceof AutoDataTypeCopy);
	}
}
