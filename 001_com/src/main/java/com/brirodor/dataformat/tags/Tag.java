package com.brirodor.dataformat.tags;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.dataformat.iso8583.datatype.IsoADataType;
import com.brirodor.dataformat.iso8583.datatype.IsoANDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoANSDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoASDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoBDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoNDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoNSDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoSDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoZDataType;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.Copyable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tagged field as defined in ISO8583
 */
public class Tag<T> implements Copyable<Tag<T>> {
	/**
	 * Type spec: letters for the data type, optional dots, then the length; text after the digits
	 * is ignored. "n12" gives fixed length 12; "ans..20" gives variable length up to 20.
	 */
	private static final Pattern TYPE_PATTERN = Pattern.compile("([a-zA-Z]+)\\s*(\\.*)\\s*(\\d+).*");

	private final String mName;
	private final String mId;
	private final int mMaxLength;
	private final boolean mIsConstLength;
	private final boolean mIsMandatory;

	private final Class<T> mClass;
	private final boolean mIsValueString;
	private DataType<T> mDataType;

	private T mValue;
	private int mValueLength;

	/** Type of the tag data field */
	private enum TagType {
		N, A, S, AN, AS, NS, ANS, B, Z
	}

	/**
	 * Factory method: creates a new node according to given parameters and current configuration.
	 * @param configuration configuration
	 * @param name the parameter name
	 * @param encoding data encoding scheme
	 * @return the new tag
	 * @throws ConfigurationException if the configuration is incorrect
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Tag<?> newInstance(Configuration configuration, String name, EncoderFactory.Encoding encoding) throws ConfigurationException {
		// Expected elements: tag id, M/C flag, data type. Elements beyond the third are ignored.
		String[] arg = configuration.getTrimmedCsvValuesWithEmptyStrings(name);
		if ((arg == null) || (arg.length == 0) || arg[0].isEmpty()) {
			throw(new ConfigurationException(
					"invalid " + configuration.getParameter(name) + ": missing value"));
		} else if (arg.length < 3) {
			throw(new ConfigurationException(
					"invalid " + configuration.getParameter(name) + ": requires at least 3 elements: the tag id, the mandatory/conditional (M/C) flag and the data type"));
		}
		String tagId = arg[0];
		if (tagId.isEmpty()) {
			throw(new ConfigurationException(
					"invalid " + configuration.getParameter(name) + ": empty tag id"));
		}
		boolean mandatory;
		if (arg[1].equalsIgnoreCase("M")) {
			mandatory = true;
		} else if (arg[1].equalsIgnoreCase("C")) {
			mandatory = false;
		} else {
			throw(new ConfigurationException(
					"invalid " + configuration.getParameter(name) + ": invalid mandatory/conditional (M/C) flag: " + arg[1]));
		}
		Matcher matcher = TYPE_PATTERN.matcher(arg[2]);
		if (matcher.matches()) {
			// Any dot between type and length makes the tag variable length; without dots the
			// length is fixed.
			boolean constLength = matcher.group(2).isEmpty();
			int length = Integer.parseInt(matcher.group(3));
			TagType tagType;
			try {
				// Upper-casing lets "ans" and "ANS" both match the enum constant.
				tagType = TagType.valueOf(matcher.group(1).toUpperCase());
			} catch (IllegalArgumentException e) {
				throw(new ConfigurationException(
						"invalid " + configuration.getParameter(name) + ": invalid data type type: " + matcher.group(1)));
			}
			switch(tagType) {
			case ANS:
				return new Tag<>(tagId, name, new IsoANSDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			case AN:
				return new Tag<>(tagId, name, new IsoANDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			case NS:
				return new Tag<>(tagId,name, new IsoNSDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			case AS:
				return new Tag<>(tagId, name, new IsoASDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			case N:
				return new Tag<>(tagId, name, new IsoNDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			case A:
				return new Tag<>(tagId, name, new IsoADataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			case S:
				return new Tag<>(tagId, name, new IsoSDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			// Binary values take no string encoder, so this type does not depend on the encoding.
			case B:
				return new Tag<>(tagId, name, new IsoBDataType(), constLength, length, mandatory);
			case Z:
				return new Tag<>(tagId, name, new IsoZDataType(EncoderFactory.getStringEncoder(encoding)), constLength, length, mandatory);
			// Reached only if a constant is added to TagType without a case here.
			default:
				throw(new RuntimeException("dataType '" + tagType + "' not yet implemented"));
			}
		} else {
			throw(new ConfigurationException(
					"invalid " + configuration.getParameter(name) + ": invalid data type type: " + arg[2]));
		}
	}

	/**
	 * Creates a tag.
	 * @param id the tag id
	 * @param name the configuration parameter name
	 * @param dataType the tag value data type
	 * @param isConstLength true if the tag is a fixed length tag
	 * @param maxLength the maximum length of the value
	 * @param isMandatory true if the tag is a mandatory field (C otherwise)
	 */
	private Tag(String id, String name, DataType<T> dataType, boolean isConstLength, int maxLength, boolean isMandatory) {
		mId = id;
		mName = name;
		mDataType = dataType;
		mMaxLength = maxLength;
		mIsConstLength = isConstLength;
		mIsMandatory = isMandatory;
		// The value class comes from the data type. setValue uses it to cast, or, for String, to
		// convert.
		mClass = mDataType.getValueType();
		mIsValueString = mClass.equals(String.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Tag<T> copy() {
		try {
			// Id, name and length settings are final and shared with the clone. The data type is
			// copied so the clone does not share its state, and the value is cleared so the copy
			// starts empty.
			Tag<T> clone = (Tag<T>) this.clone();
			clone.mDataType = mDataType.copy();
			clone.mValue = null;
			clone.mValueLength = 0;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method reads a value of a tag from a data input stream.
	 * @param in the data input stream
	 * @param length the length of the field to read
	 * @throws DataFormatException if the length is not respected or if the value is invalid
	 * @throws IOException if no value can be read from the input stream
	 */
	public void read(InputStream in, int length) throws DataFormatException, IOException {
		// The length is checked before anything is read, so an invalid length consumes no input.
		// Value and length change only after a successful read.
		checkLengthParameter(length);
		mValue = mDataType.read(in, length);
		mValueLength = length;
	}

	/**
	 * This method writes a value to a data output stream.
	 * @param os the data output stream
	 * @param length the length of the field to write; must equal the max length for fixed-length fields
	 * @throws DataFormatException if the length is not respected or if the provided value is invalid
	 * @throws IOException if the value cannot be written to the output stream
	 */
	public void write(OutputStream os, int length) throws DataFormatException, IOException {
		checkLengthParameter(length);
		mDataType.write(os, mValue, length);
	}

	/**
	 * This method returns the length of the field.
	 * @return the (formatted) length of the field
	 */
	public int getLength() {
		// After setValue this is the max length for fixed-length tags, otherwise the value's own
		// length. After read it is the length passed to read.
		return mValueLength;
	}

	/**
	 * This method returns the value of the node.
	 * @return the value of the node
	 */
	public T getValue() {
		return mValue;
	}

	/**
	 * This method sets the value of the node.
	 * @param value the value of the node
	 * @throws DataFormatException if the value has a wrong type, is invalid or is longer than the max length
	 */
	@SuppressWarnings("unchecked")
	public void setValue(Object value) throws DataFormatException {
		// A null value clears the tag and resets its length to 0.
		if (value != null) {
			T v;
			try {
				// For String tags any object is accepted through toString, so Integer 42 becomes
				// "42". Other tags need an instance of the value class.
				v = mIsValueString ? (T) value.toString() : mClass.cast(value);
			} catch (ClassCastException e) {
				throw new DataFormatException(
						"invalid value '" + value + "': invalid data type: " + value.getClass().getSimpleName() + " != " + mDataType.getClass().getSimpleName());
			}
			if (!mDataType.isValid(v)) {
				throw new DataFormatException("invalid value '" + v + "'");
			}
			int l = mDataType.getLength(v);
			if (l > mMaxLength) {
				throw new DataFormatException("invalid value '" + v + "': longer (" + l + ") than max length (" + mMaxLength + ")");
			}
			mValue = v;
			// A fixed-length tag reports its configured length whatever the value length. With max
			// 6, value "12" gives 6, not 2.
			mValueLength = mIsConstLength ? mMaxLength : l;
		} else {
			mValue = null;
			mValueLength = 0;
		}
	}

	/**
	 * This method returns the name of the data field.
	 * @return the data field name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * This method returns the id of the data field.
	 * @return the data field id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * This method returns the max length of the data field.
	 * @return the max length of the data field
	 */
	public int getMaxLength() {
		return mMaxLength;
	}

	/**
	 * This method returns true if this is a fixed length field, false otherwise.
	 * @return true if this is a fixed length field
	 */
	public boolean isConstLength() {
		return mIsConstLength;
	}

	/**
	 * This method returns true if this is a mandatory field, false otherwise.
	 * @return true if this is a mandatory field
	 */
	public boolean isMandatory() {
		return mIsMandatory;
	}

	/**
	 * Checks the length parameter value.
	 * @param length the length parameter value to be checked
	 * @throws DataFormatException if the length is invalid
	 */
	private void checkLengthParameter(int length) throws DataFormatException {
		// Variable-length tags accept any length up to the max. Fixed-length tags accept only the
		// max itself; with max 8, a length of 5 is rejected.
		if (length > mMaxLength) {
			throw(new DataFormatException(
					"length value '" + length + "' is greater than max length '" + mMaxLength + "'"));
		} else if (mIsConstLength && (length != mMaxLength)) {
			throw(new DataFormatException(
					"length value '" + length + "' does not match configured tag length '" + mMaxLength + "'"));
		}
	}
}
