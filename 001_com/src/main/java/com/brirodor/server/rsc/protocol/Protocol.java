/*
 * Frames a package of typed binary payloads for a stream and parses such frames back. write()
 * emits a fixed header with the identifier, header version, header length, package id and
 * descriptor count, plus the protocol version and application identifier from version 2 on. It
 * then writes one descriptor per entry, holding its 4-byte type, length and CRC32, followed by all
 * payloads in the same order. read() walks the same layout, skips header bytes beyond the known
 * fields, checks sizes against a process-wide limit and verifies payload checksums. It builds a
 * new instance whose entries are held as DataDesc copies in mDataDesc.
 */
package com.brirodor.server.rsc.protocol;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

public class Protocol {

	private static final int IDENTIFIER_LEN = 4;
	private static final int APPL_IDENT_LEN = 4;
	/**
	 * Both identifiers are the given text cut or padded with zero characters to four bytes by
	 * getFilledString.
	 */
	private static final byte[] IDENTIFIER = getFilledString("MIR", IDENTIFIER_LEN);
	private static final byte[] APPL_IDENT = getFilledString("SRV", APPL_IDENT_LEN);

	private static final int HEADER_VERSION = 2;
	private static final int PROTOCOL_VERSION = 0;
	/**
	 * Header lengths by version, index 0 for version 1 and index 1 for later ones: 4+16 = 20 bytes
	 * for the identifier plus four ints, and 20+4+4 = 28 once the protocol version and application
	 * identifier are added. Descriptors are not counted in this length.
	 */
	private static final int[] HEADER_LEN = new int[] {
			IDENTIFIER_LEN + 16,
			IDENTIFIER_LEN + 16 + APPL_IDENT_LEN + Protocol.SIZEOF_INT
	};
	private static final int SIZEOF_INT = 4;

	/**
	 * Upper bound in bytes for what read() accepts, 100*1024*1024 = 104,857,600 by default; being
	 * static, it applies to every read in the process.
	 */
	private static long sMaxTransferSize = 100*1024*1024;
	
	private static final Logger LOG_READ = Logger.getLogger(Protocol.class.getName() + ".read");
	private static final Logger LOG_WRITE = Logger.getLogger(Protocol.class.getName() + ".write");

	private int mHeaderVersion = HEADER_VERSION;
	/**
	 * Only shown by toString(); writeHeader takes the length from HEADER_LEN by version instead.
	 */
	private int mHeaderLen = HEADER_LEN[1];
	private int mPackageId = 0;
	private int mProtocolVersion = 0;
	private byte[] mApplIdent = null;
	/**
	 * Entries in insertion order; the index used by getType and getData is the position here and
	 * also the order of descriptors and payloads on the stream.
	 */
	private final Vector<DataDesc> mDataDesc = new Vector<DataDesc>(5, 5);


	public Protocol(int pPackageId, int pProtocolVersion, byte[] pApplIdent) {
		
		mPackageId = pPackageId;
		mProtocolVersion = pProtocolVersion;
		// The application identifier is cut or zero-padded to exactly four bytes, e.g. a two-byte
		// input gives those two bytes followed by two zero bytes.
		if (pApplIdent != null) {
			mApplIdent = new byte[APPL_IDENT_LEN];
			for (int i = 0; i < APPL_IDENT_LEN; i++) {
				mApplIdent[i] = (i < pApplIdent.length) ? pApplIdent[i] : 0x00;
			}
		} else {
			mApplIdent = APPL_IDENT;
		}
	}

	public Protocol(int pPackageId, int pProtocolVersion) {

		this(pPackageId, pProtocolVersion, null);
	}

	public Protocol(int pPackageId) {

		this(pPackageId, PROTOCOL_VERSION);
	}

	private static void debugRead(String pInfo) {

		LOG_READ.log(LogCode.DBG_DEBUG, pInfo);
	}

