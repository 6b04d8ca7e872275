package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Field;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ISO message field.
 * <p>
 * The value of this {@link IsoField} object is stored in the {@link #mValue} field and
 * may be changed using the {@link #setValue(Object)} method.
 */
public class IsoField<T>
implements Field<T> {

	/** The description of the field */
	private final IsoFieldDescription<T> mFieldDescription;

	/** The value of the field */
	private T mValue = null;

	/** Whether the field value is a string (used by #setObjectValue()) */
	private final boolean mIsValueString;


	/**
	 * Creates a new instance.
	 * 
	 * @param fieldDescription  the description of the field.
	 */
	public IsoField(IsoFieldDescription<T> fieldDescription) {
		mFieldDescription = fieldDescription;
		// Computed once from the description's value type, because setObjectValue depends on it.
		mIsValueString = mFieldDescription.getValueType().equals(String.class);
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.Field#read(InputStream)
	 */
	@Override
	public void read(InputStream in)
	throws DataFormatException, IOException {
		// The value read is stored without checkValue. Only the description's read limits it.
		mValue = mFieldDescription.read(in);
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.Field#write(OutputStream)
	 */
	@Override
	public void write(OutputStream out)
	throws DataFormatException, IOException {
		mFieldDescription.write(out, mValue);
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.Field#getValue()
	 */
	@Override
	public T getValue() {
		return mValue;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.Field#setValue(Object)
	 */
	@Override
	public void setValue(T value)
	throws DataFormatException {
		try {
			mFieldDescription.checkValue(value);
			// Stored only after the check passes, so a rejected value leaves the previous one in
			// place.
			mValue = value;
		} catch (DataFormatException e) {
			// Rethrown with the field's description in front, so the message names the failing
			// field.
			throw new DataFormatException(mFieldDescription + " " + e.getMessage());
		}
	}


	/**
	 * Sets the value of this field to the given value.
	 * 
	 * @param value  the value to assign to this field (may be null).
	 * 
	 * @throws com.brirodor.dataformat.core.DataFormatException if the given value cannot be assigned to this field (e.g. no valid ISO format, value out of bounds...)
	 *
	 * @see com.brirodor.dataformat.core.Field#setObjectValue(Object)
	 */
	@Override
	public void setObjectValue(Object value)
	throws DataFormatException {
		// Non-null values for String fields are converted with toString, e.g. Integer 42 becomes
		// "42", and null stays null. The cast to T is unchecked, so a mismatched type can only
		// show up as a ClassCastException thrown from within setValue.
		try {
			// string fields take the string form of any value
			setValue((T) (
				mIsValueString && (value != null)
				? value.toString()
				: value));
		} catch (ClassCastException cce) {
			// invalid value type
			throw new DataFormatException(
				"invalid value '"
				+ value
				+ "' for '"
				+ mFieldDescription
				+ "': invalid data type: "
				+ (value == null ? "null" : value.getClass().getSimpleName())
				+ " != "
				+ mFieldDescription.getValueType().getSimpleName());
		}
	}


	/**
	 * Returns the index of this field within an ISO message.
	 * 
	 * @return the index of this field within an ISO message. MTIs have index -1.
	 */
	public int getIndex() {
		return mFieldDescription.getIndex();
	}


	/**
	 * Returns a short description of this field.
	 * 
	 * @return a short description of this field.
	 */
	public String getDescription() {
		return mFieldDescription.toString();
	}


	/**
	 * Returns a string representation of this field. The field value is delimited by single quotes.
	 * 
	 * @return a string representation of this field value.
	 */
	@Override
	public String toString() {
		return mFieldDescription + " = '" + mValue + "'";
	}
}
