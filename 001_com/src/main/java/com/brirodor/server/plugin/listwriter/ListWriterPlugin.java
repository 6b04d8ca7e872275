/*
 * Supplies CSV formatting to the file-writer base: files get a ".csv" extension and a
 * CsvTransactionWriter built from the configured column list, separator, string delimiter and
 * charset.
 */
package com.brirodor.server.plugin.listwriter;

import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.csv.CsvTransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.nio.charset.Charset;

/**
 * Allows to write data to CSV lists.
 */
public class ListWriterPlugin extends AbstractFileWriterPlugin {

	// configuration
	private static final String CFG_VARIABLES = "Variables";
	private static final String CFG_SEP_CHAR = "SepChar";
	private static final String CFG_STR_DELIM = "StrDelim";
	private static final String CFG_CHARSET = "Charset";
	private static final String CFG_NO_CLIENT_ID = "NoClientId";

	// defaults
	private static final boolean DEF_NO_CLIENT_ID = false;

	// constants
	private static final String FIELDNAME_CLIENT_ID = "CLIENT_ID";
	private static final String CSV_EXTENSION = ".csv";

	public ListWriterPlugin(final PluginConfiguration _configuration) throws ConfigurationException, InterruptedException {
		super(_configuration);
	}

	/**
	 * Requires Variables. Unless NoClientId is true, a CLIENT_ID column is put first and the
	 * writer is told to fill it.
	 */
	@Override
	protected TransactionWriter createTrxStreamWriter(final PluginConfiguration _configuration) throws ConfigurationException {
		// variables
		String[] variables = _configuration.getTrimmedRequiredCsvValues(CFG_VARIABLES);
		final boolean noClientId = _configuration.getValue(CFG_NO_CLIENT_ID, DEF_NO_CLIENT_ID);
		if (!noClientId) {
			final String[] oldVariables = variables;
			// For example, Variables A,B becomes the columns CLIENT_ID,A,B.
			variables = new String[oldVariables.length + 1];
			variables[0] = FIELDNAME_CLIENT_ID;
			System.arraycopy(oldVariables, 0, variables, 1, oldVariables.length);
		}

		// csv settings
		final char sepChar = _configuration.getValue(CFG_SEP_CHAR, ',');
		final char strDelim = _configuration.getValue(CFG_STR_DELIM, '\"');
		// Defaults to ISO-8859-1. The name is checked here, so an unknown charset fails at
		// configuration time rather than when the first file is opened.
		final String charsetStr = _configuration.getTrimmedValue(CFG_CHARSET, "ISO-8859-1");
		try {
			// Charset.forName signals both illegal and unsupported names through subclasses of
			// IllegalArgumentException.
			Charset.forName(charsetStr);
		} catch (final IllegalArgumentException _ex) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_CHARSET) + ": unknown charset '" + charsetStr + "'");
		}
		return new CsvTransactionWriter(charsetStr, variables, sepChar, strDelim, false, false, !noClientId);
	}

	@Override
	protected String getFileExtension() {
		return CSV_EXTENSION;
	}
}
