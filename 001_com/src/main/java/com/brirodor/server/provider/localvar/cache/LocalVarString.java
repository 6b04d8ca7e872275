package com.brirodor.server.provider.localvar.cache;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

/**
 * LocalVarString object to the {@link LocalVarCache}.
 * Contains an unique {@link #getKeyAsString() key} as String value.
 */
public class LocalVarString implements LocalVarObject {

	private static final int	IDX_SIZE			= 4;								// Java internal index value

	private static final int	KEY_LEN_SIZE		= 4;								// Java internal key length value

	private static final int	TIME_SIZE			= 8;								// Java internal time value

	/**
	 * Fills unused key bytes so that every entry has the same fixed size.
	 */
	private static final byte	PADDING_BYTE		= 0;

	/**
	 * Returns the short type of this type. The definition must be unique.
	 * @return the  unique identifier of this type.
	 */
	@Override
	public int getLocalVarTypeHashCode() {
		// A fixed literal rather than the runtime class name, so the code does not change if the
		// class is moved or renamed.
		return "com.brirodor.bos.server.LocalVarString".hashCode();
	}

	private int		mIdx			= -1;			// internal index

	private byte[]	mKey			= null;			// k bytes as key

	private String	mStringKey		= null;

	private long	mTime			= -1L;			// 8 bytes integer - timestamp of the last data file change
	
	private long	mPosition		= -1L;			//position of the index entry in the file in PositionIndex mode


	/**
	 * Create a local variable object with default values.
	 */
	public LocalVarString() {
	}

	/**
	 * Creates a new local variable object with the specified key. 
	 * @param pKey String representation of the key.
	 */
	public LocalVarString(final String pKey) {
		// getBytes uses the platform default charset, just as readKey's new String does, so the
		// bytes and text only match under the same default charset.
		mKey = pKey.getBytes();
		mStringKey = pKey; 
	}

	/**
	 * Create a new instance and read only the key part from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return a new {@link LocalVarObject} object.
	 * @throws LocalVarException if an error occurred.
	 * @see #read(DataInput, int, int)
	 */
	@Override
	public LocalVarObject newInstanceKey(final DataInput pInput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		return (new LocalVarString()).readKey(pInput, pKeyLen, pFileVersion);
	}

	/**
	 * Create a new instance and read an object from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return a new {@link LocalVarObject} object.
	 * @throws LocalVarException if an error occurred.
	 * @see #read(DataInput, int, int)
	 */
	@Override
	public LocalVarObject newInstance(final DataInput pInput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		return (new LocalVarString()).read(pInput, pKeyLen, pFileVersion);
	}

	/**
	 * Reads the LocalVarString data from a data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return this object or <code>null</code> if end of file reached.
	 * @throws LocalVarException if the key checking reports an error or the data cannot be read.
	 */
	@Override
	public LocalVarObject read(final DataInput pInput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		// bx counts the fields read. EOF before the first field is a clean end of input and
		// returns null, while EOF after it means a truncated entry.
		int		bx = 0;
		try {
			mIdx = pInput.readInt(); bx++;
			readKey(pInput, pKeyLen, pFileVersion); bx++;
			// Only files with a version above 3 store the time. For older files mTime keeps its
			// previous value.
			if (pFileVersion > 3) { mTime = pInput.readLong(); bx++; }
			return this;
		}
		catch (final EOFException e) {
			if (bx > 0) throw new LocalVarException("unexpected EOF after " + bx + " values");
			return null;
		}
		catch (final IOException e) {
			throw new LocalVarException("read only " + bx + " values: " + e.getMessage());
		}
	}

	/**
	 * Read only the key part from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return this object (ie. {@link #getKeyAsString()} will return the read data input key).
	 * @throws LocalVarException if either the data cannot be read or the key length is invalid.
	 * @see #read(DataInput, int, int)
	 */
	@Override
	public LocalVarObject readKey(final DataInput pInput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		int		bx = 0;
		try {
			final int	lEntries = pInput.readInt();
			// The stored length must be between 1 and pKeyLen. This rejects corrupt lengths before
			// the array is allocated.
			if (lEntries <= 0 || lEntries > pKeyLen) throw new LocalVarException("invalid key length " + lEntries + ", expected: " + pKeyLen);
			bx++;
			mKey = new byte[lEntries];
			pInput.readFully(mKey, 0, lEntries);
			mStringKey = new String(mKey);
			// Skips the padding so the input is positioned at the next field; e.g. pKeyLen 10 and
			// key "abc" read 4 + 3 bytes and skip 7.
			if (lEntries < pKeyLen)
				pInput.skipBytes(pKeyLen - lEntries);
		}
		catch (final IOException e) {
			throw new LocalVarException("read only " + bx + " key values: " + e.getMessage());
		}
		bx++;
		return this;
	}

