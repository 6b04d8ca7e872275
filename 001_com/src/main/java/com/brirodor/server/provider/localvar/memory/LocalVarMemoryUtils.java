/*
 * Static helpers for a store's on-disk index (.idx) and data (.dat) files: deriving a .dat name
 * from its .idx name, writing and reading compressor and charset codes as two-byte shorts, and
 * rewriting older files into the version 3 entry layout. Each pair of read and write helpers must
 * use the same code table, because bytes written by one are decoded by the other. The two migrate
 * methods build anonymous converters that each read one old entry and write the new form through
 * writeIdx. migrateIdxFile and migrateIdxDatFiles drive those converters until an EOFException,
 * write to .tmp files, and then swap them in using .bck names.
 */
package com.brirodor.server.provider.localvar.memory;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.compression.CompressionAlgorithm;
import com.brirodor.shared.compression.Compressor;
import com.brirodor.shared.compression.CompressorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;

public class LocalVarMemoryUtils {

    private static final Logger LOG = Logger.getLogger(LocalVarMemoryUtils.class);

    /**
     * These three instances are returned for codes 0 to 2 by readCharset, and writeCharset
     * compares against them with equals to pick those codes.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset UTF16 = Charset.forName("UTF-16");
    private static final Charset ISO8859_1 = Charset.forName("ISO-8859-1");


    /**
     * Private and empty, so the class cannot be instantiated; every member is static.
     */
    private LocalVarMemoryUtils() {
    }

    /**
     * Only the name of pIdxFile is used, so its own parent directory is ignored and the result
     * always lies in pDir.
     */
    static File getDatFileForIdxFile(File pDir, File pIdxFile) {
        final String fName = pIdxFile.getName();
        return new File(pDir, getDatFileNameForIdxFile(fName));
    }

    /**
     * Cuts at the last ".idx", so "lvmLog7.idx" becomes "lvmLog7.dat" and "a.idx.idx" becomes
     * "a.idx.dat"; a name without ".idx" makes lastIndexOf return -1 and substring throw
     * StringIndexOutOfBoundsException.
     */
    static String getDatFileNameForIdxFile(String pIdxFileName) {
        return pIdxFileName.substring(0, pIdxFileName.lastIndexOf(".idx")) + ".dat";
    }


    /**
     * Reads one big-endian short and maps 0 to 5 onto algorithms in the same order
     * getCompressorCode uses, so the bytes 00 03 yield LZ4; any other value fails with
     * IOException.
     */
    public static Compressor readCompressor(DataInput pIn) throws IOException {
        final int compressorCode = pIn.readShort();
        switch (compressorCode) {
            case 0x00:
                return CompressorFactory.get(CompressionAlgorithm.GZIP);
            case 0x01:
                return CompressorFactory.get(CompressionAlgorithm.GZIP_FAST);
            case 0x02:
                return CompressorFactory.get(CompressionAlgorithm.GZIP_BEST);
            case 0x03:
                return CompressorFactory.get(CompressionAlgorithm.LZ4);
            case 0x04:
                return CompressorFactory.get(CompressionAlgorithm.LZ4_JAVA);
            case 0x05:
                return CompressorFactory.get(CompressionAlgorithm.NONE);
            default:
                throw new IOException("invalid compressor code: " + compressorCode);
        }
    }

    /**
     * Always writes exactly one short, and returns 2 as the byte count so callers can add up
     * header sizes.
     */
    static int writeCompressor(DataOutput pOut, Compressor pCompressor) throws IOException {
        pOut.writeShort(getCompressorCode(pCompressor.getAlgorithm()));
        return 2;
    }

    /**
     * Inverse of the table in readCompressor; any algorithm not listed here is rejected with
     * IOException instead of being written with a code that could not be read back.
     */
    private static int getCompressorCode(CompressionAlgorithm pAlgorithm) throws IOException {
        switch (pAlgorithm) {
            case GZIP:
                return 0x00;
            case GZIP_FAST:
                return 0x01;
            case GZIP_BEST:
                return 0x02;
            case LZ4:
                return 0x03;
            case LZ4_JAVA:
                return 0x04;
            case NONE:
                return 0x05;
            default:
                throw new IOException("unsupported compressor: " + pAlgorithm);
        }
    }