	private static void debugWrite(String pInfo) {

		LOG_WRITE.log(LogCode.DBG_DEBUG, pInfo);
	}

	private static String addMessage(String pBase, String pMessage) {

		return (pBase == null) ? pMessage : (pBase +  "\n" + pMessage);
	}

	/**
	 * A null type makes DataDesc throw; a null CRC is computed from the data, and null or empty
	 * data is stored as no data.
	 */
	public void addData(ProtocolType pType, byte[] pData, Long pCrc32)
			throws ProtocolException {

		mDataDesc.add(new DataDesc(pType, pData, pCrc32));
	}

	public void addData(ProtocolType pType, byte[] pData)
			throws ProtocolException {

		addData(pType, pData, null);
	}

	public void addData(byte[] pData)
			throws Exception {

		addData(ProtocolType.BIN, pData);
	}

	/**
	 * Each descriptor takes 12 bytes: the 4 type bytes, the payload length (0 for no data) and the
	 * low 32 bits of the stored CRC32.
	 */
	private void writeDataDesc(DataOutputStream pOutputStream, DataDesc pDataDesc)
			throws IOException {

		int dataLen = (pDataDesc.mData != null) ? pDataDesc.mData.length : 0;

		debugWrite("write data desc type");
		pOutputStream.write(pDataDesc.mType);
		debugWrite("  data desc type = " + Arrays.toString(pDataDesc.mType));

		debugWrite("write data desc len");
		pOutputStream.writeInt(dataLen);
		debugWrite("  data desc len = " + dataLen);

		debugWrite("write data desc crc32");
		pOutputStream.writeInt((int) pDataDesc.mCrc32);
		debugWrite("  data desc crc32 = 0x" + Long.toHexString(pDataDesc.mCrc32));
	}

	/**
	 * Writes the fields in the exact order read() expects and returns the entry count so write()
	 * can follow with the payloads in the same order.
	 */
	private int writeHeader(DataOutputStream pOutputStream)
			throws IOException {

		int dataDescCount = mDataDesc.size();

		debugWrite("write MIR ident");
		pOutputStream.write(IDENTIFIER);
		debugWrite("  '" + Arrays.toString(IDENTIFIER) + "'");

		debugWrite("write version");
		pOutputStream.writeInt(mHeaderVersion);
		debugWrite("  version = " + mHeaderVersion);

		int headerLen = HEADER_LEN[(mHeaderVersion > 1) ? 1 : 0];
		debugWrite("write header len");
		pOutputStream.writeInt(headerLen);
		debugWrite("  header len = " + headerLen);

		debugWrite("package id");
		pOutputStream.writeInt(mPackageId);
		debugWrite("  package id = " + mPackageId);

		debugWrite("write data desc count");
		pOutputStream.writeInt(dataDescCount);
		debugWrite("  data desc count = " + dataDescCount);

		// Only version 2 and later carry these eight bytes, matching the second HEADER_LEN entry.
		if (mHeaderVersion > 1) {
			debugWrite("write protocol version");
			pOutputStream.writeInt(mProtocolVersion);
			debugWrite("  protocol version = " + mProtocolVersion);

			debugWrite("write appl ident");
			pOutputStream.write(mApplIdent);
			debugWrite("  '" + Arrays.toString(mApplIdent) + "'");
		}

		for (int i = 0; i < dataDescCount; i++) {
			writeDataDesc(pOutputStream, mDataDesc.get(i));
		}

		return dataDescCount;
	}

	private void writeBytes(OutputStream pOutputStream, byte[] pData)
			throws IOException {

		if (pData != null) {
			int dataLen = pData.length;
			debugWrite("write data bytes (" + dataLen + ")");
			pOutputStream.write(pData, 0,dataLen);
			debugWrite("  data bytes = " + dataLen);
		}
	}

