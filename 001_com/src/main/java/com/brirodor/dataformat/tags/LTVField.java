/*
 * Reads and writes a composite field of length-tag-value records: a two-digit ASCII length that
 * counts the two-character ASCII tag id plus the value, then the id, then the value. Reading
 * clears every configured tag and then consumes records while the stream reports bytes available,
 * skipping ids that are not configured. Writing emits one record for each tag that has a value.
 * Tag ids are checked once, in the constructor.
 */
package com.brirodor.dataformat.tags;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.dataformat.iso8583.datatype.IsoANDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoIntegerDataType;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LTVField extends TagCompositeField
{

	private DataType<Integer> mLengthDataType = new IsoIntegerDataType(EncoderFactory.getIntegerEncoder(
			EncoderFactory.Encoding.ASCII, 2));
	private DataType<String> mTagIdDataType = new IsoANDataType(EncoderFactory.getStringEncoder(EncoderFactory.Encoding.ASCII));

	public LTVField(Configuration config, EncoderFactory.Encoding encoding) throws ConfigurationException
	{
		super(config, encoding);
		// Each configured id must be valid for the ASCII type and at most two characters long,
		// since records carry exactly two id characters.
		for (Tag tag : mTags.values())
		{
			if (!mTagIdDataType.isValid(tag.getId()) || mTagIdDataType.getLength(tag.getId()) > 2)
				throw new ConfigurationException("invalid" + config.getParameter(tag.getName())
						+ ": invalid LTV tag id '" + tag.getId() + "'");
		}
	}

	@Override
	public LTVField copy()
	{
		// Gives the copy its own length and id data types instead of sharing these instances.
		LTVField _copy = (LTVField) super.copy();
		_copy.mLengthDataType = mLengthDataType.copy();
		_copy.mTagIdDataType = mTagIdDataType.copy();
		return _copy;
	}

	@Override
	public void read(InputStream inputStream) throws DataFormatException, IOException
	{
		// Clears values first so that tags absent from this input do not keep values from an
		// earlier read.
		for (Tag tag : mTags.values())
		{
			tag.setValue(null);
		}

		while (inputStream.available() > 0)
		{
			// the length value includes the two bytes of the tag id
			int lengthValue = mLengthDataType.read(inputStream, 2) - 2;
			// A length below 2 cannot even hold the tag id.
			if (lengthValue < 0)
			{
				throw new DataFormatException("invalid length value '" + (lengthValue + 2)
						+ "' for LTV tag: cannot be lower than '2'");
			}
			String tagId = mTagIdDataType.read(inputStream, 2);
			Tag tag = mTags.get(tagId);
			if (tag == null)
			{
				// An unknown tag is skipped by its value length so that the next record starts
				// aligned.
				inputStream.skip(lengthValue);
			}
			else
			{
				try
				{
					tag.read(inputStream, lengthValue);
				}
				catch (DataFormatException e)
				{
					throw new DataFormatException("could not read value for LTV tag '" + tagId + "' because of: "
							+ e.getMessage());
				}
				catch (EOFException e)
				{
					// Caught before IOException, which it extends, so it keeps its type when
					// rewrapped.
					throw new EOFException("could not read value for LTV tag '" + tagId + "' because of: "
							+ "unexpected EOF");
				}
				catch (IOException e)
				{
					throw new IOException("could not read value for LTV tag '" + tagId + "' because of: "
							+ e.getMessage());
				}
			}
		}
	}

	@Override
	public void write(OutputStream outputStream) throws DataFormatException, IOException
	{
		for (Tag tag : mTags.values())
		{
			if (tag.getValue() != null)
			{
				try
				{
					int l = tag.getLength();
					// A 5-byte value under tag "01" goes out as "07", then "01", then the 5 bytes.
					mLengthDataType.write(outputStream, l + 2, 2);
					mTagIdDataType.write(outputStream, tag.getId(), 2);
					tag.write(outputStream, l);
				}
				catch (DataFormatException e)
				{
					throw new DataFormatException("could not write value '" + tag.getValue() + "' for LTV tag '"
							+ tag.getId() + "' because of: " + e.getMessage());
				}
				catch (IOException e)
				{
					throw new IOException("could not write value '" + tag.getValue() + "' for LTV tag '" + tag.getId()
							+ "' because of: " + e.getMessage());
				}
			}
		}
	}

}
