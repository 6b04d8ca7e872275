/*
 * Reads and writes a composite field of tag-length-value records with binary tag ids and lengths.
 * Tag ids are held as hex strings of one or two bytes. A length uses a short form, one byte below
 * 0x80, or a long form whose first byte is 0x80 plus the count of length bytes that follow.
 * Reading clears all configured tags and consumes records while the stream reports bytes
 * available, skipping unknown ids; writing emits a record for each tag with a value.
 */
package com.brirodor.dataformat.tags;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.dataformat.core.EncoderUtils;
import com.brirodor.dataformat.iso8583.datatype.IsoANDataType;
import com.brirodor.dataformat.iso8583.datatype.IsoIntegerDataType;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TLVField extends TagCompositeField
{

	/**
	 * Tag ids are binary bytes shown as hex and padded on the left with "0".
	 */
	private DataType<String> mTagIdDataType = new IsoANDataType(new BinaryStringEncoder(),
			AbstractDataType.PaddingType.LEFT, "0");
	private DataType<Integer> mLengthDataType = new IsoIntegerDataType(BinaryIntegerEncoder.getInstance());

	public TLVField(Configuration config, EncoderFactory.Encoding encoding) throws ConfigurationException
	{
		super(config, encoding);
		for (Tag tag : mTags.values())
		{
			String tagId = tag.getId();
			// Only ids of one byte (2 hex characters) or two bytes (4 hex characters) match what
			// read builds.
			if (!(mTagIdDataType.isValid(tagId) && (tagId.length() == 2 || tagId.length() == 4)))
				throw new ConfigurationException("invalid" + config.getParameter(tag.getName())
						+ ": invalid TLV tag id '" + tagId + "'");
		}
	}

	@Override
	public TLVField copy()
	{
		TLVField _copy = (TLVField) super.copy();
		_copy.mTagIdDataType = mTagIdDataType.copy();
		_copy.mLengthDataType = mLengthDataType.copy();
		return _copy;
	}

	@Override
	public void read(InputStream inputStream) throws DataFormatException, IOException
	{
		for (Tag tag : mTags.values())
		{
			tag.setValue(null);
		}

		while (inputStream.available() > 0)
		{
			String tagId = mTagIdDataType.read(inputStream, 1);
			assert tagId.length() == 2;
			// a first byte with all low five bits set announces a two-byte tag id
			if (tagId.charAt(1) == 'F' && Math.abs(EncoderUtils.hexChar2Int(tagId.charAt(0))) % 2 == 1)
			{
				tagId += mTagIdDataType.read(inputStream, 1);
			}
			Tag tag = mTags.get(tagId);
			int lengthValue = mLengthDataType.read(inputStream, 1);
			// long form: the low bits give the number of following length bytes
			if (lengthValue > 0x7F)
			{
				// For example 0x82 announces two length bytes, so 0x82 0x01 0x2C gives 300.
				int lengthByteCount = lengthValue - 0x80;
				// More than four length bytes cannot fit in an int.
				if (lengthByteCount > Integer.SIZE / Byte.SIZE)
				{
					throw new DataFormatException("invalid length byte count '" + lengthByteCount
							+ "' for TLV tag '" + tagId + "': cannot be greater than '" + Integer.SIZE / Byte.SIZE + "'");
				}
				lengthValue = mLengthDataType.read(inputStream, lengthByteCount);
				// Four length bytes with the top bit set decode as a negative int; the message
				// shows the unsigned value.
				if (lengthValue < 0)
				{
					throw new DataFormatException("invalid length value '" + (lengthValue & 0xFFFFFFFFL)
							+ "' for TLV tag '" + tagId + "'");
				}
			}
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
					throw new DataFormatException("could not read value for TLV tag '" + tagId + "' because of: "
							+ e.getMessage());
				}
				catch (EOFException e)
				{
					// Caught before IOException, which it extends, so its type survives the
					// rewrap.
					throw new EOFException("could not read value for TLV tag '" + tagId + "' because of: "
							+ "unexpected EOF");
				}
				catch (IOException e)
				{
					throw new IOException("could not read value for TLV tag '" + tagId + "' because of: "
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
				String tagId = tag.getId();
				try
				{
					mTagIdDataType.write(outputStream, tagId, mTagIdDataType.getLength(tagId));
					int l = tag.getLength();
					// Lengths below 0x80 use the one-byte short form.
					if (l < 0x80)
					{
						mLengthDataType.write(outputStream, l, 1);
					}
					else
					{
						// Long form: 300 needs two bytes, so it goes out as 0x82, then 0x01 0x2C.
						int byteCount = mLengthDataType.getLength(l);
						mLengthDataType.write(outputStream, 0x80 + byteCount, 1);
						mLengthDataType.write(outputStream, l, byteCount);
					}
					tag.write(outputStream, l);
				}
				catch (DataFormatException e)
				{
					throw new DataFormatException("could not write value '" + tag.getValue() + "' for TLV tag '"
							+ tagId + "' because of: " + e.getMessage());
				}
				catch (IOException e)
				{
					throw new IOException("could not write value '" + tag.getValue() + "' for TLV tag '" + tagId
							+ "' because of: " + e.getMessage());
				}
			}
		}
	}

}
