/*
 * Reads and writes the signature and versioned fields at the start of the cache index. A four-byte
 * signature and the version come first. From version 2 they are followed by the value length,
 * entries per file and maximum path, and from version 3 by the key length, key hash code and a
 * reserved word, so a version 4 header takes 32 bytes. write follows mVersion the same way, so a
 * header read from an older version is written back in that layout.
 */
package com.brirodor.server.provider.localvar.cache;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

class LocalVarCacheIndexHeader {
	static final int CURRENT_VERSION = 4;
	private static final byte[] SIGNATURE = new byte[] {'F', 'p', 'C', 0};
	int mVersion = CURRENT_VERSION;
	int mLocalVarLen = 0;
	int mEntriesPerFile = 0;
	int mMaxPath = 0;
	int mKeyLen = 0;
	int mHashCode = 0;
	
	private int mReserved = 0;
	
	/**
	 * new
	 */
	LocalVarCacheIndexHeader(
			int lvLen, int entriesPerFile, int maxPath,
			int keyLen, int keyHashCode) {
		// A newly created header always uses the current version and a zero reserved word.
		mVersion = CURRENT_VERSION;
		mLocalVarLen = lvLen;
		mEntriesPerFile = entriesPerFile;
		mMaxPath = maxPath;
		mKeyLen = keyLen;
		mHashCode = keyHashCode;
		mReserved = 0;
	}
	
	/**
	 * Fields missing from an older version keep their initial values, so a version 1 header leaves
	 * the lengths at zero.
	 */
	LocalVarCacheIndexHeader(DataInput dataInput) throws LocalVarException {
		read(dataInput);
	}

	void read(DataInput dataInput) throws LocalVarException {
		// Counts the values read so that errors show how far reading got: if the input ends where
		// the value length should be, the message reports 2 entries.
		int entry = 0;
		try {
			byte[] buffer = new byte[SIGNATURE.length];
			dataInput.readFully(buffer);
			++entry;
			if (Arrays.equals(buffer, SIGNATURE)) {				
				mVersion = dataInput.readInt();
				++entry;
				if (mVersion < 1 || mVersion > CURRENT_VERSION) {
					throw new LocalVarException(
							"invalid cache version (" + mVersion
							+ "): higher than the current version ("
							+ CURRENT_VERSION
							+ ")!");
				}
				if (mVersion > 1) {
					mLocalVarLen = dataInput.readInt();
					++entry;
					mEntriesPerFile = dataInput.readInt();
					++entry;
					mMaxPath = dataInput.readInt();
					++entry;
					if (mVersion > 2) {
						mKeyLen = dataInput.readInt();
						++entry;
						mHashCode = dataInput.readInt();
						++entry;
						mReserved = dataInput.readInt();
						++entry;
					}

				}
			} else {
				throw new LocalVarException("invalid signature");				
			}
		} catch (EOFException eof) {
			throw new LocalVarException(
					"read only " + entry + " header entries: EOF");
		} catch (IOException ioe) {
			throw new LocalVarException(
					"read only " + entry + " header entries: " + ioe.getMessage());
		}
	}
	
	void write(DataOutput dataOutput) throws LocalVarException {
		int entry = 0;
		try {
			dataOutput.write(SIGNATURE);
			++entry;
			dataOutput.writeInt(mVersion);
			++entry;
			if (mVersion > 1) {
				dataOutput.writeInt(mLocalVarLen);
				++entry;
				dataOutput.writeInt(mEntriesPerFile);
				++entry;
				dataOutput.writeInt(mMaxPath);
				++entry;
				if (mVersion > 2) {
					dataOutput.writeInt(mKeyLen);
					++entry;
					dataOutput.writeInt(mHashCode);
					++entry;
					dataOutput.writeInt(mReserved);
					++entry;
				}
			}
		} catch (IOException ioe) {
			throw new LocalVarException(
					"wrote only " + entry + " header entries");
		}
	}
	
}