    /**
     * Codes 0 to 2 carry no further bytes. Code 3 is followed by a short length and that many
     * UTF-8 name bytes, so "windows-1252" is stored as 00 03, 00 0C and 12 bytes.
     * UnsupportedCharsetException and IllegalCharsetNameException both extend
     * IllegalArgumentException, so an unknown or malformed name surfaces as IOException.
     */
    public static Charset readCharset(DataInput pIn) throws IOException {
        final int charsetCode = pIn.readShort();
        switch (charsetCode) {
            case 0x00:
                return UTF8;
            case 0x01:
                return UTF16;
            case 0x02:
                return ISO8859_1;
            case 0x03:
                final int nameLen = pIn.readShort();
                final byte[] b = new byte[nameLen];
                pIn.readFully(b);
                String name = new String(b, UTF8);
                try {
                    return Charset.forName(name);
                } catch (IllegalArgumentException e) {
                    throw new IOException("invalid charset: " + name);
                }
            default:
                throw new IOException("invalid charset code: " + charsetCode);
        }
    }

    /**
     * Returns the number of bytes written: 2 for the three built-in codes, or 4 plus the UTF-8
     * length of the name otherwise, so a 10-byte name gives 14.
     */
    static int writeCharset(DataOutput pOut, Charset pCharset) throws IOException {
        if (pCharset.equals(UTF8)) {
            pOut.writeShort(0x00);
            return 2;
        } else if (pCharset.equals(UTF16)) {
            pOut.writeShort(0x01);
            return 2;
        } else if (pCharset.equals(ISO8859_1)) {
            pOut.writeShort(0x02);
            return 2;
        } else {
            final byte[] b = pCharset.name().getBytes(UTF8);
            final int nameLen = b.length;
            pOut.writeShort(0x03);
            pOut.writeShort(nameLen);
            pOut.write(b);
            return 4 + nameLen;
        }
    }


