package com.brirodor.dataformat.iso8583;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.FieldFactory;
import com.brirodor.dataformat.core.Header;
import com.brirodor.dataformat.core.Message;
import com.brirodor.dataformat.core.Track2;
import com.brirodor.dataformat.iso8583.datatype.IsoADataType;
import com.brirodor.dataformat.iso8583.datatype.IsoANDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoANSDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoASDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoBDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoBitmapDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoNDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoNSDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoSDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoZDataType;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory.Encoding;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates the {@link IsoField} objects with respect to an ini file.
 * The fields are defined in the section 'Fields' with the following format:
 * <pre>
 * &lt;index&gt; = &lt;datatype&gt; &lt;dots&gt;&lt;maxlength&gt;, &lt;name&gt;
 * :
 * </pre>
 * The ISO field index is a numeric value starting with {@code '1'}.
 * <p>
 * The data type may have the following values:
 * <dl>
 *    <dt>Z</dt>
 *    <dd>ISO 8583 'Z' data type</dd>
 *    <dt>N</dt>
 *    <dd>ISO 8583 'N' data type (uses the numeric encoding)</dd>
 *    <dt>A</dt>
 *    <dd>ISO 8583 'A' data type</dd>
 *    <dt>AN</dt>
 *    <dd>combination of N and A</dd>
 *    <dt>S</dt>
 *    <dd>special characters</dd>
 *    <dt>AS</dt>
 *    <dd>combination of A and S</dd>
 *    <dt>NS</dt>
 *    <dd>combination of N and S</dd>
 *    <dt>ANS</dt>
 *    <dd>combination of A, N and S</dd>
 *    <dt>B</dt>
 *    <dd>binary data</dd>
 *    <dt>BITMAP</dt>
 *    <dd>a further bitmap; no length is required</dd>
 * </dl>
 * <p>
 * The number of dots defines the number of bytes used for the length prefix of the data field.
 * Without dots the field has a fixed length taken from {@code <maxlength>}.
 * <br>{@code <maxlength>} is the maximal length of the data field.
 * <br>{@code <name>} is the descriptive name of the field.
 * <p>
 * The number of entries must be a multiple of 64, and each block of 64 fields after the first
 * requires a further BITMAP field defined before it.
 */