	public void write(OutputStream pOutputStream)
			throws IOException {

		if (pOutputStream == null) {
			throw new IOException("invalid output stream");
		}

		// DataOutputStream does not buffer, so payloads written straight to pOutputStream still
		// land after the header and descriptors.
		DataOutputStream dataOutputStream = new DataOutputStream(pOutputStream);
		int dataDescCount = writeHeader(dataOutputStream);
		for (int i = 0; i < dataDescCount; i++) {
			writeBytes(pOutputStream, mDataDesc.get(i).mData);
		}
	}

	public static void setMaxTransferSize(long pMaxTransferSize) {

		sMaxTransferSize = pMaxTransferSize;
	}

	public static long getMaxTransferSize() {

		return sMaxTransferSize;
	}
	
	/**
	 * Throws IOException on a wrong identifier or a negative length, and also on collected CRC or
	 * type errors once every payload has been consumed. Throws ProtocolSizeException when the size
	 * limit is exceeded.
	 */
	public static Protocol read(InputStream pInputStream)
			throws IOException, ProtocolException {

		if (pInputStream == null) {
			throw new IOException("no input stream");
		}

		int bytesRead = 0;
		byte[] id = new byte[IDENTIFIER.length];
		byte[] applIdent = null;

		DataInputStream dataInputStream = new DataInputStream(pInputStream);

		debugRead("read MIR ident");
		dataInputStream.readFully(id);
		bytesRead = bytesRead + id.length;
		debugRead("  '" + new String(id, "UTF-8") + "'");
		if (!Arrays.equals(IDENTIFIER, id)) {
			throw new IOException("invalid stream identifier: " + SysTool.info(id));
		}

		debugRead("read version");
		int version = dataInputStream.readInt();
		bytesRead = bytesRead + SIZEOF_INT;
		debugRead("  version = " + version);

		debugRead("read headerLen");
		int headerLen = dataInputStream.readInt();
		bytesRead = bytesRead + SIZEOF_INT;
		debugRead("  headerLen = " + headerLen);

		debugRead("read packageId");
		int packageId = dataInputStream.readInt();
		bytesRead = bytesRead + SIZEOF_INT;
		debugRead("  packageId = " + packageId);

		debugRead("read dataDescCount");
		int dataDescCount = dataInputStream.readInt();
		bytesRead = bytesRead + SIZEOF_INT;
		debugRead("  dataDescCount = " + dataDescCount);

		int protocolVersion = 0;
		if (version > 1) {
			applIdent = new byte[APPL_IDENT.length];

			debugRead("read protocol version");
			protocolVersion = dataInputStream.readInt();
			bytesRead = bytesRead + SIZEOF_INT;
			debugRead("  protocol version = " + protocolVersion);

			debugRead("read appl ident");
			dataInputStream.readFully(applIdent);
			bytesRead = bytesRead + applIdent.length;
			debugRead("  '" + new String(applIdent, "UTF-8") + "'");
		}

		// Header bytes past the fields known here are skipped so descriptors start at offset
		// headerLen; a headerLen smaller than the bytes already read leaves the position as is.
		if (headerLen > bytesRead) {
			debugRead("skipping bytes - " + (headerLen - bytesRead));
			dataInputStream.skipBytes(headerLen - bytesRead);
			debugRead("  bytes skipped - " + (headerLen - bytesRead));
		}

		// Fields from the stream overwrite the constructor defaults; applIdent stays null for
		// version 1 headers.
		Protocol protocol = new Protocol(packageId);
		protocol.mHeaderVersion = version;
		protocol.mHeaderLen = headerLen;
		protocol.mProtocolVersion = protocolVersion;
		protocol.mApplIdent = applIdent;

		if (dataDescCount > 0) {
			// Each descriptor needs 4+4+4 = 12 bytes, so the count is checked before any array is
			// sized from it; e.g. a version 2 header (28 bytes) with 3 descriptors needs 28+36 =
			// 64 bytes.
			long minDescSize = (long) ProtocolType.IDENTIFIER_LEN + 2L * SIZEOF_INT;
			if ((long) bytesRead + (long) dataDescCount * minDescSize > sMaxTransferSize) {
				throw new ProtocolSizeException(String.format("transfer message is too large (max. %,d Bytes)", sMaxTransferSize), packageId);
			}
			String messages = null;
			byte[][] dataType = new byte[dataDescCount][];
			int[] dataLen = new int[dataDescCount];
			long[] crc32 = new long[dataDescCount];
			boolean skipData = false;

			for (int i = 0; i < dataDescCount; i++) {
				dataType[i] = new byte[ProtocolType.IDENTIFIER_LEN];

				debugRead("read prot type ident");
				dataInputStream.readFully(dataType[i]);
				bytesRead = bytesRead + dataType[i].length;
				debugRead("  '" + new String(dataType[i], "UTF-8") + "'");

				debugRead("read dataLen");
				dataLen[i] = dataInputStream.readInt();
				bytesRead = bytesRead + SIZEOF_INT;
				debugRead("  dataLen = " + dataLen[i]);
				// A negative length is rejected here, before any payload is read or any array is
				// sized from it.
				if (dataLen[i] < 0) {
					throw new IOException("invalid data length: " + dataLen[i]);
				}

				debugRead("read crc32");
				crc32[i] = dataInputStream.readInt();  // crc32 is only a 4bytes integer, full cast ok
				bytesRead = bytesRead + SIZEOF_INT;
				debugRead("  crc32 = 0x" + Long.toHexString(crc32[i]));
			}

			// the payloads follow all descriptors, in their order (as write() puts them)
			for (int i = 0; i < dataDescCount; i++) {
				ProtocolType protocolType = ProtocolType.valueOf(dataType[i]);
				// The limit covers the header and all descriptor bytes plus this payload, not
				// earlier payloads.
				long totalSize = (long) bytesRead + (long) dataLen[i]; 
				if (totalSize > sMaxTransferSize) {
					// Once one payload exceeds the limit, it and every later payload are skipped
					// instead of allocated, and the size exception follows the loop.
					skipData = true;
				}
				if (skipData) {
					dataInputStream.skipBytes(dataLen[i]);
				} else {
					byte[] data = new byte[dataLen[i]];
					debugRead("read data bytes (" + dataLen[i] + ")");
					dataInputStream.readFully(data);
					debugRead("  data bytes = " + data.length);

					// Entries with an unknown type or a bad checksum are left out and only
					// recorded in messages, so the remaining payloads are still consumed before
					// the error is raised.
					if (protocolType != null) {
						Long crc32Check = getCrc32(data);
						// Both sides are compared as 32-bit ints because readInt sign-extends into
						// the long array while CRC32.getValue() is unsigned; e.g. 0xFFFFFFFF is -1
						// in crc32[i] but 4294967295 from getCrc32.
						if ((int)crc32Check.longValue() == (int)crc32[i]) {
							try {
								protocol.addData(protocolType, data, crc32Check);
							} catch (ProtocolException e) {
								messages = addMessage(messages, e.getMessage());
							}
						} else {
							messages = addMessage(messages, "invalid crc32");
						}
					} else {
						messages = addMessage(messages, "unsupported data desc type");
					}
				}
			}

			// A size error takes precedence over collected messages.
			if (skipData) {
				throw new ProtocolSizeException(String.format("transfer message is too large (max. %,d Bytes)", sMaxTransferSize), packageId);
			} else if (messages != null) {
				throw new IOException(messages);
			}
		}

		return protocol;
	}