    /**
     * Version 1 files stored keys either as fixed-width strings (maxKeyLen > 0) or as longs, with
     * no charset field. The cache index and every lvmLog*.idx/.dat pair are rewritten in place.
     * The method returns the total entry count across all files.
     */
    static int migrateVersion1To3(final String tag, File dir, final short maxKeyLen) throws IOException {
        LOG.log(LogCode.DBG_INFO, "[" + tag + "] migrate from version 1 to 3...");
        int nbrEntries = 0;

        final Charset FIXED_CHARSET = UTF16; // did not have a charset field, so use fixed charset UTF-16

        // One call consumes one version 1 cache entry. With maxKeyLen 20 that is 2 + 20 bytes of
        // key plus 12 bytes of ints, 34 in all; with long keys it is 8 + 12 = 20. Only the first
        // keyLen bytes of the padded key are decoded. The three ints are copied unchanged, in the
        // order they were read.
        Converter cacheIdxFileConverter = new Converter() {
            @Override
            public void convertEntry(DataInputStream pIn, DataOutputStream pOut) throws IOException {
                final Comparable<?> key;
                if (maxKeyLen > 0) {
                    short keyLen = pIn.readShort();
                    byte[] b = new byte[maxKeyLen];
                    pIn.readFully(b);
                    key = new String(b, 0, keyLen, FIXED_CHARSET);
                } else {
                    key = pIn.readLong();
                }
                int blockSize = pIn.readInt();
                int blockFlags = pIn.readInt();
                int lineIdx = pIn.readInt();
                LocalVarMemoryUtils.writeIdx(pOut, 0, FIXED_CHARSET, key, blockSize, blockFlags, lineIdx);
            }
        };

        File cacheIdxFile_versionV1 = new File(dir, "lvmCache.idx");
        // A missing cache file makes migrateIdxFile return 0, so it adds nothing to the count.
        nbrEntries += migrateIdxFile(tag, cacheIdxFile_versionV1, cacheIdxFileConverter);

        // listFiles returns null if dir is not a readable directory; the null check then skips log
        // migration entirely.
        File[] version1IdxFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File pDir, String pName) {
                return pName.startsWith("lvmLog") && pName.endsWith(".idx");
            }
        });

        if(version1IdxFiles != null) {
            for (File idxLogFile : version1IdxFiles) {
                File datLogFile = getDatFileForIdxFile(dir, idxLogFile);
                DoubleConverter logIdxDatFileConverter = new DoubleConverter() {
                    @Override
                    public void convertHeader(DataInputStream pIdxIn, DataOutputStream pIdxOut,
                                              DataInputStream pDatIn, DataOutputStream pDatOut) throws IOException {
                        // Both old log files begin with a 32-byte header that is read and
                        // discarded. Nothing is written, so the migrated log files start directly
                        // with entries.
                        pIdxIn.readFully(new byte[32]);
                        pDatIn.readFully(new byte[32]);
                    }

                    @Override
                    public void convertEntry(DataInputStream pIdxIn, DataOutputStream pIdxOut,
                                             DataInputStream pDatIn, DataOutputStream pDatOut) throws IOException {
                        // An old log entry is split across the two files. The .idx holds the key,
                        // an unused long, the line index and the compressed size. The .dat holds
                        // the uncompressed size, the compressed bytes and a zero short. The new
                        // .dat keeps only the compressed bytes back to back, and the uncompressed
                        // size moves into the .idx entry.
                        final Comparable<?> key;
                        if (maxKeyLen > 0) {
                            short keyLen = pIdxIn.readShort();
                            byte[] b = new byte[maxKeyLen];
                            pIdxIn.readFully(b);
                            // The key is decoded with the platform default charset but re-encoded
                            // by writeIdx as UTF-16, so the stored bytes change encoding.
                            key = new String(b, 0, keyLen); // assume default system encoding
                        } else {
                            key = pIdxIn.readLong();
                        }
                        pIdxIn.readLong(); // not needed
                        int lineIdx = pIdxIn.readInt();
                        int blockCompressSize = pIdxIn.readInt();
                        int blockUncompressSize = pDatIn.readInt();
                        byte[] blockBytes = new byte[blockCompressSize];
                        pDatIn.readFully(blockBytes);
                        short sep = pDatIn.readShort();
                        // A non-zero separator means the .idx and .dat streams are out of step.
                        // The IOException escapes before any rename, so the original files stay in
                        // place and the leftover .tmp files are cleared at the start of the next
                        // attempt.
                        if(sep != 0) {
                            throw new IOException("invalid separator detected in dat file: " + SysTool.toHexString(sep));
                        }
                        LocalVarMemoryUtils.writeIdx(pIdxOut, 0, FIXED_CHARSET, key, blockUncompressSize, lineIdx, blockCompressSize);
                        pDatOut.write(blockBytes);
                    }
                };
                nbrEntries += migrateIdxDatFiles(tag, idxLogFile, datLogFile, logIdxDatFileConverter);
            }
        }

        LOG.log(LogCode.DBG_INFO, "[" + tag + "] successfully migrated from version 1 to 3");
        return nbrEntries;
    }


    /**
     * Follows the same flow as migrateVersion1To3, but keys are variable length, with exactly
     * keyLen bytes following the length. Cache keys are decoded with the given charset, and the
     * three ints are already in uncompressed, line index, compressed order.
     */
    static int migrateVersion2To3(final String tag, File dir, final Charset charset, final short maxKeyLen) throws IOException {
        LOG.log(LogCode.DBG_INFO, "[" + tag + "] migrate from version 2 to 3...");

        Converter cacheIdxFileConverter = new Converter() {
            @Override
            public void convertEntry(DataInputStream pIn, DataOutputStream pOut) throws IOException {
                final Comparable<?> key;
                if (maxKeyLen > 0) {
                    // readShort sign-extends into the int, so lengths are read as signed 16-bit
                    // values.
                    int keyLen = pIn.readShort();
                    byte[] b = new byte[keyLen];
                    pIn.readFully(b);
                    key = new String(b, charset);
                } else {
                    key = pIn.readLong();
                }
                int uncompressSize = pIn.readInt();
                int lineIdx = pIn.readInt();
                int compressSize = pIn.readInt();
                LocalVarMemoryUtils.writeIdx(pOut, 0, charset, key, uncompressSize, lineIdx, compressSize);
            }
        };

        File cacheIdxFile_versionV2 = new File(dir, "lvmCache.idx");
        int nbrEntries = migrateIdxFile(tag, cacheIdxFile_versionV2, cacheIdxFileConverter);


        File[] version2IdxFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File pDir, String pName) {
                return pName.startsWith("lvmLog") && pName.endsWith(".idx");
            }
        });

        if(version2IdxFiles != null) {
            for (File idxLogFile : version2IdxFiles) {
                File datLogFile = getDatFileForIdxFile(dir, idxLogFile);
                DoubleConverter logIdxDatFileConverter = new DoubleConverter() {
                    @Override
                    public void convertHeader(DataInputStream pIdxIn, DataOutputStream pIdxOut,
                                              DataInputStream pDatIn, DataOutputStream pDatOut) throws IOException {
                        pIdxIn.readFully(new byte[32]);
                        pDatIn.readFully(new byte[32]);
                    }

                    @Override
                    public void convertEntry(DataInputStream pIdxIn, DataOutputStream pIdxOut,
                                             DataInputStream pDatIn, DataOutputStream pDatOut) throws IOException {
                        final Comparable<?> key;
                        if (maxKeyLen > 0) {
                            int keyLen = pIdxIn.readShort();
                            byte[] b = new byte[keyLen];
                            pIdxIn.readFully(b);
                            // Log keys are decoded with the platform default charset and
                            // re-encoded with the charset parameter by writeIdx.
                            key = new String(b); // use system default encoding!
                        } else {
                            key = pIdxIn.readLong();
                        }
                        pIdxIn.readLong(); // not needed
                        int lineIdx = pIdxIn.readInt();
                        int blockCompressSize = pIdxIn.readInt();
                        int blockUncompressSize = pDatIn.readInt();
                        byte[] blockBytes = new byte[blockCompressSize];
                        pDatIn.readFully(blockBytes);
                        short sep = pDatIn.readShort();
                        if(sep != 0) {
                            throw new IOException("invalid separator detected in dat file: " + SysTool.toHexString(sep));
                        }
                        LocalVarMemoryUtils.writeIdx(pIdxOut, 0, charset, key, blockUncompressSize, lineIdx, blockCompressSize);
                        pDatOut.write(blockBytes);
                    }
                };
                nbrEntries += migrateIdxDatFiles(tag, idxLogFile, datLogFile, logIdxDatFileConverter);
            }
        }


        LOG.log(LogCode.DBG_INFO, "[" + tag + "] successfully migrated from version 2 to 3");
        return nbrEntries;
    }


    /**
     * Writes a single index entry to the given output stream.
     *
     * @param pOut              the output stream to write to
     * @param pVersion          the value written as the leading short of the entry
     * @param pCharset          the charset used to encode the key
     * @param pKey              the key
     * @param pUncompressedSize the uncompressed size of the block
     * @param pFirstLineIdx     the index of the first line in the block
     * @param pCompressedSize   the compressed size of the block
     * @throws IOException in case writing to the specified output stream fails in any way
     */
    private static void writeIdx(DataOutputStream pOut, int pVersion,
                                 Charset pCharset, Comparable<?> pKey,
                                 int pUncompressedSize, int pFirstLineIdx, int pCompressedSize)
            throws IOException {
        // Entry layout: a short, the charset block (2 bytes, or 4 plus the name length), a short
        // key length, the key bytes, then three ints.
        pOut.writeShort(pVersion);
        writeCharset(pOut, pCharset);
        // Long keys are stored as their decimal text, so 42L becomes "42". Java's UTF-16 encoder
        // prepends a two-byte byte order mark, so "ab" encodes to 6 bytes in UTF-16 but 2 in
        // UTF-8.
        byte[] keyBuf = pKey.toString().getBytes(pCharset);
        pOut.writeShort(keyBuf.length);
        pOut.write(keyBuf);
        pOut.writeInt(pUncompressedSize);
        pOut.writeInt(pFirstLineIdx);
        pOut.writeInt(pCompressedSize);
    }


    /**
     * Each convertEntry call must consume exactly one entry. The end of input is signalled by
     * letting the EOFException from a read escape.
     */
    private interface Converter {
        void convertEntry(DataInputStream pIn, DataOutputStream pOut) throws IOException;
    }

    /**
     * Returns 0 without touching anything if idxFile is absent. The count increases only after a
     * whole convertEntry call. Every converter here does all its reads before its write, so an
     * entry cut short at the end of the file is dropped without error and adds nothing to the
     * output.
     */
    private static int migrateIdxFile(final String tag, File idxFile, Converter pConverter) throws IOException {
        if(!idxFile.exists()) {
            return 0;
        }

        LOG.log(LogCode.DBG_INFO, "[" + tag + "] migrate file " + idxFile + "...");
        int nbrEntries = 0;


        File idxFile_migrating = new File(idxFile + ".tmp");
        File idxFile_backup = new File(idxFile + ".bck");

        // Removes leftovers from an interrupted earlier run, so the new output starts empty and
        // the rename targets are free.
        SysTool.ensureDeleted(idxFile_migrating);
        SysTool.ensureDeleted(idxFile_backup);

        DataOutputStream idxOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(idxFile_migrating)));
        try {
            // Opened inside the outer try, so idxOut is closed even if opening the input fails.
            DataInputStream idxIn = new DataInputStream(new BufferedInputStream(new FileInputStream(idxFile)));
            try {
                while (true) {
                    pConverter.convertEntry(idxIn, idxOut);
                    nbrEntries++;
                }
            } catch (EOFException eofe) {
                idxIn.close();
            } catch (Throwable t) {
                idxIn.close();
                throw t;
            }
        } finally {
            idxOut.close();
        }

        // replace the original file by the migrated one and delete the backup
        SysTool.safeRenameTo(idxFile, idxFile_backup);
        // The original is moved to .bck before the .tmp file takes its name, and the backup is
        // deleted only after that second rename returns.
        SysTool.safeRenameTo(idxFile_migrating, idxFile);
        SysTool.ensureDeleted(idxFile_backup);

        LOG.log(LogCode.DBG_INFO, "[" + tag + "] successfully migrated file " + idxFile);

        return nbrEntries;
    }


    /**
     * convertHeader is called once before the first convertEntry call; both receive the same four
     * streams.
     */
    private interface DoubleConverter {
        void convertHeader(DataInputStream pIdxIn, DataOutputStream pIdxOut, DataInputStream pDatIn, DataOutputStream pDatOut) throws IOException;
        void convertEntry(DataInputStream pIdxIn, DataOutputStream pIdxOut, DataInputStream pDatIn, DataOutputStream pDatOut) throws IOException;
    }

    private static int migrateIdxDatFiles(final String tag, File idxFile, File datFile, DoubleConverter pConverter) throws IOException {
        // If either file of the pair is missing, both are deleted and 0 is returned, so a lone
        // .idx or .dat is discarded rather than migrated.
        if(!idxFile.exists() || !datFile.exists()) {
            SysTool.ensureDeleted(idxFile);
            SysTool.ensureDeleted(datFile);
            return 0;
        }

        LOG.log(LogCode.DBG_INFO, "[" + tag + "] migrate files " + idxFile + " and " + datFile + "...");
        int nbrEntries = 0;

        File idxFile_migrating = new File(idxFile + ".tmp");
        File datFile_migrating = new File(datFile + ".tmp");
        File idxFile_backup = new File(idxFile + ".bck");
        File datFile_backup = new File(datFile + ".bck");

        SysTool.ensureDeleted(idxFile_migrating);
        SysTool.ensureDeleted(datFile_migrating);
        SysTool.ensureDeleted(idxFile_backup);
        SysTool.ensureDeleted(datFile_backup);

        // Outputs are opened first and inputs last, and each stream is closed in its own finally
        // or catch, in reverse order of opening.
        DataOutputStream idxOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(idxFile_migrating)));
        try {
            DataOutputStream datOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(datFile_migrating)));
            try {
                DataInputStream idxIn = new DataInputStream(new BufferedInputStream(new FileInputStream(idxFile)));
                try {
                    DataInputStream datIn = new DataInputStream(new BufferedInputStream(new FileInputStream(datFile)));
                    try {
                        // An EOFException here, from a file shorter than its header, ends the
                        // conversion just like one from convertEntry. The result is empty migrated
                        // files and a count of 0.
                        pConverter.convertHeader(idxIn, idxOut, datIn, datOut);
                        while (true) {
                            pConverter.convertEntry(idxIn, idxOut, datIn, datOut);
                            nbrEntries++;
                        }
                    } finally {
                        // Closing datIn in a finally lets the EOFException continue to the catch
                        // below, which closes idxIn; EOF in either input ends the loop.
                        datIn.close();
                    }
                } catch (EOFException eofe) {
                    // end of input reached, all entries have been converted
                    idxIn.close();
                } catch (Throwable t) {
                    idxIn.close();
                    throw t;
                }
            } finally {
                datOut.close();
            }
        } finally {
            idxOut.close();
        }


        // rename all four files and delete backups
        SysTool.safeRenameTo(idxFile, idxFile_backup);
        // Both originals are moved to .bck before either .tmp file is renamed in, and the backups
        // are deleted only after both renames.
        SysTool.safeRenameTo(datFile, datFile_backup);
        SysTool.safeRenameTo(idxFile_migrating, idxFile);
        SysTool.safeRenameTo(datFile_migrating, datFile);
        SysTool.ensureDeleted(idxFile_backup);
        SysTool.ensureDeleted(datFile_backup);

        LOG.log(LogCode.DBG_INFO, "[" + tag + "] successfully migrated files " + idxFile + " and " + datFile);

        return nbrEntries;
    }

}
