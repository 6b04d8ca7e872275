package com.brirodor.server.io.filestorage;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.server.io.common.UTFConverter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The <code>FileStorageTransactionWriter</code> stores {@link com.brirodor.server.core.Transaction}
 * objects in a binary format.
 */
public class FileStorageTransactionWriter extends AbstractTransactionOutputStreamWriter {

	/** The bytes identifying our protocol (at beginning of stream) */
	private static final byte[] PROTOCOL_BYTES = new byte[] {'R', 'S', 'S'};

	/**
	 * The version of the file stream / data format.
	 */
	private static int PROTOCOL_VERSION = 1;


	/** Size of the DataOutputStream's internal buffer */
	private final int mBufferSize;

	/** Specifies whether a timestamp (dummy) should be written instead of the correct one. */
	private boolean mNoTimestamp;


	/** A temporary buffer */
	private DataOutputStream mDataOutputStream;

	/** The target of data */
	private OutputStream mOutputStream;



	/** Creates a new {@link FileStorageTransactionWriter} */
	public FileStorageTransactionWriter() {
		this(8192);
	}

	/** Creates a new {@link FileStorageTransactionWriter} */
	public FileStorageTransactionWriter(int pBufferSize) {
		mBufferSize = pBufferSize;
	}

	@Override
	public TransactionWriter copy() {
		FileStorageTransactionWriter lClone = (FileStorageTransactionWriter) super.copy();

		// The clone must not share the buffered stream, or both writers would interleave bytes.
		lClone.mDataOutputStream = null;
		lClone.mOutputStream = null;

		return lClone;
	}

	/**
	 * Specify whether a dummy timestamp should be written instead of the correct one when data is
	 * written.
	 */
	public void setNoTimestamp(boolean pNoTimestamp) {
		mNoTimestamp = pNoTimestamp;
	}



	@Override
	public void write(OutputStream pOutputStream, Transaction pTransaction)
			throws DataFormatException, IOException {

		// The header is written whenever there is no current data stream or the target stream
		// changed. This includes the first write after flush or writePostfix, which both drop
		// mDataOutputStream.
		if (mDataOutputStream == null || mOutputStream != pOutputStream) {
			mDataOutputStream = new DataOutputStream(
					new BufferedOutputStream(pOutputStream, mBufferSize));
			mOutputStream = pOutputStream;
			mDataOutputStream.write(PROTOCOL_BYTES);
			mDataOutputStream.writeInt(PROTOCOL_VERSION);
		}

		// With mNoTimestamp set, 0 is stored, so the output does not depend on the transaction
		// time.
		mDataOutputStream.writeLong(mNoTimestamp ? 0 : pTransaction.getTimestamp().getTime());
		writeString(mDataOutputStream, pTransaction.getProjectName());
		writeString(mDataOutputStream, pTransaction.getCucName());
		writeString(mDataOutputStream, pTransaction.getCucRevisionAsString());
		writeString(mDataOutputStream, pTransaction.getId());
		mDataOutputStream.writeLong(pTransaction.getTenantId());

		// A sorted copy gives a stable variable order. Otherwise the map's own iteration order is
		// used.
		Map<String, ?> lMap = mSortedVariables
				? new TreeMap<String, Object>(pTransaction.getValues()) : pTransaction.getValues();
		// The count includes null-valued entries. Each of those gets only a true flag, matching
		// the reader loop.
		mDataOutputStream.writeInt(lMap.size());

		for (Map.Entry<String, ?> lEntry : lMap.entrySet()) {
			boolean lIsNullValue = (lEntry.getValue() == null);
			mDataOutputStream.writeBoolean(lIsNullValue);
			if (!lIsNullValue) {
				writeString(mDataOutputStream, lEntry.getKey());
				// Values are stored via toString, so the reader gets every value back as a String.
				writeString(mDataOutputStream, lEntry.getValue().toString());
			}
		}
	}

	@Override
	public void writePostfix(OutputStream pOutputStream) throws IOException {
		super.writePostfix(pOutputStream);

		if (mDataOutputStream != null)
            mDataOutputStream.flush();

		// Dropping the stream makes the next write create a new one and emit the header again.
		mDataOutputStream = null;
	}

	@Override
	public void flush(OutputStream pOutputStream) throws IOException {
		super.flush(pOutputStream);

		if (mDataOutputStream != null)
            mDataOutputStream.flush();

		mDataOutputStream = null;
	}


	/**
	 * Writes a String to the specified {@link DataOutputStream} in the most compact way.
	 * It writes a boolean whether the string is null and if not, it uses
	 * {@link com.brirodor.server.io.common.UTFConverter#writeUTF}.
	 */
	private void writeString(DataOutputStream pDOS, String pString) throws IOException {
		// A false flag means "not null", the same convention as FileStorageFormat.VERSION_1 in the
		// reader.
		if (pString != null) {
			pDOS.writeBoolean(false);
			UTFConverter.writeUTF(pDOS, pString);
		}
		else
			pDOS.writeBoolean(true);
	}
}
