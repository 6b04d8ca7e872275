/*
 * Turns XML input into a transaction in two stages: an XSLT stylesheet loaded from a file rewrites
 * the incoming document, and the resulting text goes to a child XsltDefaultXmlTransactionReader
 * that fills the transaction. The constructor compiles the stylesheet into one transformer and
 * creates one reusable string writer per instance, and copy() builds fresh ones for the copy, so
 * the two objects do not share transformation state. Both public read methods lead into the
 * private read, which resets the writer, transforms, optionally traces the result and delegates.
 */
package com.brirodor.server.io.xml;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;
import com.brirodor.shared.io.SimpleStringWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltXmlTransactionReader extends AbstractTransactionReader {

	private final static Logger LOG = Logger.getLogger(XsltXmlTransactionReader.class);

	private final TransformerFactory mXsltTransformerFactory;

	private final File mXsltFile;

	private TransactionReader mDefaultXmlReader;

	private XsltErrorListener mXsltErrorListener;

	private javax.xml.transform.Transformer mXsltTransformer;

	private SimpleStringWriter mStringWriter;

	/**
	 * Fails fast with a ConfigurationException when the path is not a regular file, before any
	 * XSLT work is done. A stylesheet that cannot be compiled also becomes a
	 * ConfigurationException, carrying the parser's message and location.
	 */
	public XsltXmlTransactionReader(final String xsltDefinitionFile) throws ConfigurationException {
		mXsltFile = new File(xsltDefinitionFile);
		if (!mXsltFile.isFile()) {
			throw new ConfigurationException("unknown file '" + xsltDefinitionFile + "'");
		}
		registerResource(new FileResource(xsltDefinitionFile));

		try {
			mDefaultXmlReader = new XsltDefaultXmlTransactionReader();
			registerChild(mDefaultXmlReader);
			mXsltErrorListener = new XsltErrorListener();
			mXsltTransformerFactory = TransformerFactory.newInstance();
			// The same listener is attached to both the factory and the transformer. Compile-time
			// and transform-time messages therefore go through one listener, whose log prefix
			// setLogPrefix keeps in step.
			mXsltTransformerFactory.setErrorListener(mXsltErrorListener);
			try {
				// block external DTDs and entities in the incoming XML
				mXsltTransformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (final IllegalArgumentException e) {
				// attribute not supported by this transformer implementation
			}
			mXsltTransformer = mXsltTransformerFactory.newTransformer(new StreamSource(mXsltFile));
			mXsltTransformer.setErrorListener(mXsltErrorListener);
			mStringWriter = new SimpleStringWriter();
		} catch (final TransformerConfigurationException e) {
			throw new ConfigurationException("could not parse file '" + xsltDefinitionFile + "' because of: " + e.getMessageAndLocation());
		} catch (final TransformerFactoryConfigurationError e) {
			throw new ConfigurationException(e.toString());
		}
	}

	@Override
	public XsltXmlTransactionReader copy() {
		// After the superclass copy, the inner reader, error listener, transformer and string
		// writer are all replaced, and the new inner reader is registered as a child of the copy.
		// The transformer is recompiled from the same file using this object's factory. Checked
		// transformer errors become unchecked here because copy() declares no exceptions.
		final XsltXmlTransactionReader reader = (XsltXmlTransactionReader) super.copy();
		try {
			reader.mDefaultXmlReader = mDefaultXmlReader.copy();
			reader.registerChild(reader.mDefaultXmlReader);
			reader.mXsltErrorListener = mXsltErrorListener.copy();
			reader.mXsltTransformer = mXsltTransformerFactory.newTransformer(new StreamSource(mXsltFile));
			reader.mXsltTransformer.setErrorListener(reader.mXsltErrorListener);
			reader.mStringWriter = new SimpleStringWriter();
		} catch (final TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (final TransformerFactoryConfigurationError e) {
			throw new RuntimeException(e);
		}
		return reader;
	}

	@Override
	public void setLogPrefix(String logPrefix) {
		super.setLogPrefix(logPrefix);
		mXsltErrorListener.setLogPrefix(logPrefix);
	}

	@Override
	public void read(InputStream in, Transaction transaction) throws DataFormatException, IOException {
		read(new StreamSource(in), transaction);
	}

	@Override
	public void read(String str, Transaction transaction) throws DataFormatException, IOException {
		// Null or empty text is ignored and leaves the transaction unchanged.
		if ((str == null) || (str.isEmpty())) {
			return;
		} else {
			read(new StreamSource(new StringReader(str)), transaction);
		}
	}

	private void read(StreamSource streamSource, Transaction transaction) throws DataFormatException, IOException {
		// The writer is reused across calls, so it must be reset first; otherwise the output of
		// the previous document would come before this one. The inner reader parses the
		// transformed text, not the original input.
		mStringWriter.reset();
		try {
			mXsltTransformer.transform(streamSource, new StreamResult(mStringWriter));
		} catch (final TransformerException e) {
			throw new IOException("error parsing xml: " + e.getMessage());
		}
		final String result = mStringWriter.toString();
		if (LOG.isTraceEnabled()) {
			LOG.log(mLogPrefix, LogCode.DBG_TRACE, new Object[] { "result of the XSL transformation:\n" + result });
		}
		mDefaultXmlReader.read(result, transaction);
	}

}
