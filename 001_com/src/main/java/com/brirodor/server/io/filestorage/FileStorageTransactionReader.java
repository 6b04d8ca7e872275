package com.brirodor.server.io.filestorage;

import com.elsatra.FormatedDateTime;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.io.common.UTFConverter;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The <code>FileStorageTransactionReader</code> reads {@link com.brirodor.server.core.Transaction}
 * objects stored in a binary format.
 */

/*
 * ================
 * Protocol notes
 * ================
 *
 * - Two formats are supported. It is guessed which one is used by the first set of bytes - if
 *   they match the FileStorage protocol bytes then version 1 is used, otherwise version 0.
 *
 * - Version 0 stores strings as a length followed by the bytes in the default character set.
 *
 *
 * Version 1:
 *
 * - The first 3 bytes must be "RSS".
 *
 * - Then the file stream format version follows as an integer.
 *
 * - Each transaction then consists of the timestamp, project name, CUC name, CUC revision, id,
 *   tenant id and the amount of variables, followed by that many variables.
 */
public class FileStorageTransactionReader extends AbstractTransactionReader {

	/** The bytes identifying our protocol (at beginning of stream) */
	private static final byte[] PROTOCOL_BYTES = new byte[] {'R', 'S', 'S'};

	/**
	 * As there is a number in Java how much memory the JVM wants to use, it also can be assumed
	 * that it will break if half of that is being exceeded.
	 */
	private static final long MAX_STRING_LEN = Runtime.getRuntime().maxMemory() / 2;

	/** Size of the DataInputStream's internal buffer */
	private static final int BUFFER_SIZE = 256 * 1024;

	/** The default Charset */
	private static final Charset DEF_CHARSET = Charset.defaultCharset();


	/** MultitenancyManager to inject tenants */
	private final MultitenancyManager mMultitenancyManager;


	/** A temporary buffer */
	private DataInputStream mDataInputStream;

	/** The source of data */
	private InputStream mInputStream;

	/** The read data format version */
	private FileStorageFormat mFormat;



	/**
	 * Creates a new {@link FileStorageTransactionReader}, without {@link Tenant} support.
	 */
	public FileStorageTransactionReader() {
		this(null);
	}

	/**
	 * Creates a new {@link FileStorageTransactionReader}, with {@link Tenant} support.
	 *
	 * @param pMultitenancyManager	The {@link MultitenancyManager} is responsible to load the
	 * 								{@link Tenant} that is mentioned in the transaction.
	 * 								<em>null</em> for no tenant support.
	 */
	public FileStorageTransactionReader(MultitenancyManager pMultitenancyManager) {
		mMultitenancyManager = pMultitenancyManager;
	}

	@Override
	public TransactionReader copy() {
		FileStorageTransactionReader lClone = (FileStorageTransactionReader) super.copy();

		// The clone starts without stream state, so it detects the format of its own stream.
		lClone.mDataInputStream = null;
		lClone.mInputStream = null;
		lClone.mFormat = null;

		return lClone;
	}