	/**
	 * This is only the initial capacity; the stream grows for longer keys.
	 */
	private final ByteArrayOutputStream			mByteBuffer	= new ByteArrayOutputStream(IDX_SIZE + KEY_LEN_SIZE + TIME_SIZE + 0x64);

	/**
	 * Write the object data into the output.
	 * @param pOutput a {@link DataOutput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @throws LocalVarException if the data cannot be written.
	 */
	@Override
	public void write(final DataOutput pOutput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		try {
			mByteBuffer.reset();
			final DataOutputStream	bufferStream = new DataOutputStream(mByteBuffer);
			bufferStream.writeInt(mIdx);
			writeKey(bufferStream, pKeyLen, pFileVersion);
			if (pFileVersion > 3) { bufferStream.writeLong(mTime); }
			pOutput.write(mByteBuffer.toByteArray());
			mByteBuffer.reset();
		}
		catch (final IOException e) {
			throw new LocalVarException("could not write index entry, because of: " + e.getMessage());
		}
	}

	/**
	 * Write only the key part into the output.
	 * @param pOutput a {@link DataOutput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return <code>true</code> if the key was written.
	 * @throws LocalVarException if the data cannot be written or the key is empty (zero length) or too long.
	 * @see #write(DataOutput, int, int)
	 */
	@Override
	public boolean writeKey(final DataOutput pOutput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		// Both checks run before any key byte reaches pOutput.
		if (mKey.length <= 0) throw new LocalVarException("empty key");
		if (mKey.length > pKeyLen) throw new LocalVarException("key too long: " + mKey.length + " - max.: " + pKeyLen);
		/**
		 * Key is variable length with leading length declaration and trailing padding.
		 * <pre>
		 * struct Key
		 * {
		 * MKeyLen	4 bytes - length of key
		 * data		the key data
		 * padding	trailing padding up to the maximum key length
		 * }
		 * </pre>
		 */
		int bx = 0;
		try {
			int lLength = mKey.length;
			pOutput.writeInt(lLength); bx++;

			pOutput.write(mKey, 0, lLength);

			// Pads to the fixed width; e.g. pKeyLen 10 and key "abc" write 4 + 3 + 7 = 14 bytes,
			// which equals getKeyRequiredSpace.
			for (; lLength < pKeyLen; lLength++)
				pOutput.write(PADDING_BYTE);
		}
		catch (final IOException e) {
			throw new LocalVarException("writing only " + bx + " key values: " + e.getMessage());
		}
		bx++;
		return true;
	}

	/**
	 * Required space to write the key part of the object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return the required space to write the object in bytes.
	 * @throws LocalVarException never thrown by this implementation.
	 */
	@Override
	public int getKeyRequiredSpace(final int pKeyLen, final int pFileVersion) throws LocalVarException {
		return pKeyLen + KEY_LEN_SIZE;
	}

	/**
	 * Required space to write the object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return the required space to write the object in bytes.
	 * @throws LocalVarException never thrown by this implementation.
	 */
	@Override
	public int getRequiredSpace(final int pKeyLen, final int pFileVersion) throws LocalVarException {
		// For example, pKeyLen 10 gives 10 + 4 + 4 + 8 = 26 bytes for versions above 3, and 18
		// bytes otherwise.
		return pKeyLen + IDX_SIZE + KEY_LEN_SIZE + (pFileVersion > 3 ? TIME_SIZE : 0);
	}

	/**
	 * Gets an index to identify the path to store this object in. The returned index must not be higher than the path count.
	 * @param pPathCount number of paths the local variable can use.
	 * @return an index for this object, derived from the hash code of the {@link #getKeyAsString() key}.
	 */
	@Override
	public int getPathIndex(final int pPathCount) {
		// treat the hash code as unsigned, since a negative hash code would give a negative index
		long	lHash = hashCode();
		// For example, hash -1 becomes 4294967295, which with 3 paths gives index 0.
		if (lHash < 0L) lHash += 4294967296L; // 1L<<32

		return (int) (lHash % pPathCount);
	}

