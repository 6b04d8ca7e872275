/*
 * Maps a binary ISO field that carries a tag composite onto one transaction variable per tag. On
 * input the field's bytes are parsed into the composite and each tag's value is copied into the
 * transaction under the tag's name; on output each tag is filled from the transaction and the
 * composite is written back to bytes. The composite keeps the tag values between these steps, so
 * every copy needs its own.
 */
package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.tags.Tag;
import com.brirodor.dataformat.tags.TagCompositeField;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class TagVariableMapping extends VariableMapping {

	private static final Logger LOG = Logger.getLogger(TagVariableMapping.class);

	/**
	 * Holds the tag values of the message being handled, so it must not be shared between copies.
	 */
	private TagCompositeField mField;
	
	TagVariableMapping(String name, int isoIndex, boolean isMandatory, TagCompositeField field) {
		super(name, isoIndex, isMandatory);
		mField = field;
	}

	@Override
	protected TagVariableMapping copy() {
		TagVariableMapping copy = (TagVariableMapping) super.copy();
		// super.copy() clones shallowly; without this the clone and the original would share one
		// mutable composite.
		copy.mField = mField.copy(); 
		return copy;
	}

	@Override
	protected void setFieldValue(Transaction t, Object val) throws DataFormatException {

		if (val != null) {
			// The value must be a ByteArray; VariableMappings only builds this mapping for fields
			// whose value type is ByteArray.
			byte[] buf = ((ByteArray) val).getArray();
			try {
				InputStream is = new ByteArrayInputStream(buf);
				mField.read(is);
			} catch (IOException ex) {
				throw new DataFormatException("could not parse field value for ISO index " + mIsoIndex + " because of: " + ex.getMessage());
			}
	
			// now iterate through all tags
			for (Tag<?> tag : mField.getValue().values()) {
				Object tagVal = tag.getValue();
				if (tagVal != null)
					t.set(tag.getName(), tagVal);
				else {
					// A mandatory tag left empty after parsing is only logged, so the remaining
					// tags are still copied.
					if (tag.isMandatory()) {
						LOG.log(mLogPrefix, LogCode.SRV_1512, new Object[] { tag.getName(), Integer.valueOf(mIsoIndex) });
					}
				}
			}
		}

	}

	@Override
	protected Object getFieldValue(Transaction t) throws DataFormatException {

		// now iterate through all tags
		for (Tag<?> tag : mField.getValue().values()) {
			String key = tag.getName();
			try {
				Object val = t.getValue(key);
				tag.setValue(val);
				if (val != null) {
					t.setConsumed(key);
				}
				if (tag.isMandatory() && val == null) {
					LOG.log(mLogPrefix, LogCode.SRV_1522, new Object[] { key, Integer.valueOf(mIsoIndex) });
				}
			} catch (DataFormatException ex) {
				// Adds the variable name and ISO index to the conversion error.
				throw new DataFormatException("invalid variable '" + key + "' for ISO index " + mIsoIndex + " in response: " + ex.getMessage());
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			mField.write(baos);
		} catch (IOException ex) {
			throw new DataFormatException("could not format field value for ISO index " + mIsoIndex + " because of: " + ex.getMessage());
		}
		byte[] buf = baos.toByteArray();
		// An empty encoding gives null, so transaction2Message adds no field and logs only if the
		// mapping is mandatory.
		return buf.length == 0 ? null : new ByteArray(buf);
		
	}

}
