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
 * LocalVarLong object to the {@link LocalVarCache}.
 * Contains an unique {@link #getKey() key} as Long value.
 */
public class LocalVarLong implements LocalVarObject {

	private static final int	IDX_SIZE			= 4;								// Java internal index value

	private static final int	KEY_SIZE			= 8;								// Java internal key value

	private static final int	TIME_SIZE			= 8;								// Java internal time value

	/**
	 * Index plus key plus time: 4 + 8 + 8 = 20 bytes. File versions up to 3 omit the time, giving
	 * 12 bytes.
	 */
	private static final int	MAX_BUFFER_SIZE		= 0 + IDX_SIZE + KEY_SIZE + TIME_SIZE;

	/**
	 * Returns the short type of this type. The definition must be unique.
	 * @return the unique identifier of this type.
	 */
	@Override
	public int getLocalVarTypeHashCode() {
		// A fixed literal rather than the runtime class name, so the code does not change if the
		// class is moved or renamed.
		return "com.brirodor.bos.server.LocalVarLong".hashCode();
	}

	private int		mIdx	= -1;	// internal index

	private long	mKey	= 0;	// 8 bytes long integer

	private String	mStringKey = null;

	private long	mTime	= -1L;	// 8 bytes integer - timestamp of the last data file change

	private long	mPosition	= -1L;	//position of the index entry in the file in PositionIndex mode

	/**
	 * Create a local variable object with default values.
	 */
	public LocalVarLong() {
	}

	/**
	 * Creates a new local variable object with the specified key. 
	 * @param pKey String representation of the key.
	 * @throws NumberFormatException if the string cannot be parsed as a decimal long.
	 */
	public LocalVarLong(final String pKey) throws NumberFormatException { 
		mKey = Long.parseLong(pKey);
		// The caller's text is kept as given, so "007" reports "007" while the key is 7. Equality
		// uses only the numeric key.
		mStringKey = pKey;
	}


	/**
	 * Create a local variable object with specified key.
	 * @param pKey a key.
	 */
	public LocalVarLong(final long pKey) {
		mKey = pKey;
		mStringKey = Long.toString(mKey);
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
		return (new LocalVarLong()).readKey(pInput, pKeyLen, pFileVersion);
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
		return (new LocalVarLong()).read(pInput, pKeyLen, pFileVersion);
	}

	/**
	 * Reads the LocalVarLong data from a data input.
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
			// previous value, which is -1 on a new instance.
			if (pFileVersion > 3) { mTime = pInput.readLong(); bx++; }
			return this;
		}
		catch (final EOFException e) {
			if (bx > 0) throw new LocalVarException("unexpected EOF after " + bx + " object entries");
			return null;
		}
		catch (final IOException e) {
			throw new LocalVarException("reading only " + bx + " object entries");
		}
	}

	/**
	 * Read only the key part from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return this object (ie. {@link #getKey()} will return the read data input key).
	 * @throws LocalVarException if the data cannot be read.
	 * @see #read(DataInput, int, int)
	 */
	@Override
	public LocalVarObject readKey(final DataInput pInput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		try {
			// pKeyLen and the file version are ignored, because the key is always 8 bytes.
			mKey = pInput.readLong();
			mStringKey = Long.toString(mKey);
			return this;
		}
		catch (final IOException e) {
			throw new LocalVarException("cannot read object key");
		}
	}

	/**
	 * The buffer belongs to the instance, so concurrent write calls on the same object would share
	 * it.
	 */
	private final ByteArrayOutputStream			mByteBuffer	= new ByteArrayOutputStream(MAX_BUFFER_SIZE);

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
			// The entry is assembled in memory and handed to pOutput in a single write call.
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
	 * @throws LocalVarException if the data cannot be written.
	 * @see #write(DataOutput, int, int)
	 */
	@Override
	public boolean writeKey(final DataOutput pOutput, final int pKeyLen, final int pFileVersion) throws LocalVarException {
		try {
			pOutput.writeLong(mKey);
			return true;
		}
		catch (final IOException e) {
			throw new LocalVarException("cannot write object key");
		}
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
		return KEY_SIZE;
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
		// 20 bytes for versions above 3 and 12 bytes otherwise, which matches what write produces.
		return pFileVersion > 3 ? MAX_BUFFER_SIZE : MAX_BUFFER_SIZE - TIME_SIZE;
	}

	/**
	 * Gets an index to identify the path to store this object in. The returned index must not be higher than the path count.
	 * @param pPathCount number of paths the local variable can use.
	 * @return an index for this object, the {@link #getKey() key} modulo the path count.
	 */
	@Override
	public int getPathIndex(final int pPathCount) {
		// The key modulo the path count; e.g. key 10 with 3 paths gives index 1.
		return (int) (mKey % pPathCount);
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
	 * Compares with another {@link LocalVarLong} object.
	 * @param pLong a {@link LocalVarLong} object.
	 * @return <code>0</code> if this object is identical to <tt>param</tt>,
	 * less than <code>0</code> if this object is less or
	 * greater than <code>0</code> if this object is bigger.
	 */
	@Override
	public int compareTo(final LocalVarObject pLong) {
		// Throws ClassCastException if pLong is not a LocalVarLong. The result is collapsed to -1,
		// 0 or 1.
		final long	lResult = Long.compare(mKey, ((LocalVarLong) pLong).mKey);
		return lResult == 0 ? 0 : lResult > 0 ? 1 : -1;
	}

	/**
	 * Compares between two {@link LocalVarObject} objects.
	 * @param pLong a {@link LocalVarLong} object.
	 * @param pOther a {@link LocalVarObject} object to compare with.
	 * @return <code>0</code> if the arguments are numerically equal,
	 * less than <code>0</code> if the {@link pLong} argument numerically smaller or
	 * greater than <code>0</code> if the {@link pLong} argument numerically bigger than the {@link pOther} argument.
	 */
	@Override
	public int compare(final LocalVarObject pLong, final LocalVarObject pOther) {
		return pLong.compareTo(pOther);
	}

	/**
	 * Overrides the standard <tt>equals(..)</tt> method.
	 * @param pLong any object.
	 * @return <code>true</code> if the long values of <tt>this</tt> and <tt>long</tt> are identical or <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(final Object pLong) {
		// Only the key counts; index, time and position are ignored.
		return pLong instanceof LocalVarLong && compareTo((LocalVarObject)pLong) == 0;
	}

	/**
	 * @return a hash code of the internal key.
	 */
	@Override
	public int hashCode() {
		// Uses the low 32 bits of the key, so equal keys always give equal hash codes.
		return (int)mKey;
	}

	/**
	 * Convert the object into a string.
	 * @return a descriptive result of this object.
	 */
	@Override
	public String toString() {
		// Zero-prefixed and then cut to the last 16 hex digits; e.g. key 255 gives
		// "00000000000000ff".
		final String	lKey = "0000000000000000"+Long.toHexString(mKey);
		final String	lIdx = "00000000"+Integer.toHexString(mIdx);
		return "mKey: 0x"+lKey.substring(lKey.length()-16)
				+"; mIdx: 0x"+lIdx.substring(lIdx.length()-8)
				+"; Time: " + new Date(mTime);
	}

	/**
	 * Returns the key of the object.
	 * @return the key.
	 */
	public long getKey() {
		return mKey;
	}

	/**
	 * Gets the key as a string value.
	 * @return a string representation of the key.
	 */
	@Override
	public String getKeyAsString() {
		return mStringKey;
	}

	/**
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
	 * Gets the position of the {@link LocalVarLong} index entry in the file if uses PositionIndex mode.
	 * @return the position.
	 */
	@Override
	public long getPosition() {
		return mPosition;
	}

	/**
	 * Sets the position of the {@link LocalVarLong} index entry in the file if uses PositionIndex mode.
	 * @param pPosition the position.
	 */
	@Override
	public void setPosition(long pPosition) {
		mPosition = pPosition;
	}
}