public class IsoFieldFactory
implements FieldFactory {

	/** Interprets the field description within the ISO configuration file */
	private static final Pattern FIELD_DESCRIPTION_PATTERN;

	/** Initializes constants */
	static {
		// Example: 'ANS ..99, Additional data' gives type ANS, two dots, max length 99 and the
		// name. Groups 2 and 3 may be empty, but the comma and a name are always required.
		FIELD_DESCRIPTION_PATTERN = Pattern.compile(
			"([a-zA-Z]+)\\s*(\\.*)\\s*(\\d*)\\s*,\\s*(.+)");
		// group1: data type
		// group2: '.' * var-count
		// group3: maxlength,
		// group4: field name
	}

	/** The ISO field configuration file */
	private final String mIniFileName;

	/** The character encoding used for all string types except 'N' */
	private final Encoding mCharEncoding;

	/** The MTI description */
	private IsoMtiFieldDescription mMtiDescription;

	/** The primary bitmap description */
	private IsoBitmapFieldDescription mBitmapDescription;

	/** The configured ISO field descriptions */
	private IsoFieldDescription<?>[] mFieldDescriptions;

	/** The bitmap field indexes of the ISO message, e.g. (65,129,...) */
	private int mBitmapIndexes[];


	/**
	 * Creates a new instance.
	 * 
	 * @param iniFileName      the configuration file (ini format) of this {@link IsoFieldFactory}.
	 * @param mtiEncoding      the encoding of the message type indicator (MTI).
	 * @param charEncoding     the character encoding to use for all types except 'N' (=numeric).
	 * @param numericEncoding  the numeric encoding to use.
	 * @param varCountEncoding the encoding of the varcount value.
	 * @param bitmapEncoding   the bitmap encoding to use.
	 * 
	 * @throws ConfigurationException if the configuration file contains errors.
	 */
	public IsoFieldFactory(
			String iniFileName,
			Encoding mtiEncoding,
			Encoding charEncoding,
			Encoding numericEncoding,
			Encoding varCountEncoding,
			Encoding bitmapEncoding)
	throws ConfigurationException {

		mIniFileName = iniFileName;
		mCharEncoding = charEncoding;

		// initialize MTI description
		mMtiDescription = new IsoMtiFieldDescription(
			-1,
			"MTI",
			EncoderFactory.getStringEncoder(mtiEncoding));

		// initialize primary bitmap description
		try {
			// Index 0 keeps the primary bitmap out of the Fields numbering and makes its toString
			// print only the description.
			mBitmapDescription = new IsoBitmapFieldDescription(
				0,
				"Primary bitmap",
				new IsoBitmapDataType(
					EncoderFactory.getBitmapEncoder(bitmapEncoding)));
		} catch (IllegalArgumentException e) {
			// Encoder lookup failures are reported as configuration errors. Only the message is
			// kept.
			throw new ConfigurationException(e.getMessage());
		}

		// load the configuration file
		Profile iniFile;
		try {
			iniFile = new Profile(iniFileName);
		} catch (IOException e) {
			throw new ConfigurationException(e.getMessage());
		} catch (ParseException e) {
			throw new ConfigurationException(e.getMessage());
		}

		// initialize all field descriptions according to the section 'Fields'
		Configuration fieldsSection = Configuration.valueOf(iniFile, "Fields");
		// Checked on the raw entry count. An empty section (0 entries) passes and yields no
		// fields.
		if (fieldsSection.getEntryCount() % IsoBitmapFieldDescription.BITMAP_SIZE != 0) {
			throw new ConfigurationException("the number of fields must be a multiple of 64");
		}

		// the field descriptions are len-1
		// (index 0 would be field index 1 - there is no field with index 0)
		mFieldDescriptions = new IsoFieldDescription<?>[fieldsSection.getEntryCount()];

		// Indexes of BITMAP entries in the order they are met. They are sorted once all entries
		// are read.
		List<Integer> bitmapList = new ArrayList<Integer>();

		// Entries are processed in the order getEntries returns them, and the bitmap rule below
		// depends on that order.
		for (Map.Entry<String, String> entry : fieldsSection.getEntries()) {

			int index;
			String stringIndex = entry.getKey();
			try {
				index = Integer.parseInt(stringIndex);
			} catch (NumberFormatException e) {
				throw new ConfigurationException("invalid field index: " + stringIndex);
			}

			// The count equals the array length. This range check plus the duplicate check
			// therefore means each index from 1 to the count is defined once, provided getEntries
			// yields every counted entry.
			if (index <= 0 || index > mFieldDescriptions.length) {
				throw new ConfigurationException("invalid field index: " + index);
			}
			// Keys such as '1' and '01' parse to the same index and are caught here.
			if (mFieldDescriptions[index-1] != null) {
				throw new ConfigurationException("duplicate field index: " + index);
			}
			// Each block of 64 indexes beyond the first needs one more BITMAP already processed.
			// E.g. with field 1 seen as BITMAP, indexes up to 128 pass and 129 needs a second
			// bitmap. A BITMAP entry is itself subject to this limit.
			if (index > (bitmapList.size()+1)*IsoBitmapFieldDescription.BITMAP_SIZE) {
				throw new ConfigurationException(
					(bitmapList.size()+1)
					+ " bitmap"
					+ (bitmapList.size() == 0 ? " is" : "s are")
					+ " required within the first "
					+ (index-1)
					+ " fields");
			}

			Matcher matcher = FIELD_DESCRIPTION_PATTERN.matcher(entry.getValue());
			if (!matcher.matches()) {
				throw new ConfigurationException("invalid field definition: " + entry.getValue());
			}

			// Upper-cased, so 'an' and 'AN' name the same type.
			final String dataType = matcher.group(1).toUpperCase();
			final String description = matcher.group(4);

			// Dots and max length are ignored for BITMAP, whose size is fixed at 64 bits.
			if (dataType.equals("BITMAP")) {

				// create bitmap description
				mFieldDescriptions[index-1] = new IsoBitmapFieldDescription(
					index,
					description,
					new IsoBitmapDataType(
						EncoderFactory.getBitmapEncoder(bitmapEncoding)));
				// Only BITMAP entries are recorded, and getBitmapIndex reads these.
				bitmapList.add(index);

			} else {
				// create field description

				final String varCountString = matcher.group(2);
				final String maxLengthString = matcher.group(3);
				if (varCountString == null || maxLengthString == null) {
					throw new ConfigurationException("invalid field definition: " + entry.getValue());
				}

				// The dot count is the prefix width in bytes, e.g. '..' gives a two-byte length
				// prefix. No dots gives a fixed-length field of maxLength.
				int varCount = varCountString.trim().length();
				try {
					Encoder<Integer> lengthEncoder = (varCount == 0
						? null
						: EncoderFactory.getIntegerEncoder(varCountEncoding, varCount));

					// An empty or non-numeric max length throws NumberFormatException, an
					// IllegalArgumentException, and is reported below as an invalid definition.
					int maxLength = Integer.parseInt(maxLengthString);

					// Only N uses the numeric encoding and B uses no string encoder. All other
					// string types share the character encoding.
					if (dataType.equals("N")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoNDataType(EncoderFactory.getStringEncoder(numericEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("A")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoADataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("S")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoSDataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("AN")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoANDataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("AS")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoASDataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("NS")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoNSDataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("ANS")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<String>(
							index,
							description,
							new IsoANSDataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("B")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<ByteArray>(
							index,
							description,
							new IsoBDataType(),
							lengthEncoder,
							maxLength);
					} else if (dataType.equals("Z")) {
						mFieldDescriptions[index-1] = new IsoFieldDescription<Track2>(
							index,
							description,
							new IsoZDataType(EncoderFactory.getStringEncoder(charEncoding)),
							lengthEncoder,
							maxLength);
					} else {
						throw new ConfigurationException("unknown data type '" + dataType + "' for field index " + index);
					}
				} catch (IllegalArgumentException e) {
					// Also covers IllegalArgumentException thrown by the encoder factory.
					throw new ConfigurationException("invalid field definition: " + entry.getValue());
				}
			}
		}

		int amount = bitmapList.size();
		mBitmapIndexes = new int[amount];
		for (int i=0; i<amount; i++) {
			mBitmapIndexes[i] = bitmapList.get(i);
		}
		// getBitmapIndex relies on ascending order, e.g. BITMAP entries at 1 and 65 give {1, 65}.
		Arrays.sort(mBitmapIndexes);
	}


	/**
	 * Returns the ISO configuration file which was used to configure this {@link IsoFieldFactory}.
	 * 
	 * @return the ISO configuration file which was used to configure this {@link IsoFieldFactory}.
	 */
	public String getIniFileName() {
		return mIniFileName;
	}


	/**
	 * Returns the character encoding of this {@link IsoFieldFactory}.
	 * 
	 * @return the character encoding of this {@link IsoFieldFactory}.
	 */
	public Encoding getCharEncoding() {
		return mCharEncoding;
	}


	/**
	 * Returns the {@link IsoFieldDescription} for the given <code>index</code>.
	 * 
	 * @param index  the index of the {@link IsoFieldDescription} to return.
	 * 
	 * @return the {@link IsoFieldDescription} for the given <code>index</code>.
	 * 
	 * @throws IndexOutOfBoundsException if the given index is an invalid index.
	 */
	public IsoFieldDescription<?> getFieldDescription(int index) {
		if (index <= 0 || index > mFieldDescriptions.length) {
			throw new IndexOutOfBoundsException(
				"index "
				+ index
				+ " is out of bounds (0 <= index < "
				+ mFieldDescriptions.length
				+ ")");
		}
		return mFieldDescriptions[index-1];
	}


	/**
	 * Sets the {@link IsoFieldDescription} for the given field <code>index</code>.
	 * <p>
	 * The given description is not checked against the configuration of this {@link IsoFieldFactory}.
	 * 
	 * @param index             the index of the {@link IsoFieldDescription} to set.
	 * @param fieldDescription  the {@link IsoFieldDescription} to set.
	 * 
	 * @throws IndexOutOfBoundsException if the given index is an invalid index.
	 */
	public void setFieldDescription(int index, IsoFieldDescription<?> fieldDescription) {
		if (index <= 0 || index > mFieldDescriptions.length) {
			throw new IndexOutOfBoundsException(
				"index "
				+ index
				+ " is out of bounds (0 <= index < "
				+ mFieldDescriptions.length
				+ ")");
		}
		// Replaces the slot without any check and without updating the bitmap indexes. A null here
		// makes newField reject this index.
		mFieldDescriptions[index-1] = fieldDescription;
		
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#newMessage()
	 */
	@Override
	public Message newMessage() {
		return new IsoMessage(this);
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#newHeader()
	 */
	@Override
	public Header newHeader() {
		// ISO messages have no header
		return IsoEmptyHeader.INSTANCE;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#newMti()
	 */
	@Override
	public IsoField<String> newMti() {
		return mMtiDescription.newField();
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#newBitmap()
	 */
	@Override
	public IsoBitmapField newBitmap() {
		// Always the primary bitmap (index 0), fixed at 64 bits.
		return mBitmapDescription.newField();
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#newField(int)
	 */
	@Override
	public IsoField<?> newField(int index)
	throws DataFormatException {
		// Rejects indexes outside 1..count and slots left null with a DataFormatException rather
		// than IndexOutOfBoundsException.
		if (index <= 0 || index > mFieldDescriptions.length || mFieldDescriptions[index-1] == null) {
			throw new DataFormatException("invalid field index: " + index);
		}
		return mFieldDescriptions[index-1].newField();
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#getFieldCount()
	 */
	@Override
	public int getFieldCount() {
		return mFieldDescriptions.length;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#getBitmapIndex(int)
	 */
	@Override
	public int getBitmapIndex(int fieldIndex) {
		// the first configured bitmap is requested with 2
		int i = fieldIndex - 2;
		// Example with bitmaps at {1, 65}: fieldIndex 2 gives 1, 3 gives 65, and 1 or 4 give -1.
		// Out-of-range requests return -1 instead of throwing.
		if (i < 0 || i >= mBitmapIndexes.length) {
			return -1;
		}
		return mBitmapIndexes[i];
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldFactory#copy()
	 */
	@Override
	public IsoFieldFactory copy() {
		try {
			// clone shares references, so every description and the bitmap index array are
			// replaced by copies. The file name and encoding stay shared.
			IsoFieldFactory c = (IsoFieldFactory) this.clone();
			c.mMtiDescription = (IsoMtiFieldDescription) mMtiDescription.copy();
			c.mBitmapDescription = (IsoBitmapFieldDescription) mBitmapDescription.copy();
			c.mFieldDescriptions = new IsoFieldDescription<?>[mFieldDescriptions.length];
			for (int i = 0; i < mFieldDescriptions.length; i++) {
				c.mFieldDescriptions[i] = (mFieldDescriptions[i] == null ? null : mFieldDescriptions[i].copy());
			}
			c.mBitmapIndexes = new int[mBitmapIndexes.length];
			for (int i = 0; i < mBitmapIndexes.length; i++) {
				c.mBitmapIndexes[i] = mBitmapIndexes[i];
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
