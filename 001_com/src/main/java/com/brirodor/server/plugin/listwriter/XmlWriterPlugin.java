/*
 * Supplies XML formatting to the file-writer base: files get an ".xml" extension and an XSLT-based
 * transaction writer. That writer is either a default one or one built from a configured template
 * file, with an optional header and footer.
 */
package com.brirodor.server.plugin.listwriter;

import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionWriter;
import com.brirodor.server.io.xml.XsltXmlTransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Allows to write data to XML.
 */
public class XmlWriterPlugin extends AbstractFileWriterPlugin {

	// configuration
	private static final String CFG_VARIABLES = "Variables";
	private static final String CFG_XML_TEMPLATE = "XmlTemplate";
	private static final String CFG_XML_ENCODING = "XmlEncoding";
	private static final String CFG_XML_FILE_HEADER = "XmlFileHeader";
	private static final String CFG_XML_FILE_FOOTER = "XmlFileFooter";
	private static final String CFG_SORTEDVARIABLES = "SortedVariables";

	// constants
	private static final String XML_EXTENSION = ".xml";
	private static final String PLACEHOLDER_ENCODING = "${ENCODING}";
	private static final String PLACEHOLDER_PLUGIN = "${PLUGIN}";
	private static final String PLACEHOLDER_PROJECT = "${PROJECT}";

	public XmlWriterPlugin(final PluginConfiguration _configuration) throws ConfigurationException, InterruptedException {
		super(_configuration);
	}

	/**
	 * Checks the encoding and template file at configuration time, builds the writer, and
	 * registers the writer's resources with this plugin.
	 */
	@Override
	protected TransactionWriter createTrxStreamWriter(final PluginConfiguration _configuration) throws ConfigurationException {
		final String[] dataItems = _configuration.getTrimmedCsvValues(CFG_VARIABLES);
		String xmlEncoding = _configuration.getTrimmedValue(CFG_XML_ENCODING, "UTF-8");
		// Encoding a sample string checks that the JVM supports the encoding name; an unsupported
		// one becomes a ConfigurationException.
		try {
			"test".getBytes(xmlEncoding);
		} catch (final UnsupportedEncodingException _ex) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_XML_ENCODING) + ": " + xmlEncoding);
		}
		String xmlHeader = _configuration.getTrimmedUnescapeUnicodeValue(CFG_XML_FILE_HEADER);
		// The ${ENCODING}, ${PLUGIN} and ${PROJECT} placeholders are replaced once here and a
		// newline is appended. With the default encoding, encoding="${ENCODING}" becomes
		// encoding="UTF-8".
		if (xmlHeader != null) {
			xmlHeader = xmlHeader.replace(PLACEHOLDER_ENCODING, xmlEncoding);
			xmlHeader = xmlHeader.replace(PLACEHOLDER_PLUGIN, getName());
			xmlHeader = xmlHeader.replace(PLACEHOLDER_PROJECT, getServerProject());
			xmlHeader += '\n';
		}
		// The footer is used as configured, without placeholder replacement.
		String xmlFooter = _configuration.getTrimmedUnescapeUnicodeValue(CFG_XML_FILE_FOOTER);
		final String templateFile = _configuration.getTrimmedValue(CFG_XML_TEMPLATE);
		// A configured template must name an existing regular file.
		if (templateFile != null && !new File(templateFile).isFile()) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_XML_TEMPLATE) + ": '" + templateFile + "' is no valid file");
		}
		// Without XmlTemplate the default writer is used; with one, the writer also receives the
		// plugin name and template path.
		final TransactionWriter result = templateFile == null
				? new XsltDefaultXmlTransactionWriter(xmlEncoding, xmlHeader, xmlFooter, dataItems)
						: new XsltXmlTransactionWriter(getName(), templateFile, xmlEncoding, xmlHeader, xmlFooter, dataItems);

		// SortedVariables defaults to false.
		result.setSortedVariables(_configuration.getValue(CFG_SORTEDVARIABLES, false));
		for (final Resource resource : result.getResources()) {
			registerResource(resource);
		}
		return result;
	}

	@Override
	protected String getFileExtension() {
		return XML_EXTENSION;
	}
}