	public int getPackageId() {

		return mPackageId;
	}

	public int getDataCount() {

		return mDataDesc.size();
	}

	public int getProtocolVersion() {

		return mProtocolVersion;
	}

	/**
	 * Returns null for an index out of range.
	 */
	public ProtocolType getType(int pIdx) {

		ProtocolType type = null;

		DataDesc dataDesc = ((pIdx >= 0) && (pIdx < mDataDesc.size())) ?
				mDataDesc.get(pIdx) : null;
		if (dataDesc != null) {
			type = ProtocolType.valueOf(dataDesc.mType);
		}

		return type;
	}

	/**
	 * Returns a copy, or null for an out-of-range index or an entry with no data, so callers
	 * cannot change stored payloads.
	 */
	public byte[] getData(int pIdx) {

		byte[] data = null;

		DataDesc dataDesc = ((pIdx >= 0) && (pIdx < mDataDesc.size())) ?
				mDataDesc.get(pIdx) : null;
		if ((dataDesc != null) && (dataDesc.mData != null)
				&& (dataDesc.mData.length > 0)) {
			data = new byte[dataDesc.mData.length];
			System.arraycopy(dataDesc.mData, 0, data, 0, data.length);
		}

		return data;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		int dataCount = mDataDesc.size();

		sb.append("Version: ").append(mHeaderVersion).append(", ");
		sb.append("HeaderLen: ").append(mHeaderLen).append(", ");
		sb.append("PackageId: ").append(mPackageId).append(", ");
		sb.append("DataCount: ").append(dataCount);

		for (int i = 0; i < dataCount; i++) {
			DataDesc entry = mDataDesc.get(i);
			if (entry != null) {
				sb.append("\n").append(entry.toString());
			}
		}

		return sb.toString();
	}

