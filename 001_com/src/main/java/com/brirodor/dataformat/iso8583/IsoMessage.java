/*
 * Holds one ISO 8583 message: a header, an MTI, a primary bitmap and a slot for each data element,
 * all built by an IsoFieldFactory. read() fills them from a stream in wire order. The order is
 * header, MTI, primary bitmap, then each field whose bit is set. Fields at the factory's secondary
 * and tertiary bitmap indices become further bitmaps, which carry the numbering past the primary's
 * size. write() walks the same bitmaps in the same order. addField creates a field, sets its
 * presence bit and creates missing secondary or tertiary bitmaps as needed. read and addField keep
 * the bitmap references and the mDataElements slots in step.
 */
package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Header;
import com.brirodor.dataformat.core.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsoMessage implements Message
{
    private final Header mHeader;
    private final IsoField<String> mMti;
    private final IsoBitmapField mPrimaryBitmap;
    /**
     * Slot n-1 holds field n; unset fields stay null, and secondary and tertiary bitmaps are
     * stored here as ordinary fields too.
     */
    private final IsoField<?>[] mDataElements;
    
    private final IsoFieldFactory mFieldFactory;
    
    /**
     * Stays null until read or addField puts a field at the secondary bitmap index; write skips
     * everything past the primary range while it is null.
     */
    private IsoBitmapField mSecondaryBitmap = null;
    private IsoBitmapField mTertiaryBitmap = null;
    
    /**
     * Field numbers the factory gives the secondary and tertiary bitmaps; read and addField
     * compare against these to recognise a bitmap field.
     */
    private final int mSecondaryBitmapIndex;
    private final int mTertiaryBitmapIndex;
    
    public IsoMessage(IsoFieldFactory fieldFactory)
    {
        mFieldFactory = fieldFactory;
        mHeader = mFieldFactory.newHeader();
        mMti = mFieldFactory.newMti();
        mPrimaryBitmap = mFieldFactory.newBitmap();
        mDataElements = new IsoField<?>[mFieldFactory.getFieldCount()];
        mSecondaryBitmapIndex = mFieldFactory.getBitmapIndex(2);
        mTertiaryBitmapIndex = mFieldFactory.getBitmapIndex(3);
    }

    @Override
    public void read(InputStream in) throws DataFormatException, IOException
    {
        mHeader.read(in);
        mMti.read(in);
        mPrimaryBitmap.read(in);
        
        // Cleared so a message read twice does not keep the bitmaps and fields of the earlier read.
        mSecondaryBitmap = null;
        mTertiaryBitmap = null;
        Arrays.fill(mDataElements, null);
        
        // Numbering continues past each bitmap: with 64-bit primary and secondary bitmaps,
        // secondary bit 5 is field 69 and tertiary bit 3 is field 131.
        final int primaryBitmapSize = mPrimaryBitmap.size();
        for (int i = 1; i <= primaryBitmapSize; ++i)
        {
            if (mPrimaryBitmap.getBit(i))
            {
                // The field must be created and, if it is a bitmap, recorded before f.read, so its
                // bits are read into the same object the later loops walk.
                final IsoField<?> f = addField(i);
                
                if (i == mSecondaryBitmapIndex)
                    mSecondaryBitmap = (IsoBitmapField) f;
                else if (i == mTertiaryBitmapIndex)
                    mTertiaryBitmap = (IsoBitmapField) f;
                
                f.read(in);
            }
        }
        
        // Fields past the primary range, including the tertiary bitmap's own fields, are read only
        // inside this branch.
        if (mSecondaryBitmap != null)
        {
            final int secondaryBitmapSize = mSecondaryBitmap.size();
            for (int i = 1; i <= secondaryBitmapSize; ++i)
            {
                if (mSecondaryBitmap.getBit(i))
                {
                    final IsoField<?> f = addField(primaryBitmapSize + i);
                    
                    if (primaryBitmapSize + i == mTertiaryBitmapIndex)
                        mTertiaryBitmap = (IsoBitmapField) f;
                    
                    f.read(in);
                }
            }
            
            if (mTertiaryBitmap != null)
            {
                final int tertiaryBitmapSize = mTertiaryBitmap.size();
                for (int i = 1; i <= tertiaryBitmapSize; ++i)
                {
                    if (mTertiaryBitmap.getBit(i))
                        addField(primaryBitmapSize + secondaryBitmapSize + i).read(in);
                }
            }
        }
    }

    @Override
    public void write(OutputStream out) throws DataFormatException, IOException
    {
        mHeader.write(out);
        mMti.write(out);
        mPrimaryBitmap.write(out);
        
        // write emits fields in bitmap order to match read; a set bit whose field was never added
        // makes getField return null here.
        final int primaryBitmapSize = mPrimaryBitmap.size();
        for (int i = 1; i <= primaryBitmapSize; ++i)
            if (mPrimaryBitmap.getBit(i))
                getField(i).write(out);
        
        if (mSecondaryBitmap != null)
        {
            final int primarySecondaryBitmapSize = primaryBitmapSize;

            final int secondaryBitmapSize = mSecondaryBitmap.size();
            for (int i = 1; i <= secondaryBitmapSize; ++i)
                if (mSecondaryBitmap.getBit(i))
                    getField(primarySecondaryBitmapSize + i).write(out);

            if (mTertiaryBitmap != null)
            {
                // Tertiary bit i is field primary size + secondary size + i, the same offset read
                // uses.
                final int primarySecondaryTertiaryBitmapSize = primarySecondaryBitmapSize + secondaryBitmapSize;

                final int tertiaryBitmapSize = mTertiaryBitmap.size();
                for (int i = 1; i <= tertiaryBitmapSize; ++i)
                    if (mTertiaryBitmap.getBit(i))
                        getField(primarySecondaryTertiaryBitmapSize + i).write(out);
            }
        }
    }
    
    @Override
    public IsoField<?> getField(int fieldIndex) throws DataFormatException
    {
        // The valid range is 1 to the factory's field count; an in-range field that was never
        // added comes back as null rather than throwing.
        if (fieldIndex < 1 || fieldIndex > mDataElements.length)
            throw new DataFormatException("invalid field index: " + fieldIndex);
        
        return mDataElements[fieldIndex - 1];
    }

    @Override
    public IsoField<?> addField(int fieldIndex) throws DataFormatException
    {
        // A new field replaces any earlier one at that index; unlike getField there is no explicit
        // range check.
        final IsoField<?> f = mFieldFactory.newField(fieldIndex);
        mDataElements[fieldIndex - 1] = f;
        if (fieldIndex == mSecondaryBitmapIndex)
            mSecondaryBitmap = (IsoBitmapField) f;
        else if (fieldIndex == mTertiaryBitmapIndex)
            mTertiaryBitmap = (IsoBitmapField) f;
        // Example with 64-bit bitmaps: field 100 is past the primary, so a secondary bitmap is
        // created if absent with its own primary bit set, the index becomes 36 and secondary bit
        // 36 is set; field 140 continues to 76, past the secondary, and becomes tertiary bit 12.
        if (fieldIndex <= mPrimaryBitmap.size())
        {
            mPrimaryBitmap.setBit(fieldIndex, true);
        }
        else
        {
            if (mSecondaryBitmap == null)
            {
                mSecondaryBitmap = (IsoBitmapField) mFieldFactory.newField(mSecondaryBitmapIndex);
                mDataElements[mSecondaryBitmapIndex - 1] = mSecondaryBitmap;
                mPrimaryBitmap.setBit(mSecondaryBitmapIndex, true);
            }

            fieldIndex = fieldIndex - mPrimaryBitmap.size();

            if (fieldIndex <= mSecondaryBitmap.size())
            {
                mSecondaryBitmap.setBit(fieldIndex, true);
            }
            else
            {
                if (mTertiaryBitmap == null)
                {
                    mTertiaryBitmap = (IsoBitmapField) mFieldFactory.newField(mTertiaryBitmapIndex);
                    mDataElements[mTertiaryBitmapIndex - 1] = mTertiaryBitmap;
                    
                    // The tertiary bitmap's presence bit goes in whichever bitmap covers its
                    // index.
                    if (mTertiaryBitmapIndex <= mPrimaryBitmap.size())
                        mPrimaryBitmap.setBit(mTertiaryBitmapIndex, true);
                    else
                        mSecondaryBitmap.setBit(mTertiaryBitmapIndex - mPrimaryBitmap.size(), true);
                }
                fieldIndex = fieldIndex - mSecondaryBitmap.size();
                // Checked only when assertions are enabled.
                assert(fieldIndex <= mTertiaryBitmap.size());
                mTertiaryBitmap.setBit(fieldIndex, true);
            }
        }
        return f;
    }

    @Override
    public List<Integer> getAvailableFields()
    {
        // Returns 1-based field numbers in ascending order, with secondary and tertiary bitmap
        // fields included; a message with no fields gives an empty list.
        final int l = mDataElements.length;
        final List<Integer> fieldIndices = new ArrayList<>(l);

        for (int i = 0; i < l; ++i)
            if (mDataElements[i] != null)
                fieldIndices.add(i + 1);
        
        return fieldIndices;
    }

    @Override
    public String getMti()
    {
        return mMti.getValue();
    }
    
    @Override
    public void setMti(String mti) throws DataFormatException
    {
        mMti.setValue(mti);
    }
    
    @Override
    public Header getHeader()
    {
        return mHeader;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // The primary bitmap comes first, then every stored field one per line in field-number
        // order, with secondary and tertiary bitmaps listed like other fields.
        sb.append(mPrimaryBitmap).append("\n");
        
        for (IsoField<?> f : mDataElements)
            if (f != null)
                sb.append(f).append("\n");

        return sb.toString();
    }

}