	/**
	 * @return Returns the index of the object's entry in the data index file.
	 */
	@Override
	public int getIndex() {
		return mIdx;
	}

	/**
	 * Sets the index of the object's entry in the data index file.
	 * @param pIdx the new index.
	 */
	@Override
	public void setIndex(final int pIdx) {
		mIdx = pIdx;
	}

	/**
	 * @return a hash code of the entry {@link #getKeyAsString() key}.
	 */
	@Override
	public int hashCode() {
		// The hash uses the text while equals compares bytes. They agree because both come from
		// the same bytes under one default charset.
		return mStringKey.hashCode();
	}

	/**
	 * Compares with another {@link LocalVarString} object.
	 * @param pString a {@link LocalVarString} object.
	 * @return <code>0</code> if this object is identical to <tt>object</tt>,
	 * otherwise the difference of the first differing key bytes or,
	 * if one key is a prefix of the other, the difference of the key lengths.
	 */
	@Override
	public int compareTo(final LocalVarObject pString) {
		// Throws ClassCastException if pString is not a LocalVarString.
		final byte[]	lBytes = ((LocalVarString) pString).mKey;
		final int		lThis = mKey.length, lTest = lBytes.length;
		int				lResult = 0;

		// Bytes compare as signed values, so bytes of 0x80 and above sort before ASCII.
		for (int bx = 0; bx < lThis && bx < lTest && lResult == 0; lResult = mKey[bx] - lBytes[bx], bx++) ;
		// When one key is a prefix of the other, the shorter key sorts first; e.g. "ab" against
		// "abc" gives -1.
		if (lResult == 0) lResult = lThis - lTest;
		return lResult;
	}

	/**
	 * Compares between two {@link LocalVarObject} objects.
	 * @param pLocalVarString a {@link LocalVarString} object.
	 * @param pOther a {@link LocalVarObject} object to compare with.
	 * @return <code>0</code> if the arguments are equal,
	 * less than <code>0</code> if the {@link pLocalVarString} argument smaller or
	 * greater than <code>0</code> if the {@link pLocalVarString} argument is bigger than the {@link pOther} argument.
	 */
	@Override
	public int compare(final LocalVarObject pLocalVarString, final LocalVarObject pOther) {
		return pLocalVarString.compareTo(pOther);
	}

	/**
	 * Overrides the standard <tt>equals(..)</tt> method.
	 * @param pString any object.
	 * @return <code>true</code> if the string values of <tt>this</tt> and <tt>object</tt> are identical or <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(final Object pString) {
		// Only the key bytes count; index, time and position are ignored.
		return pString instanceof LocalVarString && compareTo((LocalVarObject)pString) == 0;
	}

	/**
	 * Convert the object into a string.
	 * @return a descriptive result of this object.
	 */
	@Override
	public String toString() {
		final String lKey = getKeyAsString();

		return "mKey: " + lKey 
				+ "; mIdx: " + mIdx 
				+ "; Position: " + mPosition 
				+ "; Time: " + new Date(mTime);
	}

	/**
	 * Gets the key.
	 * @return the key or <code>null</code> if no key was set.
	 */
	@Override
	public String getKeyAsString() {
		return mStringKey;
	}

	/**
	 * Gets the time of the last change on the data file.
	 * @return the time of the last change on the data file.
	 */
	@Override
	public long getTime() {
		return mTime;
    }
	
    /**
     * Sets the time of the last change on the data file.
     * @param pTime the time of the last change on the data file.
     */
    @Override
	public void setTime(final long pTime) {
    	mTime = pTime;
    }
    
    /**
     * Gets the position of the {@link LocalVarString} index entry in the file if uses PositionIndex mode.
     * @return the position.
     */
    @Override
    public long getPosition() {
		return mPosition;
	}

	/**
	 * Sets the position of the {@link LocalVarString} index entry in the file if uses PositionIndex mode.
	 * @param pPosition the position.
	 */
	@Override
	public void setPosition(final long pPosition) {
		mPosition = pPosition;
	}

}
