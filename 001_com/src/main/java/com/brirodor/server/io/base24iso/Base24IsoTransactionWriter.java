/*
 * Encodes one ISO 8583 message per write call from a Transaction, using the same configuration
 * keys as the reader to build the field factory and one MessageType per entry of the RequestMti
 * section. write chooses the MessageType from the RequestMti parameter evaluated against the
 * transaction. In service mode it falls back to the RequestMti property that the service reader
 * sets. The MessageType then fills a fresh Message, and the message is written followed by the
 * configured terminator bytes. doWrite tells the caller whether an MTI is available for a
 * transaction, and copy gives each copy its own factory and MessageType objects.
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
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class Base24IsoTransactionWriter extends AbstractTransactionOutputStreamWriter {
	private static final Logger LOG = Logger.getLogger(Base24IsoTransactionWriter.class);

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
	 * The section of MTI-to-file mappings has the same name as the RequestMti key, so RequestMti
	 * is both a single value and a section.
	 */
	private static final String KEY_REQUEST_MTI     = "RequestMti";
	private static final String SECTION_REQUEST_MTI = KEY_REQUEST_MTI;

	private static final String KEY_MSG_LENGTH_PREFIX = "MessageLengthPrefix";

	private static final String DEF_MSG_HEADER_TYPE   = MessageHeaderType.NONE.toString();

	private enum MessageHeaderType {
		NONE,
		BASE24
	}

	/**
	 * When true, write may fall back to the RequestMti transaction property, and it never sets
	 * NoResponse.
	 */
	private final boolean   mIsService;
	/**
	 * Written unchanged after every message; an empty array adds nothing.
	 */
	private final byte []   mMessageTerminator;
	private final Parameter mRequestMtiParameter;

	/**
	 * Keyed by MTI; the constructor makes sure each key equals the request MTI declared in its
	 * definition file.
	 */
	private Map<String, MessageType> mMtiMap = new HashMap<String, MessageType>();

	private IsoFieldFactory       mFieldFactory;

	public Base24IsoTransactionWriter(Configuration configuration, String requestMti, boolean isService) throws ConfigurationException {
		// This property is no longer available.
		if (configuration.getTrimmedValue(KEY_MSG_LENGTH_PREFIX) != null) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_MSG_LENGTH_PREFIX) + ": " + KEY_MSG_LENGTH_PREFIX + " no longer exists. Please configure MessageLengthPrefixSize instead");
		}

		mIsService = isService;
		mMessageTerminator = configuration.getCsvByteValues(KEY_MSG_TERMINATOR);

		String                  isoDefinitionFile = configuration.getTrimmedRequiredValue(KEY_ISO_DEFINITION_FILE);
		EncoderFactory.Encoding characterEncoding = EncoderFactory.Encoding.valueOf(configuration.getTrimmedRequiredValue(KEY_CHARACTER_ENCODING));
		// MTI and number encodings default to the character encoding; an unknown encoding name
		// leaves the constructor as IllegalArgumentException because these calls are outside the
		// try.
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
		for (Map.Entry<String, String> entry : requestMtiConfiguration.getEntries()) {
			final String mti          = entry.getKey();
			final String mtiFileName  = entry.getValue();
			try {
				final MessageType messageType = new MessageType(new Profile(mtiFileName), mFieldFactory, mIsService);
				// The section key must match the request MTI in the file, e.g. key 0200 with a
				// file declaring 0210 is rejected.
				if (!mti.equals(messageType.getRequestMti())) {
					throw new ConfigurationException("invalid entry '" + mti +
							"' in section [" + SECTION_REQUEST_MTI + 
							"]: does not match " + KEY_REQUEST_MTI +
							" '" + messageType.getRequestMti() + "' in " + mtiFileName);
				}
				// Unlike the reader, the writer registers no project and does not check IgnoreMti.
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

		// RequestMti is required here in both modes, unlike the reader, where only a non-service
		// reader needs it.
		String requestMtiValue = configuration.getTrimmedValue(KEY_REQUEST_MTI, requestMti);
		if (requestMtiValue == null) {
			throw new ConfigurationException("missing mandatory " + configuration.getParameter(KEY_REQUEST_MTI));
		}
		mRequestMtiParameter = new Parameter(requestMtiValue == "RequestMti" ? null : requestMtiValue);

		// A literal RequestMti must name an entry of the section, so a wrong literal fails at
		// start-up rather than on the first write.
		if (mRequestMtiParameter.getLiteralValueAsString() != null && mMtiMap.get(mRequestMtiParameter.getLiteralValueAsString()) == null) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_REQUEST_MTI) + ": " + mRequestMtiParameter.getLiteralValueAsString() + 
					" is not defined in [" + SECTION_REQUEST_MTI + "]");
		}
	}

	@Override
	public Base24IsoTransactionWriter copy() {
		Base24IsoTransactionWriter ret = (Base24IsoTransactionWriter) super.copy();
		// The copy gets its own field factory and a new MessageType built from each entry of the
		// map.
		ret.mFieldFactory = mFieldFactory.copy();
		Map<String, MessageType> newMap = new HashMap<String, MessageType>();
		for (Map.Entry<String, MessageType> entry : mMtiMap.entrySet()) {
			newMap.put(entry.getKey(), new MessageType(entry.getValue()));
		}
		ret.mMtiMap = newMap;
		return ret;
	}

	@Override
	public void write(OutputStream outputStream, Transaction transaction) throws DataFormatException, IOException {
		// In service mode a null or empty parameter value falls back to the RequestMti property,
		// which the service reader sets from the received message.
		String mti = mRequestMtiParameter.getValueAsString(transaction);
		if ((mti == null || mti.length() == 0) && mIsService) {
			mti = (String) transaction.getProperty("RequestMti");
		}
		final MessageType messageType = mMtiMap.get(mti);
		if (messageType == null) {
			// When neither source yields an MTI, string concatenation puts the word null into the
			// message, e.g. unknown MTI 'null'.
			throw new DataFormatException("unknown MTI '" + mti + "'");
		}

		// A fresh Message is created on every call and filled by the MessageType before it is
		// encoded.
		final Message message = mFieldFactory.newMessage();
		messageType.transaction2Message(transaction, message);
		if (LOG.isTraceEnabled()) {
			LOG.log(mLogPrefix, LogCode.DBG_TRACE, new Object[] { "write message:\n" + message });
		}
		// The terminator follows the encoded message directly, which is what the reader checks
		// after each message when both sides are configured alike.
		message.write(outputStream);
		outputStream.write(mMessageTerminator);
		// When not running as a service, expect no response if the message type has no response MTI.
		if (!mIsService && messageType.getResponseMti() == null) {
			transaction.setProperty("NoResponse", Boolean.TRUE);
		}
	}

	@Override
	public boolean doWrite(Transaction transaction) {
		String mti = mRequestMtiParameter.getValueAsString(transaction);
		// Follows the MTI lookup in write: true when the parameter yields a non-empty MTI, or, for
		// a service, when the RequestMti property is set. It does not check the map, so write can
		// still fail with an unknown MTI.
		return (mti != null && mti.length() > 0 || (mIsService && transaction.getProperty("RequestMti") != null));
	}

	@Override
	public void setLogPrefix(String logPrefix) {
		super.setLogPrefix(logPrefix);
		// Every MessageType gets the same prefix as the writer.
		for (MessageType messageType : mMtiMap.values()) {
			messageType.setLogPrefix(logPrefix);
		}
	}
}
