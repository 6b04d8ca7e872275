/*
 * Renders a transaction as text by first building a small DOM of its variables, shaped as
 * Variables > Var > Name, Value, and then running an XSLT stylesheet from a file over that DOM.
 * Which variables go in is fixed at construction or, when none are given, taken from the
 * transaction's value keys at write time, optionally sorted. Each instance holds one transformer,
 * document builder and string writer created by initialize(), and copy() calls initialize() again
 * so a copy gets its own. The output encoding comes from the stylesheet, so setCharset does
 * nothing and writePrefix fills the ${ENCODING} placeholder from it.
 */
package com.brirodor.server.io.xml;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;
import com.brirodor.shared.io.SimpleStringWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XsltXmlTransactionWriter extends AbstractTransactionStringWriter {

	private static final String XML_TAG_VARIABLES = "Variables";

	private static final String XML_TAG_VAR = "Var";

	private static final String XML_TAG_NAME = "Name";

	private static final String XML_TAG_VALUE = "Value";

	private static final String[] EMPTY_ARRAY = new String[] {};

	private final TransformerFactory mXsltTransformerFactory;

	private final DocumentBuilderFactory mDocBuilderFactory;

	private final File mXsltFile;

	private final String[] mVariables;

	private final String mPrefix;

	private final String mPostfix;

	private XsltErrorListener mXsltErrorListener;

	private Transformer mXsltTransformer;

	private DocumentBuilder mDocBuilder;

	private SimpleStringWriter mStringWriter;

	/**
	 * Default CTOR - all variables are used from the {@link Transaction#values}.
	 */
	public XsltXmlTransactionWriter(final String name, final String xsltDefinitionFile, final String encoding) throws ConfigurationException {
		this(name, xsltDefinitionFile, encoding, null, null);
	}

	/**
	 * CTOR to define which variables are used.
	 * 
	 * @param variables
	 *          If null or empty, all <code>variables</code> from the <code>transaction</code> are used.
	 */
	public XsltXmlTransactionWriter(final String name, final String xsltDefinitionFile, final String encoding, final String prefix, final String postfix, final String... variables) throws ConfigurationException {
		super(encoding);
		mXsltFile = new File(xsltDefinitionFile);
		if (!mXsltFile.isFile()) {
			throw new ConfigurationException("unknown file '" + xsltDefinitionFile + "'");
		}
		registerResource(new FileResource(xsltDefinitionFile));
		try {
			mXsltErrorListener = new XsltErrorListener();
			mXsltTransformerFactory = TransformerFactory.newInstance();
			mXsltTransformerFactory.setErrorListener(mXsltErrorListener);
			mDocBuilderFactory = DocumentBuilderFactory.newInstance();
			// A null array becomes the empty array, and an empty list means toString uses every
			// transaction variable. The three-argument constructor's two nulls fill prefix and
			// postfix, so the varargs array it passes is empty rather than null.
			mVariables = (variables == null) ? EMPTY_ARRAY : variables;
			mPrefix = prefix;
			mPostfix = postfix;
			initialize();
			// An output encoding declared in the stylesheet overrides the encoding given to the
			// superclass. For example, xsl:output encoding="ISO-8859-1" sets mCharset to
			// ISO-8859-1.
			if (mXsltTransformer.getOutputProperty("encoding") != null) {
				mCharset = mXsltTransformer.getOutputProperty("encoding");
			}
		} catch (final TransformerException e) {
			throw new ConfigurationException("could not parse file '" + xsltDefinitionFile + "' because of: " + e.getMessageAndLocation());
		} catch (final TransformerFactoryConfigurationError e) {
			throw new ConfigurationException(e.getMessage());
		} catch (final ParserConfigurationException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}

	@Override
	public XsltXmlTransactionWriter copy() {
		final XsltXmlTransactionWriter writer = (XsltXmlTransactionWriter) super.copy();
		try {
			writer.mXsltErrorListener = mXsltErrorListener.copy();
			writer.initialize();
		} catch (final TransformerException e) {
			throw new RuntimeException(e);
		} catch (final ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		return writer;
	}

	@Override
	public String toString(Transaction transaction) throws IOException {
		// Only explicitly configured variables are marked consumed; when the list is empty, the
		// fallback below reads all keys without marking them. For example, with values {b=2, a=1}
		// and sorting on, vars becomes [a, b]; with sorting off, the map's own key order is used.
		for (final String var : mVariables) {
			transaction.setConsumed(var);
		}
		final String[] vars = mVariables.length > 0 ? mVariables : ((mSortedVariables ? new TreeSet<String>(transaction.getValues().keySet()) : transaction.getValues().keySet()).toArray(EMPTY_ARRAY));
		try {
			final Document doc = createVariablesXml(transaction, vars);
			final DOMSource domSource = new DOMSource(doc);
			// The writer is reused, so it must be reset before each transform to keep output from
			// piling up across calls.
			mStringWriter.reset();
			final StreamResult streamResult = new StreamResult(mStringWriter);
			mXsltTransformer.transform(domSource, streamResult);
			return mStringWriter.toString();
		} catch (final TransformerException e) {
			throw new IOException("error generating xml: " + e.getMessage());
		}
	}

	@Override
	public void writePrefix(Writer writer) throws IOException {
		if (mPrefix != null) {
			// With mCharset set to UTF-16, a prefix containing encoding="${ENCODING}" is written
			// as encoding="UTF-16", and a null charset falls back to UTF-8. Nothing is written
			// when the prefix is null.
			writer.write(mPrefix.replace("${ENCODING}", (mCharset == null) ? "UTF-8" : mCharset));
		}
	}

	@Override
	public void writePostfix(Writer writer) throws IOException {
		if (mPostfix != null) {
			writer.write(mPostfix);
		}
		// Flushes even when there is no postfix.
		writer.flush();
	}

	@Override
	public void setLogPrefix(String logPrefix) {
		super.setLogPrefix(logPrefix);
		mXsltErrorListener.setLogPrefix(logPrefix);
	}

	@Override
	public void setCharset(String charset) {
		// ignored: set charset via XSLT
	}

	private void initialize() throws TransformerException, ParserConfigurationException {
		mXsltTransformer = mXsltTransformerFactory.newTransformer(new StreamSource(mXsltFile));
		mXsltTransformer.setErrorListener(mXsltErrorListener);
		mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
		mStringWriter = new SimpleStringWriter();
	}

	/**
	 * Variables whose value is null are skipped entirely, so no empty Var element appears; the
	 * others get their value's toString() as text. For vars [a] with a=1, the result is Variables,
	 * then Var, then Name "a" and Value "1".
	 */
	private Document createVariablesXml(final Transaction transaction, final String[] variables) {
		final Document doc = mDocBuilder.newDocument();
		final Element rootElement = doc.createElement(XML_TAG_VARIABLES);
		doc.appendChild(rootElement);
		for (final String var : variables) {
			final Object value = transaction.getValue(var);
			if (value != null) {
				final Element varElement = doc.createElement(XML_TAG_VAR);
				rootElement.appendChild(varElement);
				final Element varNameElement = doc.createElement(XML_TAG_NAME);
				varElement.appendChild(varNameElement);
				varNameElement.appendChild(doc.createTextNode(var));
				final Element varValueElement = doc.createElement(XML_TAG_VALUE);
				varElement.appendChild(varValueElement);
				varValueElement.appendChild(doc.createTextNode(value.toString()));
			}
		}
		return doc;
	}

}
