/*
 * Turns an XML calculation request read from a stream into transactions for the child component,
 * and, when sendResponse is set, writes an XML response to the stream's output side. request()
 * runs a StAX pull parser whose current position is tracked by the nested Tag tree; each completed
 * Data element becomes one transaction handed to mChild.request(). The child answers through
 * response(), which appends one Data block per transaction to the same output stream, so
 * response() only works while request() has set mOutputStream and mCharset. finish() logs the
 * performance counters and clears that per-request state, which lets the next request() pass its
 * assertion.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.ProdInfoUtils;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.core.TransactionWithDefaulted;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A {@link Component} in a calculation service that reads an XML request from
 * an input stream, parses it and sends the {@link com.brirodor.server.core.Transaction}s it
 * represents to its child component. If its sendResponse property
 * is <code>true</code> it writes the response received from its child component
 * to the supplied output stream
 * 
 */
public class XmlStream2Transaction extends
		AbstractComponent<ComponentStream, Transaction> {

	/**
	 * Fixed tree of accepted element names; request() walks down it on start tags and back up
	 * through mParent on matching end tags, so the current constant always names the innermost
	 * open element.
	 */
	private enum Tag {

		/**
		 * Virtual parent of the document element; it has no tag of its own and is the state before
		 * any element is read.
		 */
		ROOT("Root", null),

		RSDECENG("RSDecEng", ROOT),

		/**
		 * The same local name appears under different parents (Id, Count, Name), which is fine
		 * because every lookup goes through the current element's own child map.
		 */
		VERSION("Version", RSDECENG), REQUESTCALC("RequestCalc", RSDECENG), REQUESTCALC_ID(
				"Id", REQUESTCALC), CUC("Project", REQUESTCALC), CUC_NAME(
				"Name", CUC), CUC_REVISION("Revision", CUC), CUC_COUNT("Count",
				CUC), DATA("Data", CUC), DATA_ID("Id", DATA), DATA_COUNT(
				"Count", DATA), VAR("Var", DATA), VAR_NAME("Name", VAR), VAR_VALUE(
				"Value", VAR);

		private final String mName;
		private final Tag mParent;
		/**
		 * Case-insensitive, so <data> or <DATA> resolve to the same constant as <Data>.
		 */
		private final Map<String, Tag> mChilds = new TreeMap<String, Tag>(
				String.CASE_INSENSITIVE_ORDER);

		/**
		 * Enum constants are built in declaration order, so every parent already exists and
		 * registers each child as that child is built.
		 */
		private Tag(String name, Tag parent) {
			mName = name;
			mParent = parent;
			if (mParent != null) {
				mParent.mChilds.put(mName, this);
			}
		}

		/**
		 * Returns null for names not allowed below this element; request() then skips the whole
		 * unknown element.
		 */
		private Tag getChild(String name) {
			return mChilds.get(name);
		}

		@Override
		public String toString() {
			// Builds a dotted path without the virtual root, e.g. VAR_NAME prints as
			// <RSDecEng>.<RequestCalc>.<Project>.<Data>.<Var>.<Name> and RSDECENG as just
			// <RSDecEng>.
			if (mParent == null || mParent == ROOT) {
				return "<" + mName + ">";
			}
			return mParent + ".<" + mName + ">";
		}
	}

	private static final String CFG_RESPONSE_ENCODING = "ResponseEncoding";

	private static final String CFG_NO_SERVER_VERSION = "NoServerVersion";

	private static final String CFG_XML_SEND_ERROR = "SendErrorXML";

	private static final boolean DEF_XML_SEND_ERROR = false;

	private static final String DEF_RESPONSE_ENCODING = "UTF-8";

	/*
	 * the current XML file format version
	 */
	private static final String XML_FORMAT_VERSION = "3.10";

	// server version sent in the response
	private final String mServerVersion;

	// response encoding, may be null to use encoding of request
	private final String mResponseEncoding;

	// flag from configuration
	private final boolean mSendErrorMsg;

	// flag from configuration
	private final boolean mNoServerVersion;

	/**
	 * Set up in the constructor to refuse external entities; the resolver answers every entity
	 * lookup with an empty stream.
	 */
	private final XMLInputFactory mXmlInputFactory;

	/**
	 * Reused for each response() call and cleared at its start, so one instance must not build two
	 * responses at once.
	 */
	private StringBuilder mResponseBuilder = new StringBuilder();

	/**
	 * Taken from the input stream in request() and cleared in finish(); null outside a request.
	 */
	private OutputStream mOutputStream = null;

	/**
	 * Encoding of the whole response; every write to mOutputStream encodes with it, so it must
	 * match the encoding declared in the XML header.
	 */
	private String mCharset = null;

	/**
	 * Started when a Data element opens and stopped just before the transaction goes to the child,
	 * so it measures parsing and building of one record.
	 */
	private PerformanceCounter mRequestPerformanceCounter;

	private PerformanceCounter mResponsePerformanceCounter;

	// # of records in request stream to skip
	private long mSkip = 0L;

	/**
	 * Reads the three configuration flags once; a missing ResponseEncoding leaves
	 * mResponseEncoding null, which makes request() follow the encoding of each request.
	 */
	public XmlStream2Transaction(Configuration config, Component<Transaction, ?, ?> component) throws ConfigurationException {
		super(config, component);
		mServerVersion = ProdInfoUtils.getServerVersion();

		mResponseEncoding = config.getTrimmedValue(CFG_RESPONSE_ENCODING);
		mNoServerVersion = config.getValue(CFG_NO_SERVER_VERSION,
				false);
		mSendErrorMsg = config.getValue(CFG_XML_SEND_ERROR,
				DEF_XML_SEND_ERROR);
		mXmlInputFactory = XMLInputFactory.newInstance();
		mXmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		mXmlInputFactory.setXMLResolver(new XMLResolver() {
			@Override
			public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
					throws XMLStreamException {
				return new ByteArrayInputStream(new byte[0]);
			}
		});
		mRequestPerformanceCounter = createPerformanceCounter("request");
		mResponsePerformanceCounter = createPerformanceCounter("response");
	}

	/**
	 * Besides the base handling, records how many leading Data records the next request() parses
	 * but does not send; the value must be a Long.
	 */
	@Override
	public void handleProperty(Object key, Object value)
			throws ComponentException {
		super.handleProperty(key, value);
		if (key == ComponentProperties.skipRecords) {
			mSkip = (Long) value;
		}
	}

	/**
	 * Parses the whole input in one pass, sending each Data element as soon as its end tag is
	 * read, and guarantees through the finally block that a started response is always closed,
	 * with an optional Error element when parsing fails.
	 */
	@Override
	public void request(ComponentStream input) throws ComponentException {
		// Holds only if finish() ran after the previous request; finish() is what clears
		// mOutputStream.
		assert (mOutputStream == null);
		mOutputStream = input.getOutputStream();
		// Both flags track which response elements are open so the finally block can close exactly
		// those after an exception.
		boolean calcIsOpen = false, isRootElementStarted = false;
		Exception pendingException = null;
		long recNo = 0L;

		try {
			//
			// Read the XML input and send the parsed transactions to
			// mChild.request()
			//
			XMLStreamReader xmlStreamReader = mXmlInputFactory.createXMLStreamReader(input.getInputStream());
			// The header is written before any parsing, so a response exists even if the request
			// is empty or broken.
			if (mSendResponse) {
				//
				// write XML header
				//
				mCharset = mResponseEncoding != null ? mResponseEncoding : (xmlStreamReader.getEncoding() != null ? xmlStreamReader.getEncoding() : DEF_RESPONSE_ENCODING);
				StringBuilder sb = new StringBuilder(150);
				sb.append("<?xml version=\"1.0\" encoding=\"").append(mCharset).append("\"?>\n");
				sb.append("<RSDecEng>\n");
				sb.append("  <Version>").append(XML_FORMAT_VERSION).append("</Version>\n");
				if (!mNoServerVersion) {
					sb.append("  <ServerVersion>").append(mServerVersion).append("</ServerVersion>\n");
				}
				
				
				mOutputStream.write(sb.toString().getBytes(mCharset));
				isRootElementStarted = true;
			}

			// the current tag
			Tag tag = Tag.ROOT;

			// current characters of the current element
			StringBuilder chars = new StringBuilder();

			// data we collect when parsing the document
			String version_req = null;
			String calcIdReq_req = null;
			String cucName_req = null;
			String cucRevision_req = null;
			// The count given in the Count element and the number of Data elements actually seen,
			// compared when the Project element ends; 0 means no Count element.
			long cucCount_req = 0;
			long cucCountFound_req = 0;
			String dataId_req = null;
			int variableCount_req = 0;
			String varName_req = null;
			String varValue_req = null;
			// Keys are variable names of the current Data element; a name may occur once, so the
			// size equals the number of Var elements read.
			Map<String, String> variables_req = new HashMap<String, String>();
			// While non-null, every event is ignored until an end tag with this local name
			// appears.
			String skipElement_req = null; // name of start and end tags of
											// element to skip

			Transaction transaction_req = null;

			while (xmlStreamReader.hasNext()) {
				switch (xmlStreamReader.next()) {
				case XMLStreamReader.START_ELEMENT:
					// Nested start tags inside a skipped element are ignored, and so are their end
					// tags unless they carry the skipped name.
					if (skipElement_req == null) {
						Tag childTag = tag.getChild(xmlStreamReader.getName().getLocalPart());
						if (childTag == null) {
							skipElement_req = xmlStreamReader.getName().getLocalPart();
							log(LogLevel.WARN, String.format("invalid start tag <%s> within %s element%s, valid tags: %s", xmlStreamReader.getName(), tag,
									getLocation(xmlStreamReader.getLocation()), tag.mChilds.size() == 0 ? "none" : tag.mChilds.keySet()));
						} else {
							switch (childTag) {
							// The Id is cleared for each RequestCalc, so a second RequestCalc may
							// carry its own Id without being a duplicate.
							case REQUESTCALC:
								calcIdReq_req = null;
								if (mSendResponse) {
									mOutputStream.write("  <ResponseCalc>\n".getBytes(mCharset));
									calcIsOpen = true;
								}
								break;

							case VERSION:
								// Values are stored only when an element ends, so a non-null value
								// here means the same element already appeared in this parent.
								if (version_req != null) {
									throw new DuplicateElementException(
											xmlStreamReader.getLocation(), childTag);
								}
								break;

							case REQUESTCALC_ID:
								if (calcIdReq_req != null) {
									throw new DuplicateElementException(
											xmlStreamReader.getLocation(), childTag);
								}
								break;

							// A new Project starts with no name, revision or counts, so nothing
							// carries over from a previous Project.
							case CUC:
								cucName_req = null;
								cucRevision_req = null;
								cucCount_req = 0L;
								cucCountFound_req = 0L;
								break;

							case CUC_NAME:
								if (cucName_req != null) {
									throw new DuplicateElementException(
											xmlStreamReader.getLocation(), childTag);
								}
								break;

							case CUC_REVISION:
								if (cucRevision_req != null) {
									throw new DuplicateElementException(
											xmlStreamReader.getLocation(), childTag);
								}
								break;

							case CUC_COUNT:
								// is 0 if the Count element is absent, but if it
								// exists it can never be 0 or less
								if (cucCount_req > 0) {
									throw new DuplicateElementException(xmlStreamReader.getLocation(), childTag);
								}
								break;

							// Resets the per-record state and starts timing this record.
							case DATA:
								variableCount_req = 0;
								dataId_req = null;
								variables_req.clear();
								mRequestPerformanceCounter.start();
								break;

							case DATA_ID:
								if (dataId_req != null) {
									throw new DuplicateElementException(
											xmlStreamReader.getLocation(), childTag);
								}
								break;

							case DATA_COUNT:
								if (variableCount_req > 0) {
									throw new DuplicateElementException(xmlStreamReader.getLocation(), childTag);
								}
								break;

							case VAR:
								varName_req = varValue_req = null;
								break;

							case RSDECENG:
							case VAR_NAME:
							case VAR_VALUE:
								// nothing to do
								break;

							default:
								break;
							}
							// Descends only for known tags; unknown ones leave tag unchanged while
							// skipping.
							tag = childTag;
						}
					}
					break;

				case XMLStreamReader.END_ELEMENT:
					// The matching end tag is consumed here; the parser does not leave the skipped
					// element before it is seen.
					if (skipElement_req != null) {
						// check if we reached the end tag of the element that
						// we skip
						if (skipElement_req.equalsIgnoreCase(xmlStreamReader.getName().getLocalPart())) {
							skipElement_req = null;
						}
					} else if (tag.mName.equalsIgnoreCase(xmlStreamReader.getName().getLocalPart())) {
						switch (tag) {
						case RSDECENG:
							if (mSendResponse) {
								mOutputStream.write("</RSDecEng>\n".getBytes(mCharset));
								isRootElementStarted = false;
							}
							break;

						case REQUESTCALC:
							if (mSendResponse) {
								// The child is finished before the closing tag, so responses it
								// still has pending are written inside this ResponseCalc.
								mChild.finish();
								mOutputStream.write("  </ResponseCalc>\n".getBytes(mCharset));
								calcIsOpen = false;
							}
							break;

						case VERSION:
							// An empty or blank Version is accepted and skips the version check.
							version_req = SysTool.trim2Null(chars.toString());
							if (version_req != null) {
								if (!XML_FORMAT_VERSION.equals(version_req)) {
									throw new ComponentException("version of request '" + version_req + "' does not match expected version '" + XML_FORMAT_VERSION + "'");
								}
							}
							break;

						case REQUESTCALC_ID:
							// write the request calc ID to the response
							calcIdReq_req = SysTool.trim2Null(chars.toString());
							// The Id is echoed into the response as soon as it is read, so it
							// comes before the Data blocks only when it precedes them in the
							// request.
							if (mSendResponse && (calcIdReq_req != null)) {
								StringBuilder idSb = new StringBuilder("    <Id>");
								SysTool.appendXmlValue(idSb, calcIdReq_req);
								idSb.append("</Id>\n");
								mOutputStream.write(idSb.toString().getBytes(mCharset));
							}
							break;

						case CUC_NAME:
							cucName_req = SysTool.trim2Null(chars.toString());
							if (cucName_req == null) {
								throw new EmptyElementException(xmlStreamReader.getLocation(), tag);
							}
							break;

						case CUC_REVISION:
							cucRevision_req = SysTool.trim2Null(chars.toString());
							break;

						// Whitespace is not trimmed here, so a value such as " 3" fails to parse
						// and is reported as invalid.
						case CUC_COUNT:
							try {
								cucCount_req = Long.parseLong(chars.toString());
							} catch (NumberFormatException e) {
								throw new InvalidElementValueException(xmlStreamReader.getLocation(), chars.toString(), tag);
							}
							// Zero and negatives are rejected, which keeps the rule that a stored
							// count above 0 means the Count element was present.
							if (cucCount_req <= 0) {
								throw new InvalidElementValueException(xmlStreamReader.getLocation(), chars.toString(), tag);
							}
							break;

						case CUC:
							// The check only runs when a Count was given; e.g. Count 3 with two
							// Data elements raises a mismatch error at </Project>.
							if (cucCount_req > 0L) {
								if (cucCountFound_req != cucCount_req) {
									throw new ComponentException("value of " + Tag.CUC_COUNT + " = " + cucCount_req + " does not match the actual number of " + Tag.DATA + " elements = " + cucCountFound_req);
								}
							}
							break;

						case DATA:
							// Same rule as for Project: with Count 2 but three Var elements the
							// record is rejected before it is built.
							if (variableCount_req > 0) {
								if (variables_req.size() != variableCount_req) {
									throw new ComponentException("value of " + Tag.DATA_COUNT + " = " + variableCount_req + " does not match the actual number of " + Tag.VAR + " elements = " + variables_req.size());
								}
							}
							// The interrupt is only checked between records; the reported record
							// number is never below the skip count.
							if (mIsInterrupted) {
								throw new InterruptedComponentException(recNo > mSkip ? recNo : mSkip);
							} else {
								recNo++;
								// With mSkip 2, the first two records are parsed and counted but
								// not sent; the third is the first one built.
								if (recNo > mSkip) {
									transaction_req = new TransactionWithDefaulted(cucName_req, cucRevision_req);
									try {
										transaction_req.setProjectName(cucName_req);
										transaction_req.setId(dataId_req);
										for (Map.Entry<String, String> variable_req : variables_req.entrySet()) {
											transaction_req.maybeSet(variable_req.getKey(), variable_req.getValue());
										}
										// The counter stops before the child call so time spent in
										// the child is not counted as request time.
										mRequestPerformanceCounter.stop();
										mChild.request(transaction_req);
										// ownership has been passed to the child
										// component
										transaction_req = null;
									} catch (InterruptedComponentException e) {
										// A negative record number means the interruption came
										// from further down without a record number; this fills in
										// the current one.
										if (e.getRecNo() < 0L) {
											e.setRecNo(recNo > mSkip ? recNo : mSkip);
										}
										throw e;
									} finally {
										if (transaction_req != null) {
											transaction_req.terminate();
										}
									}
								}
							}
							// Skipped records count too, so the Count check compares against all
							// Data elements in the request.
							cucCountFound_req++;
							break;

						case DATA_ID:
							dataId_req = SysTool.trim2Null(chars.toString());
							break;

						case DATA_COUNT:
							try {
								variableCount_req = Integer.parseInt(chars.toString());
							} catch (NumberFormatException e) {
								throw new InvalidElementValueException(xmlStreamReader.getLocation(), chars.toString(), tag);
							}
							if (variableCount_req <= 0) {
								throw new InvalidElementValueException(xmlStreamReader.getLocation(), chars.toString(), tag);
							}
							break;

						case VAR:
							if (varName_req == null) {
								throw new MissingElementException(xmlStreamReader.getLocation(), Tag.VAR_NAME);
							}
							if (varValue_req == null) {
								throw new MissingElementException(xmlStreamReader.getLocation(), Tag.VAR_VALUE);
							}
							if (variables_req.get(varName_req) != null) {
								throw new DuplicateElementValueException(xmlStreamReader.getLocation(), varName_req, Tag.VAR_NAME);
							}
							// The value was checked non-null above, so a non-null get means the
							// name was already used in this Data element.
							variables_req.put(varName_req, varValue_req);
							break;

						case VAR_NAME:
							varName_req = SysTool.trim2Null(chars.toString());
							if (varName_req == null) {
								throw new EmptyElementException(xmlStreamReader.getLocation(), Tag.VAR_NAME);
							}
							break;

						case VAR_VALUE:
							// Not trimmed, so surrounding whitespace is kept and an empty Value
							// element yields an empty string rather than a missing value.
							varValue_req = chars.toString();
							break;

						default:
							throw new ComponentException("invalid tag <" + xmlStreamReader.getName().getLocalPart() + "> within " + tag + " element" + getLocation(xmlStreamReader.getLocation()));
						}
						// Moving up and clearing the buffer together keeps chars holding only the
						// text of the current leaf element.
						tag = tag.mParent;
						// reset the StringBuilder
						chars.setLength(0);
					} else {
						throw new ComponentException("end tag </" + xmlStreamReader.getName().getLocalPart() + "> does not match start tag of " + tag + " element" + getLocation(xmlStreamReader.getLocation()));
					}
					break;

				case XMLStreamReader.CHARACTERS:
				case XMLStreamReader.CDATA:
					if (skipElement_req == null) {
						switch (tag) {
						case VERSION:
						case REQUESTCALC_ID:
						case CUC_NAME:
						case CUC_REVISION:
						case CUC_COUNT:
						case DATA_ID:
						case DATA_COUNT:
						case VAR_NAME:
						case VAR_VALUE:
							// Text may arrive in several events, such as around entities or CDATA
							// sections, so it is appended rather than replaced.
							chars.append(xmlStreamReader.getText());
							break;

						default:
							break;
						}
					}
				} // switch (xmlStreamReader.next())
			} // while
		} catch (XMLStreamException e) {
			// Recorded so the finally block can report the parse error inside the response when
			// SendErrorXML is set.
			pendingException = e;
			throw new ComponentException("could not parse XML request: " + e.getMessage());
		} catch (IOException e) {
			throw new ComponentException(e.getMessage());
		} catch (InterruptedComponentException e) {
			throw e;
		} catch (ComponentException e) {
			pendingException = e;
			throw e;
		} finally {
			//
			// this handles what we have to output if an exception occurred
			// during parsing of XML data or client interruption
			//
			if (mSendResponse) {
				try {
					// Open only while a ResponseCalc is being written; after a normal end both
					// flags are false and nothing more is written here.
					if (calcIsOpen) {
						if (mSendErrorMsg && (pendingException != null)) {
							// report the error within the open ResponseCalc
							// element
							String msg = pendingException.getMessage();
							if (msg == null && pendingException.getCause() != null) {
								msg = pendingException.getCause().getMessage();
							}
							mOutputStream.write(("    <Error><![CDATA[" + msg + "]]></Error>\n").getBytes(mCharset));
						}
						mOutputStream.write("  </ResponseCalc>\n".getBytes(mCharset));
					}
					if (isRootElementStarted) {
						// An Error goes at root level only when no ResponseCalc was open;
						// otherwise it was already placed inside that element.
						if (!calcIsOpen) {
							if (mSendErrorMsg && (pendingException != null)) {
								String msg = pendingException.getMessage();
								if (msg == null && pendingException.getCause() != null) {
									msg = pendingException.getCause().getMessage();
								}
								mOutputStream.write(("  <Error><![CDATA[" + msg + "]]></Error>\n").getBytes(mCharset));
							}
						}
						// finish RSDecEng element
						mOutputStream.write("</RSDecEng>\n".getBytes(mCharset));
					}
				} catch (IOException e) {
					// An exception thrown here replaces the one pending, so the pending one is
					// logged first, at INFO level when the component was interrupted.
					if (pendingException != null) {
						log(mIsInterrupted ? LogLevel.INFO : LogLevel.ERROR, SysTool.getMessageOrStackTrace(pendingException));
					}
					throw new ComponentException(SysTool.getMessageOrStackTrace(e));
				}
			}
		}
	}

	@Override
	public void response(Transaction output) throws ComponentException {
		if (mSendResponse) {
			mResponsePerformanceCounter.start();
			mResponseBuilder.setLength(0);
			mResponseBuilder.append("    <Data>\n");
			String cuc = output.getCucName();
			// Project, revision and id elements appear only when the transaction has a value for
			// them.
			if (cuc != null) {
				mResponseBuilder.append("      <Project>");
				mResponseBuilder.append(cuc);
				mResponseBuilder.append("</Project>\n");
			}
			String revision = output.getCucRevisionAsString();
			if (revision != null) {
				mResponseBuilder.append("      <Revision>");
				mResponseBuilder.append(revision);
				mResponseBuilder.append("</Revision>\n");
			}
			String dataId = output.getId();
			if (dataId != null) {
				mResponseBuilder.append("      <Id>");
				SysTool.appendXmlValue(mResponseBuilder, dataId);
				mResponseBuilder.append("</Id>\n");
			}
			// first store all the values in a TreeMap to have them sorted by
			// name
			SortedMap<String, Object> values = new TreeMap<String, Object>(output.getValues());
			// then write out all values to the output buffer
			mResponseBuilder.append("      <Count>").append(values.size()).append("</Count>\n");
			for (Map.Entry<String, Object> value : values.entrySet()) {
				String name = value.getKey();
				Object val = value.getValue();
				mResponseBuilder.append("      <Var>\n");
				mResponseBuilder.append("        <Name>").append(name).append("</Name>\n");
				if (val != null) {
					mResponseBuilder.append("        <Value>");
					SysTool.appendXmlValue(mResponseBuilder, val.toString());
					mResponseBuilder.append("</Value>\n");
				} else {
					// A null value is written as an empty element, so every variable still appears
					// with a Value.
					mResponseBuilder.append("        <Value/>\n");
				}
				// True when the name is among the transaction's defaulted variables.
				mResponseBuilder.append("        <IsDefault>").append(output.getDefaulted().contains(name)).append("</IsDefault>\n");
				mResponseBuilder.append("      </Var>\n");
			}
			if (mSendErrorMsg && output.getErrorMsg() != null) {
				mResponseBuilder.append("      <Error><![CDATA[").append(output.getErrorMsg()).append("]]></Error>\n");
			}
			mResponseBuilder.append("    </Data>\n");
			try {
				// The Data block is written in one call with the same encoding as the header.
				mOutputStream.write(mResponseBuilder.toString().getBytes(mCharset));
			} catch (IOException e) {
				throw new ComponentException(e.getMessage());
			}
			mResponsePerformanceCounter.stop();
		}
		// Once the response is written, or at once when mSendResponse is false, the transaction is
		// terminated here, so this component ends its life.
		output.terminate();
	}

	@Override
	public XmlStream2Transaction copy() {
		XmlStream2Transaction copy = (XmlStream2Transaction) super.copy();
		copy.mResponseBuilder = new StringBuilder();
		copy.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
		copy.mResponsePerformanceCounter = mResponsePerformanceCounter
				.copy();
		return copy;
	}

	@Override
	public void finish() throws ComponentException {
		// The reset in the finally block runs even if the base finish fails, so the next request()
		// finds mOutputStream null.
		try {
			super.finish();
		} finally {
			mRequestPerformanceCounter.log();
			mResponsePerformanceCounter.log();
			mResponseBuilder.setLength(0);
			mOutputStream = null;
			mCharset = null;
			// The skip count applies to one request only; a new one needs another skipRecords
			// property.
			mSkip = 0L;
		}
	}

	/**
	 * The message names the full tag path, e.g. "duplicate <RSDecEng>.<RequestCalc>.<Id> element
	 * [row,col]:[4,5]".
	 */
	private static class DuplicateElementException extends ComponentException {

		private DuplicateElementException(Location location, Tag tag) {
			super("duplicate " + tag + " element" + getLocation(location));
		}
	}

	private static class MissingElementException extends ComponentException {

		private MissingElementException(Location location, Tag element) {
			super("missing " + element + " element" + getLocation(location));
		}
	}

	private static class EmptyElementException extends ComponentException {

		private EmptyElementException(Location location, Tag element) {
			super("empty " + element + " element" + getLocation(location));
		}
	}

	private static class InvalidElementValueException extends ComponentException {

		private InvalidElementValueException(Location location, String value, Tag element) {
			super("invalid value '" + value + "' for " + element + " element" + getLocation(location));
		}
	}

	/**
	 * Unlike the others it formats the position itself as "(row,col)" and reads the location
	 * without a null check.
	 */
	private static class DuplicateElementValueException extends ComponentException {

		private DuplicateElementValueException(Location location, String value, Tag element) {
			super("duplicate value '" + value + "' for " + element + " element (" + location.getLineNumber() + "," + location.getColumnNumber() + ")");
		}
	}

	/**
	 * Returns an empty string for a null location, so messages then simply end after the element
	 * name.
	 */
	private static String getLocation(Location location) {
		if (location == null) {
			return "";
		}
		return " [row,col]:[" + location.getLineNumber() + "," + location.getColumnNumber() + "]";
	}
}
