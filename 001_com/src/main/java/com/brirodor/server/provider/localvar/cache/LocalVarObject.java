package com.brirodor.server.provider.localvar.cache;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Comparator;

/**
 * LocalVar object for the {@link LocalVarCache}.
 */
public interface LocalVarObject extends Comparable<LocalVarObject>, Comparator<LocalVarObject> {

	/**
	 * Returns the short type of this type. The definition must be unique.
	 * @return the unique identifier of this type.
	 */
	int getLocalVarTypeHashCode();

	/**
	 * Create a new instance and read only the key part from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return a new {@link LocalVarObject} object.
	 * @throws LocalVarException if an error occurred.
	 * @see #newInstance(DataInput, int, int)
	 */
	LocalVarObject newInstanceKey(DataInput pInput, int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Create a new instance and read an object from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return a new {@link LocalVarObject} object.
	 * @throws LocalVarException if an error occurred.
	 * @see #read(DataInput, int, int)
	 */
	LocalVarObject newInstance(DataInput pInput, int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Read only the key part from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return this object (ie. {@link #getKeyAsString()} will return the read data input key).
	 * @throws LocalVarException if either the data cannot be read or the key is invalid.
	 */
	LocalVarObject readKey(DataInput pInput, int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Reads an object from the data input.
	 * @param pInput a {@link DataInput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return the local variable object or <code>null</code> if end of file reached.
	 * @throws LocalVarException if an error occurred.
	 */
	LocalVarObject read(DataInput pInput, int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Write only the key part into the output.
	 * @param pOutput a {@link DataOutput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return <code>true</code> if the key was written.
	 * @throws LocalVarException if the data cannot be written or the key is invalid.
	 */
	boolean writeKey(DataOutput pOutput, int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Write the local variable data into the output.
	 * @param pOutput a {@link DataOutput} object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @throws LocalVarException if the data cannot be written.
	 */
	void write(DataOutput pOutput, int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Required space to write the key part of the object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return the required space to write the object in bytes.
	 * @throws LocalVarException if the required space cannot be determined.
	 */
	int getKeyRequiredSpace(int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Get required space to write the object.
	 * @param pKeyLen maximum length of the key.
	 * @param pFileVersion the version of the index file.
	 * @return the required space for the object in bytes.
	 * @throws LocalVarException if the required space cannot be determined.
	 */
	int getRequiredSpace(int pKeyLen, final int pFileVersion) throws LocalVarException;

	/**
	 * Gets an index to identify the path to store this object in. The returned index must not be higher than the path count.
	 * @param pPathCount number of paths the local variable can use.
	 * @return an index for this object.
	 */
	int getPathIndex(final int pPathCount);

	/**
	 * @return Returns the index of the object's entry in the data index file.
	 */
	int getIndex();

	/**
	 * Sets the index of the object's entry in the data index file.
	 * @param pIdx the new index.
	 */
	void setIndex(int pIdx);

	/**
	 * Gets the time of the last change on the data file.
	 * @return the time of the last change on the data file.
	 */
	long getTime();

	/**
	 * Sets the time of the last change on the data file.
	 * @param pTime the time of the last change on the data file.
	 */
	void setTime(final long pTime);

	/**
	 * Gets the position of the {@link LocalVarObject} index entry in the file if uses PositionIndex mode.
	 * @return the position.
	 */
    long getPosition();

    /**
     * Sets the position of the {@link LocalVarObject} index entry in the file if uses PositionIndex mode.
     * @param pPosition the position.
     */
    void setPosition(final long pPosition);

	/**
	 * Gets the key as a string value.
	 * @return a string representation of the key.
	 */
	String getKeyAsString();
}
