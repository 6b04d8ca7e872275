package com.brirodor.server.rsc.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads XML texts and files into {@link CmdEntry} trees and writes such trees into files (UTF-8).
 * An instance is not thread safe.
 */
public class XmlParser {

	private final DocumentBuilder mBuilder;

	public XmlParser() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		factory.setCoalescing(true);
		mBuilder = factory.newDocumentBuilder();
		mBuilder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e) {
			}
			@Override
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
			@Override
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
	}

	public CmdEntry parse(String xml) throws IOException {
		if (xml == null) throw new IOException("no xml data");
		return parse(new InputSource(new StringReader(xml)));
	}

	public CmdEntry parse(File file) throws IOException {
		return parse(new InputSource(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))));
	}

	/**
	 * Reads a file of the older layout, which was written in ISO-8859-1 whatever its XML
	 * declaration says (so that it fails to parse as UTF-8).
	 */
	public CmdEntry parseOldFile(File file) throws IOException {
		return parse(new InputSource(new StringReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1))));
	}

	/**
	 * Writes the given tree as XML file (UTF-8).
	 */
	public void write(File file, CmdEntry entry) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		entry.append(sb, "");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(sb.toString());
		}
	}

	private CmdEntry parse(InputSource source) throws IOException {
		try {
			Element root = mBuilder.parse(source).getDocumentElement();
			return toCmdEntry(root);
		} catch (SAXException e) {
			throw new IOException("invalid xml: " + e.getMessage(), e);
		} finally {
			mBuilder.reset();
		}
	}

	private static CmdEntry toCmdEntry(Element element) {
		NodeList nodes = element.getChildNodes();
		boolean hasElements = false;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				hasElements = true;
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		// an element with child elements has no text of its own, an empty element has no text
		CmdEntry entry = new CmdEntry(element.getTagName(), (hasElements || text.length() == 0) ? null : text.toString());
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				entry.addChild(toCmdEntry((Element) node));
			}
		}
		return entry;
	}

}