	public static byte[] getFilledString(String pStr, int pLen) {

		return getFilledString(pStr, pLen, (char) 0);
	}

	/**
	 * Appends the output of SysTool.newString for the fill character when the input is null or
	 * shorter than pLen, then keeps the first pLen characters; the result has pLen bytes only when
	 * each kept character encodes to one byte in the platform default charset.
	 */
	public static byte[] getFilledString(String pStr, int pLen, char pFill) {

		if ((pStr == null) || (pStr.length() < pLen)) {
			pStr = ((pStr == null) ? "" : pStr) + SysTool.newString(pFill, pLen);
		}
		pStr = pStr.substring(0, pLen);

		return pStr.getBytes();
	}

	/**
	 * Returns the unsigned 32-bit checksum in a long, between 0 and 4294967295.
	 */
	private static Long getCrc32(byte[] pData) {

		CRC32 crc32 = new java.util.zip.CRC32();
		crc32.update(pData);

		return Long.valueOf(crc32.getValue());
	}

	/**
	 * Holds one entry's 4-byte type, its own copy of the payload (null when empty) and its CRC32.
	 */
	private static final class DataDesc {

		private byte[] mType = null;
		private byte[] mData = null;
		private long mCrc32 = 0;

		public DataDesc(ProtocolType pType, byte[] pData, Long pCrc) throws ProtocolException {

			if (pType == null) {
				throw new ProtocolException("invalid data desc identifier");
			}
			mType = pType.getBytes();

			if ((pData != null) && (pData.length > 0)) {
				mData = new byte[pData.length];
				System.arraycopy(pData, 0, mData, 0, mData.length);
				// The CRC is only computed for non-empty data, so an empty entry without a given
				// CRC is written with 0, which matches the CRC32 of an empty payload on read.
				if (pCrc == null) {
					pCrc = getCrc32(mData);
				}
			}

			if (pCrc != null) {
				mCrc32 = pCrc.longValue();
			}
		}

		@Override
		public String toString() {

			String tagData = "";

			if (mType != null) {
				ProtocolType pType = ProtocolType.valueOf(mType);
				tagData = (pType != null) ? pType.toString() : "";

				if ((mData != null) && (mData.length > 0)) {
					// Text types are decoded with the platform charset; other types are listed as
					// byte values.
					if ((pType == ProtocolType.XML) || (pType == ProtocolType.TXT)) {
						tagData += "\n" + new String(mData);
					} else {
						tagData += "\nData = " + Arrays.toString(mData) +
								" (" + mData.length + " bytes)";
					}
				}
			}

			return tagData;
		}
	}
}
