/*
 * Decodes one ISO 8583 message from a byte stream on each read call and maps its fields into a
 * Transaction through a MessageType chosen by MTI. The constructor builds the field factory from
 * the encoding settings and loads one MessageType per entry of the RequestMti section. It then
 * checks the configured request MTI against those entries. read decodes the message and consumes
 * the configured terminator bytes. It picks the MessageType by the received MTI in service mode,
 * or otherwise by the RequestMti parameter, checks the received MTI, and hands the message to the
 * type. On a decoding error, when a terminator is configured, the stream is read up to and past
 * the next terminator before the error is rethrown.
 */
package com.brirodor.server.io.base24iso;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.base24.iso.Base24IsoFieldFactory;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Message;
import com.brirodor.dataformat.iso8583.IsoFieldFactory;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.io.common.DataFormatIOException;
import com.brirodor.server.io.common.IgnoredMessageTypeException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;
import com.brirodor.shared.io.LengthInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Base24IsoTransactionReader extends AbstractTransactionReader {
	private static final Logger LOG = Logger.getLogger(Base24IsoTransactionReader.class);

	// Configuration section keys and default values.
	private static final String KEY_CHARACTER_ENCODING    = "CharacterEncoding";
	private static final String KEY_MTI_ENCODING          = "MtiEncoding";
	private static final String KEY_NUMBER_ENCODING       = "NumberEncoding";
	private static final String KEY_LENGTH_ENCODING       = "LengthEncoding";
	private static final String KEY_BITMAP_ENCODING       = "BitmapEncoding";
	private static final String KEY_MSG_HEADER_TYPE       = "MessageHeaderType";
	private static final String KEY_MSG_TERMINATOR        = "MessageTerminator";
	private static final String KEY_ISO_DEFINITION_FILE   = "IsoDefinitionFile";
	/**
	 * MTIs listed here are reported as IgnoredMessageTypeException rather than DataFormatException
	 * when read rejects them.
	 */
	private static final String KEY_IGNORE_MTI            = "IgnoreMti";

	private static final String KEY_REQUEST_MTI     = "RequestMti";
	/**
	 * The section of MTI-to-file mappings has the same name as the RequestMti key, so RequestMti
	 * is both a single value in the main section and a section of its own.
	 */
	private static final String SECTION_REQUEST_MTI = KEY_REQUEST_MTI;

	private static final String KEY_MSG_LENGTH_PREFIX = "MessageLengthPrefix";

	private static final String DEF_MSG_HEADER_TYPE   = MessageHeaderType.NONE.toString();

	private enum MessageHeaderType {
		NONE,
		BASE24
	}

	/**
	 * Selects how read chooses the MessageType: by the received MTI when true, by the RequestMti
	 * parameter when false.
	 */
	private final boolean   mIsService;
	/**
	 * Bytes expected after every message; read treats a zero-length array as no terminator and
	 * then cannot resynchronise after a decoding error.
	 */
	private final byte []   mMessageTerminator;
	private final Set<String> mIgnoreMti;
	private final Parameter mRequestMtiParameter;

	/**
	 * Keys are MTIs from the RequestMti section; the constructor makes sure each key equals the
	 * request MTI declared in its definition file.
	 */
	private Map<String, MessageType> mMtiMap = new HashMap<String, MessageType>();

	private IsoFieldFactory       mFieldFactory;

	public Base24IsoTransactionReader(Configuration configuration, String requestMti, boolean isService) throws ConfigurationException {
		// This property is no longer available.
		if (configuration.getTrimmedValue(KEY_MSG_LENGTH_PREFIX) != null) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_MSG_LENGTH_PREFIX) + ": " + KEY_MSG_LENGTH_PREFIX + " no longer exists. Please configure MessageLengthPrefixSize instead");
		}
		setCharset("ISO-8859-1");

		mIsService = isService;
		mMessageTerminator = configuration.getCsvByteValues(KEY_MSG_TERMINATOR);
		mIgnoreMti = new HashSet<String>(Arrays.asList(configuration.getTrimmedCsvValues(KEY_IGNORE_MTI)));

		String                  isoDefinitionFile = configuration.getTrimmedRequiredValue(KEY_ISO_DEFINITION_FILE);
		EncoderFactory.Encoding characterEncoding = EncoderFactory.Encoding.valueOf(configuration.getTrimmedRequiredValue(KEY_CHARACTER_ENCODING));
		// MTI and number encodings fall back to the character encoding when not set; these valueOf
		// calls sit outside the try, so an unknown encoding name leaves the constructor as
		// IllegalArgumentException.
		EncoderFactory.Encoding mtiEncoding       = EncoderFactory.Encoding.valueOf(configuration.getTrimmedValue(KEY_MTI_ENCODING, characterEncoding.toString()));
		EncoderFactory.Encoding numberEncoding    = EncoderFactory.Encoding.valueOf(configuration.getTrimmedValue(KEY_NUMBER_ENCODING, characterEncoding.toString()));
		EncoderFactory.Encoding lengthEncoding    = EncoderFactory.Encoding.valueOf(configuration.getTrimmedRequiredValue(KEY_LENGTH_ENCODING));
		EncoderFactory.Encoding bitmapEncoding    = EncoderFactory.Encoding.valueOf(configuration.getTrimmedRequiredValue(KEY_BITMAP_ENCODING));

		try {
			// Create the General Purpose Field Factory
			MessageHeaderType messageHeaderType = MessageHeaderType.valueOf(configuration.getTrimmedValue(KEY_MSG_HEADER_TYPE, DEF_MSG_HEADER_TYPE).toUpperCase());
			switch (messageHeaderType) {
			case NONE:
				mFieldFactory = new IsoFieldFactory(isoDefinitionFile,
						mtiEncoding,
						characterEncoding,
						numberEncoding,
						lengthEncoding,
						bitmapEncoding);
				break;
			case BASE24:
				mFieldFactory = new Base24IsoFieldFactory(isoDefinitionFile,
						mtiEncoding,
						characterEncoding,
						numberEncoding,
						lengthEncoding,
						bitmapEncoding);
				break;
			default:
				throw new RuntimeException("MessageHeader " + messageHeaderType + " not implemented yet");
			}
		}
		catch (IllegalArgumentException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_MSG_HEADER_TYPE));
		}
		catch (DataFormatException e) {
			throw new ConfigurationException(e.getMessage());
		}

		// Now create MessageTypes
		Configuration requestMtiConfiguration = Configuration.valueOf(configuration.getName(),
																	  configuration.getProfile(),
																	  SECTION_REQUEST_MTI);
		// Each entry maps an MTI to a MessageType definition file; every MessageType is built on
		// the one shared field factory.
		for (Map.Entry<String, String> entry : requestMtiConfiguration.getEntries()) {
			final String mti          = entry.getKey();
			final String mtiFileName  = entry.getValue();
			try {
				final MessageType messageType = new MessageType(new Profile(mtiFileName), mFieldFactory, mIsService);
				// The section key must equal the request MTI inside the file, e.g. key 0200
				// pointing at a file that declares 0210 is rejected.
				if (!mti.equals(messageType.getRequestMti())) {
					throw new ConfigurationException("invalid entry '" + mti +
							"' in section [" + SECTION_REQUEST_MTI + 
							"]: does not match " + KEY_REQUEST_MTI +
							" '" + messageType.getRequestMti() + "' in " + mtiFileName);
				}
				// In service mode an MTI may be either defined in the section or listed in
				// IgnoreMti, not both.
				if (mIsService && mIgnoreMti.contains(mti)) {
					throw new ConfigurationException("invalid " + configuration.getParameter(KEY_IGNORE_MTI) + ": value '" + mti + "' is defined in " + mtiFileName);
				}
				if (mIsService) {
					registerProject(messageType.getProjectName());
				}
				registerResource(new FileResource(mtiFileName));
				mMtiMap.put(mti, messageType);
			} catch (IOException e) {
				throw new ConfigurationException("invalid entry '" + mti + "' in section [" + SECTION_REQUEST_MTI + "]: " + e.getMessage());
			} catch (ParseException e) {
				throw new ConfigurationException("invalid entry '" + mti + "' in section [" + SECTION_REQUEST_MTI + "]: " + e.getMessage());
			}
		}	
		// Make sure that a (mapping) was configured.
		if (mMtiMap.size() == 0) {
			throw new ConfigurationException("at least one entry in section [" + SECTION_REQUEST_MTI + "] is mandatory, please check configuration file '" + 
					configuration.getProfile().getFilename() + "'");
		}

		// A RequestMti value in the main section overrides the constructor argument; only a
		// non-service reader must have one.
		String requestMtiValue = configuration.getTrimmedValue(KEY_REQUEST_MTI, requestMti);
		if (!mIsService && requestMtiValue == null) {
			throw new ConfigurationException("missing mandatory " + configuration.getParameter(KEY_REQUEST_MTI));
		}
		mRequestMtiParameter = new Parameter(requestMtiValue);

		// When the parameter yields a literal value it must name an entry of the section, so a
		// wrong literal fails at start-up rather than on the first read.
		if (mRequestMtiParameter.getLiteralValueAsString() != null && mMtiMap.get(mRequestMtiParameter.getLiteralValueAsString()) == null) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_REQUEST_MTI) + ": " + mRequestMtiParameter.getLiteralValueAsString() + 
					" is not defined in [" + SECTION_REQUEST_MTI + "]");
		}
	}

	@Override
	public Base24IsoTransactionReader copy() {
		// The copy gets its own field factory through copy() and a new MessageType built from each
		// entry of the map.
		Base24IsoTransactionReader ret = (Base24IsoTransactionReader) super.copy();
		ret.mFieldFactory = mFieldFactory.copy();
		Map<String, MessageType> newMap = new HashMap<String, MessageType>();
		for (Map.Entry<String, MessageType> entry : mMtiMap.entrySet()) {
			newMap.put(entry.getKey(), new MessageType(entry.getValue()));
		}
		ret.mMtiMap = newMap;
		return ret;
	}

	@Override
	public void read(InputStream inputStream, Transaction transaction)
			throws DataFormatException, DataFormatIOException, IOException {
		// Each call decodes into a fresh Message from the factory.
		final Message message = mFieldFactory.newMessage();
		try {
			message.read(inputStream);
		}
		catch (DataFormatException e) {
			// Without a terminator there is no message boundary to search for, so a decoding error
			// becomes a DataFormatIOException at once.
			if (mMessageTerminator.length == 0) {
				throw new DataFormatIOException(e.getMessage());
			}
			try {
				// skip consumes bytes up to and including the next terminator, so the stream is
				// positioned after the bad message when the DataFormatException is rethrown below.
				long skipped = skip(inputStream);
				if (LOG.isDebugEnabled())
					LOG.log(mLogPrefix, LogCode.DBG_DEBUG, new Object[] { String.format("skipped %,d bytes", Long.valueOf(skipped)) });
			}
			catch (EOFException ex) {
				// End of stream while skipping is logged together with the decoding error, plus
				// the number of bytes read so far when the stream is a LengthInputStream, and then
				// rethrown as EOFException.
				LOG.log(mLogPrefix,
						inputStream instanceof LengthInputStream ? 
								LogCode.SRV_1511 : LogCode.SRV_1513,
								(inputStream instanceof LengthInputStream ? 
										new Object[] { Integer.valueOf(((LengthInputStream)inputStream).getReadBytes()), e.getMessage() } 
								: new Object[] { e.getMessage() }));
				throw new EOFException("could not skip until " + KEY_MSG_TERMINATOR + " because of: unexpected EOF");
			}
			catch (IOException ioe) {
				// Any other I/O failure while skipping is logged the same way and rethrown as
				// IOException carrying its message.
				LOG.log(mLogPrefix,
						inputStream instanceof LengthInputStream ? 
								LogCode.SRV_1511 : LogCode.SRV_1513,
								(inputStream instanceof LengthInputStream ? 
										new Object[] { Integer.valueOf(((LengthInputStream)inputStream).getReadBytes()), e.getMessage() } 
								: new Object[] { e.getMessage() }));
				throw new IOException("could not skip until " + KEY_MSG_TERMINATOR + " because of: " + ioe.getMessage());
			}
			throw new DataFormatException(e.getMessage());
		}
		// The message has been read -- now read and check the MessageTerminator.
		for (byte terminatorByte : mMessageTerminator) {
			// Each terminator byte must follow the message exactly; masking with 0xFF compares the
			// signed byte with read's 0 to 255 result. For example, a terminator byte 0x0D expects
			// 13, and end of stream (-1) never matches.
			int b = inputStream.read();
			if (b != (terminatorByte & 0xFF)) {
				throw new DataFormatIOException("invalid " + KEY_MSG_TERMINATOR + " byte: got " + b + " at the end of message while expecting " + terminatorByte);
			}
		}
		if (LOG.isTraceEnabled()) {
			LOG.log(mLogPrefix, LogCode.DBG_TRACE, new Object[] { String.format("read message:%n%s", message) });
		}
		// The received MTI is kept apart from the mapping MTI because a non-service reader chooses
		// its MessageType from the RequestMti parameter instead.
		String requestMti = message.getMti();
		String mappingMti = null;
		if (!mIsService) {
			// The parameter is evaluated against the transaction, so the same reader can expect
			// different request MTIs for different transactions.
			mappingMti = mRequestMtiParameter.getValueAsString(transaction);
		}
		else {
			mappingMti = requestMti;
		}

		final MessageType messageType = mMtiMap.get(mappingMti);
		if (messageType == null) {
			// Only a service reader turns an unknown MTI listed in IgnoreMti into
			// IgnoredMessageTypeException; any other unknown mapping MTI is a DataFormatException.
			throw (mIsService && mIgnoreMti.contains(mappingMti) ?
					new IgnoredMessageTypeException(mappingMti) :
						new DataFormatException("unknown MTI '" + mappingMti + "'"));
		}
		// A non-service reader expects the response MTI of the chosen type, e.g. type 0200 with
		// response 0210 rejects a received 0200; a service reader compares with the RequestMti
		// literal; either check is skipped when the value is null.
		String responseMti = mIsService ? 
				mRequestMtiParameter.getLiteralValueAsString() : 
					messageType.getResponseMti();
				if (responseMti != null && !requestMti.equals(responseMti)) {
					// A mismatching MTI listed in IgnoreMti is signalled as ignored rather than as
					// a format error, in either mode.
					throw (mIgnoreMti.contains(requestMti) ?
							new IgnoredMessageTypeException(requestMti) :
								new DataFormatException("received MTI '" + requestMti + "' while expecting '" + responseMti + "'"));
				}
				// The service side records the received MTI in the transaction, and also under the
				// parameter's variable name when there is one; in service mode the writer falls
				// back to this RequestMti property to choose its MessageType.
				if (mIsService) {
					if (mRequestMtiParameter.getVariableName() != null) {
						transaction.set(mRequestMtiParameter.getVariableName(), requestMti);
					}
					transaction.setProperty("RequestMti", requestMti);
					if (messageType.getResponseMti() == null) {
						transaction.setProperty("NoResponse", Boolean.TRUE);
					}
				}
				// Fields are mapped into the transaction only after every MTI check has passed.
				messageType.message2Transaction(message, transaction);
	}

	@Override
	public void setLogPrefix(String logPrefix) {
		super.setLogPrefix(logPrefix);
		// Every MessageType gets the same prefix as the reader.
		for (MessageType messageType : mMtiMap.values()) {
			messageType.setLogPrefix(logPrefix);
		}
	}

	/*
	 * Reads the inputStream until the MessageTerminator has been consumed and
	 * returns the number of bytes read.
	 */
	private long skip(InputStream inputStream) throws IOException {
		long skipped = 0;

		boolean terminate = true;
		do {
			// terminate is reset before each attempt; a mismatch ends the attempt and the next
			// byte is compared with the first terminator byte again. Mismatched bytes are counted
			// too, so terminator {3} over bytes 7, 9, 3 returns 3.
			terminate = true;
			for (byte terminatorByte : mMessageTerminator) {
				int b = inputStream.read();
				// Input ending before a full terminator has been seen is an EOFException, which
				// read logs and rethrows.
				if (b == -1) {
					throw new EOFException();
				}
				skipped ++;
				if (b != (terminatorByte & 0xFF)) {
					terminate = false;
					break;
				}
			}
		} while (!terminate);
		return skipped;
	}

}