	@Override
	public void read(InputStream pInputStream, Transaction pTransaction)
			throws DataFormatException, IOException {

		// an end of stream is only regular before any data of a transaction has been read
		boolean lWaitForNext = true;

		try {
			// A new stream, or the first call, re-detects the format. Later calls on the same
			// stream must keep using mDataInputStream, because its buffer may already hold bytes
			// read ahead of the current transaction.
			if (mDataInputStream == null || mInputStream != pInputStream) {
				mInputStream = pInputStream;
				// The header is read straight from the raw stream, one byte at a time, so nothing
				// past these 3 bytes is consumed before the format is known. An empty stream still
				// ends as a plain EOFException here.
				byte[] lBytes = readFully(pInputStream, PROTOCOL_BYTES.length);
				// Once header bytes exist, running out of data before the first transaction counts
				// as a premature end.
				lWaitForNext = false;

				if (Arrays.equals(lBytes, PROTOCOL_BYTES)) {
					mDataInputStream = new DataInputStream(
							new BufferedInputStream(pInputStream, BUFFER_SIZE));

					int lFormatVersion = mDataInputStream.readInt();
					if (lFormatVersion != 1)
						throw new DataFormatException("unexpected FileStorage format version: "
								+ lFormatVersion);
					mFormat = FileStorageFormat.VERSION_1;
				}
				else {
					// Version 0 has no header, so the 3 bytes already taken are put back in front
					// of the rest of the stream.
					mDataInputStream = new DataInputStream(
							new BufferedInputStream(new SequenceInputStream(
											new ByteArrayInputStream(lBytes),
											pInputStream),
									BUFFER_SIZE));
					mFormat = FileStorageFormat.VERSION_0;
				}
			}

			// On a continued stream, an end of data here is the regular end between transactions.
			long lTimestamp = mDataInputStream.readLong();
			pTransaction.setTimestamp(new FormatedDateTime(lTimestamp));
			lWaitForNext = false;

			pTransaction.setProjectName(mFormat.readString(mDataInputStream));
			pTransaction.setCucName(mFormat.readString(mDataInputStream));
			pTransaction.setCucRevision(new Revision(mFormat.readString(mDataInputStream)));
			pTransaction.setId(mFormat.readString(mDataInputStream));
			// The tenant id is always read to keep the stream position. It is resolved only when a
			// manager and an active multitenancy exist; otherwise the tenant is null.
			long lTenantId = mDataInputStream.readLong();

			Multitenancy lActiveMultitenancy = (mMultitenancyManager == null) ?
					null : mMultitenancyManager.getActiveMultitenancy();
			pTransaction.setTenant(
					(lActiveMultitenancy == null) ?
							null : lActiveMultitenancy.getTenant(lTenantId));

			int lCount = mDataInputStream.readInt();

			for (int i = 0; i < lCount; i++) {
				// A true flag means the writer stored neither key nor value, so the entry adds
				// nothing but still counts toward lCount.
				boolean lIsNullValue = mDataInputStream.readBoolean();
				if (!lIsNullValue) {
					String lKey = mFormat.readString(mDataInputStream);
					String lValue = mFormat.readString(mDataInputStream);
					pTransaction.set(lKey, lValue);
				}
			}
		}
		catch (EOFException e) {
			// An EOFException is passed on only at a transaction boundary. Inside a record it
			// becomes an IOException, so a truncated record is never taken as a clean end.
			throw lWaitForNext ? e : new IOException("premature end of file");
		}
	}


	/**
	 * Throws EOFException if fewer than pN bytes are left.
	 */
	private byte[] readFully(final InputStream pIS, final int pN) throws IOException {
		final byte[] lBuffer = new byte[pN];
		for (int i = 0; i < pN; i++) {
			final int lByte = pIS.read();

			if (lByte == -1)
				throw new EOFException();

			lBuffer[i] = (byte) lByte;
		}
		return lBuffer;
	}


	private static enum FileStorageFormat {
		VERSION_0 {
			@Override
			protected String readString(DataInputStream pDIS) throws IOException {
				int lLen = pDIS.readInt();

				// -1 marks null. Any other negative length, or one above half the maximum heap, is
				// treated as corrupt data rather than allocated.
				if (lLen < -1 || lLen > MAX_STRING_LEN)
					throw new IOException(String.format("could not read a string with length %,d " +
							"(propably the file is corrupt or not a FileStorage data file)", lLen));
				else if (lLen == -1)
					return null;
				else if (lLen == 0)
					return "";
				else {
					byte[] lBytes = new byte[lLen];
					pDIS.readFully(lBytes);
					return new String(lBytes, DEF_CHARSET);
				}
			}
		},

		VERSION_1 {
			@Override
			protected String readString(DataInputStream pDIS) throws IOException {
				boolean lIsNull = pDIS.readBoolean();
				if (lIsNull)
					return null;
				else
					return UTFConverter.readUTF(pDIS);
			}
		};

		protected abstract String readString(DataInputStream pDIS) throws IOException;
	}
}
