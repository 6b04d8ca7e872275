package com.brirodor.dataformat.tags;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Field;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.Copyable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Set of tagged fields rather than a single field.
 */
public abstract class TagCompositeField implements Field<Map<String, Tag<?>>>, Copyable<TagCompositeField> {
	
	/**
	 * Keyed by tag id. Insertion order follows configuration order; a repeated id replaces the
	 * earlier tag but keeps its position.
	 */
	protected Map<String, Tag<?>> mTags = new LinkedHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public TagCompositeField copy() {
		try {
			TagCompositeField clone = (TagCompositeField) this.clone();
			// A new map, so the clone's tags are independent. Sized to the tag count with load
			// factor 1 so it never resizes while filled.
			clone.mTags = new LinkedHashMap<>(mTags.size(), 1F);
			for (Tag<?> tag: mTags.values()) {
				// Each tag is copied, so the copy holds the same tags in the same order but
				// without values.
				clone.mTags.put(tag.getId(), tag.copy());
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method returns the set of sub tags.
	 * @return the set of sub tags
	 */
	@Override
	public Map<String, Tag<?>> getValue() {
		// The live map is returned; changes to it change this field.
		return mTags;
	}

	/**
	 * This method sets the value to the object.
	 * @param value the new value of the object.
	 * @throws DataFormatException if the object value is invalid.
	 */
	@Override
	public void setValue(Map<String, Tag<?>> value) throws DataFormatException {
		// The given map is stored as is, so later changes by the caller show through.
		mTags = value;
	}

	@Override
	public void setObjectValue(Object value) throws DataFormatException {
		// object values are ignored
	}

	/**
	 * Creates a sub tag set according to the current configuration.
	 * @param configuration tag configuration
	 * @param encoding data encoding scheme
	 * @throws ConfigurationException in case of configuration error
	 */
	@SuppressWarnings("rawtypes")
	protected TagCompositeField(Configuration configuration, EncoderFactory.Encoding encoding) throws ConfigurationException {
		super();
        // Each configuration entry becomes one tag, its key being the parameter name. One invalid
        // entry aborts construction.
        for (Map.Entry entry : configuration.getEntries()) {
        	Tag<?> t = Tag.newInstance(configuration, (String) entry.getKey(), encoding);
        	mTags.put(t.getId(), t);
        }
	}
}
