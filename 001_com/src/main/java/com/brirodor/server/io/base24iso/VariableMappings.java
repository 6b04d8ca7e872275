/*
 * Builds one variable mapping from a configuration entry whose key is the variable or section name
 * and whose value is a comma list: ISO index, M/C flag, then an optional type. The elements are
 * checked in order and the first problem throws ConfigurationException. Two elements give a simple
 * mapping; a third picks a token or tag mapping, which also needs a ByteArray-valued ISO field and
 * a profile section named after the key.
 */
package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.iso8583.IsoFieldDescription;
import com.brirodor.dataformat.iso8583.IsoFieldFactory;
import com.brirodor.dataformat.tags.LTVField;
import com.brirodor.dataformat.tags.TLVField;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

class VariableMappings {
	
	// this is a pure static class, no instances should exist
	private VariableMappings() {}

	static VariableMapping newInstance(Configuration sectionConfig, String key, IsoFieldFactory mfiso8583) throws ConfigurationException {
		
		final String[] csv = sectionConfig.getTrimmedCsvValuesWithEmptyStrings(key);
		// Only the index element is checked for emptiness here; the flag is validated further
		// down.
		if (csv == null || csv.length == 0 || csv[0].isEmpty()) {
			throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": missing value");
		} else if (csv.length < 2) {
			throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": requires at least 2 elements: the ISO index and the mandatory/conditional (M/C) flag");
		}

		int isoIndex = 0;
		try {
			isoIndex = Integer.parseInt(csv[0]);
		} catch (NumberFormatException ex) {
			throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": ISO index '" + csv[0] + "' is not numerical");
		}
		// Example: with a field count of 128, index 0 or 129 is rejected and 1 to 128 pass.
		if (isoIndex < 1 || isoIndex > mfiso8583.getFieldCount()) {
			throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": ISO index '" + csv[0] + "' must be between 1 and " + mfiso8583.getFieldCount());
		}
		
		// Only the first letter counts, after upper-casing: "Mandatory" gives true, "cond" gives
		// false, "X" is rejected.
		String mcValue = csv[1].toUpperCase();
		if (!(mcValue.startsWith("M") || mcValue.startsWith("C"))) {
			throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": invalid mandatory/conditional (M/C) flag");
		}
		boolean isMandatory = mcValue.startsWith("M");

		// A key such as ${NAME} with index 35 and flag M is rejected with a hint to write NAME =
		// 35, M, TOKEN instead.
		if (key.startsWith("${") && key.endsWith("}"))
			throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": the syntax ${...} for BASE24 tokens is no longer supported. Please set " + key.substring(2, key.length() - 1) + " = " + isoIndex + ", " + mcValue + ", TOKEN");

		if (csv.length == 2) {
			return new SimpleVariableMapping(key, isoIndex, isMandatory);
		} else {
			boolean isBase24Token = false;
			boolean isTLV = false;
			boolean isLTV = false;
			// The type also matches by prefix, tried as TOKEN, then LTV, then TLV, so "tlv2"
			// counts as TLV; elements after the third are ignored.
			String typeValue = csv[2].toUpperCase();
			if (typeValue.startsWith("TOKEN"))
				isBase24Token = true;
			else if (typeValue.startsWith("LTV"))
				isLTV = true;
			else if (typeValue.startsWith("TLV"))
				isTLV = true;
			else
				throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": invalid mapping type, accepted values are TOKEN, LTV and TLV");

			IsoFieldDescription fieldDescription = mfiso8583.getFieldDescription(isoIndex);
			// Token and tag mappings work on raw bytes, so the field's value type must be
			// ByteArray or a subtype of it.
			if (!ByteArray.class.isAssignableFrom(fieldDescription.getValueType())) {
				throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": '" + (isBase24Token ? "TOKEN" : (isLTV ? "LTV" : "TLV")) + "' requires the field '" + isoIndex
						+ "' to be defined as 'b' in " + mfiso8583.getIniFileName());
			}
			
			// The tag layout comes from a profile section whose name is the mapping key itself.
			Configuration tagMappingConfig = Configuration.valueOf(sectionConfig.getProfile(), key);
			if (!tagMappingConfig.existsSection()) {
				throw new ConfigurationException("invalid " + sectionConfig.getParameter(key) + ": cannot find section [" + key + "]");
			}

			if (isBase24Token) {
				return new Base24TokenVariableMapping(tagMappingConfig, isoIndex, isMandatory);
			} else if (isLTV) {
				// LTV and TLV share TagVariableMapping and differ only in the composite built from
				// the section and the factory's character encoding.
				return new TagVariableMapping(key, isoIndex, isMandatory, new LTVField(tagMappingConfig, mfiso8583.getCharEncoding()));
			} else {
				return new TagVariableMapping(key, isoIndex, isMandatory, new TLVField(tagMappingConfig, mfiso8583.getCharEncoding()));
			}

		}

	}

}
