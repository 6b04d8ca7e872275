/*
 * Reads, writes and compares the fixed header of a local variable cache index file, whose layout
 * grows with its version number. The constructor taking an ini file fills every field for the
 * current version. read and write move the fields in the same order. checkHeader compares values
 * already read against an ini file, so read has to come first. patchHashCode combines read and
 * write in place to change the stored type hash of an existing file.
 */
package com.brirodor.server.tools.migration;

import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.server.provider.localvar.cache.LocalVarCacheIni;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class LocalVarCacheIndexHeaderMigration {

    public static final int VERSION = 4;

    private static final byte[] SIGNATURE = { 'F', 'p', 'C', 0x00 };

    private int mVersion = VERSION;

    private int mLocalVarLen = 0;

    private int mEntriesPerFile = 0;

    private int mMaxPath = 0;

    private int mKeyLen = 0;

    private int mHashCode = 0;

    private int mReserved = 0;

    public LocalVarCacheIndexHeaderMigration() {}

    public LocalVarCacheIndexHeaderMigration(LocalVarCacheIni ini, int reserved) {
        mVersion = VERSION;
        mLocalVarLen = ini.getLocalVarLen();
        mEntriesPerFile = ini.getEntriesPerFile();
        // Stores the highest path index rather than the count: an ini file with 3 data paths gives
        // 2, and checkHeader subtracts the same one when comparing.
        mMaxPath = ini.getDataPath().length - 1;
        mKeyLen = ini.getKeyLen();
        mHashCode = ini.getLocalVarObject().getLocalVarTypeHashCode();
        mReserved = reserved;
    }

    public void read(DataInput in) throws LocalVarException, IOException {
        // read signature bytes
        byte[] signature = new byte[SIGNATURE.length];
        in.readFully(signature);
        if (Arrays.equals(signature, SIGNATURE) == false) {
            throw new LocalVarException("is not a local variable index file");
        }

        // read versionnumber
        mVersion = in.readInt();

        // The header size depends on the version: 4 signature bytes plus the version int make 8
        // bytes for version 1, three more ints make 20 bytes for version 2, and from version 3 on
        // three more ints make 32 bytes. Fields that are not read keep their earlier values.
        if (mVersion > 1) {
            mLocalVarLen = in.readInt();
            mEntriesPerFile = in.readInt();
            mMaxPath = in.readInt();
            if (mVersion > 2) {
                mKeyLen = in.readInt();
                mHashCode = in.readInt();
                mReserved = in.readInt();
            }
        }
    }

    public void write(DataOutput out) throws IOException {
        // write signature bytes
        out.write(SIGNATURE);

        // write the versionnumber
        out.writeInt(mVersion);

        // Mirrors the version tests in read exactly, so a header written here reads back to the
        // same fields; changing one side without the other would shift every following int.
        if (mVersion > 1) {
            out.writeInt(mLocalVarLen);
            out.writeInt(mEntriesPerFile);
            out.writeInt(mMaxPath);
            if (mVersion > 2) {
                out.writeInt(mKeyLen);
                out.writeInt(mHashCode);
                out.writeInt(mReserved);
            }
        }
    }

    /**
     * Collects every mismatch into one message and throws once, so the caller sees all differences
     * together; version 1 headers pass without any check, and version 2 headers skip the key
     * length and hash code.
     */
    public void checkHeader(LocalVarCacheIni ini) throws LocalVarException {
        StringBuilder sb = new StringBuilder();

        if (mVersion > 1) {
            if (mLocalVarLen != ini.getLocalVarLen()) {
                sb.append("local variable length in header (").append(mLocalVarLen).append(") does not match with the inifile parameter (").append(
                    ini.getLocalVarLen()).append(")\n");
            }
            if (mEntriesPerFile != ini.getEntriesPerFile()) {
                sb.append("entries per file in header (").append(mEntriesPerFile).append(") does not match with the inifile parameter (").append(
                    ini.getEntriesPerFile()).append(")\n");
            }
            if (mMaxPath != ini.getDataPath().length - 1) {
                sb.append("path count in header (").append(mMaxPath).append(")").append(" does not match with the inifile parameter (").append(
                    ini.getDataPath().length - 1).append(")\n");
            }
            if (mVersion > 2) {
                if (mKeyLen != ini.getKeyLen()) {
                    sb.append("key length in header (").append(mKeyLen).append(")").append(" does not match with the inifile parameter (").append(ini.getKeyLen()).append(
                        ")\n");
                }
                if (mHashCode != ini.getLocalVarObject().getLocalVarTypeHashCode()) {
                    sb.append("hash code in header (").append(mHashCode).append(")").append(" does not match with the inifile parameter (").append(
                        ini.getLocalVarObject().getLocalVarTypeHashCode()).append(")");
                }
            }
        }

        if (sb.length() > 0) {
            throw new LocalVarException(sb.toString());
        }
    }

    public int getVersion() {
        return mVersion;
    }

    public int getReserved() {
        return mReserved;
    }

    /**
     * Rewrites the stored type hash of an existing index file from the String.hashCode of one
     * class name to that of another. Only headers of version 3 or above are changed; older ones
     * are read and left as they are, without an error.
     */
    public static void patchHashCode(File indexFile, String importKeyClassName, String keyClassName) throws LocalVarException {
        LocalVarCacheIndexHeaderMigration header = null;
        RandomAccessFile indexFileOS = null;

        if (indexFile == null || importKeyClassName == null || keyClassName == null) {
            throw new LocalVarException("invalid argument(s)");
        }

        if (indexFile.exists() == false) {
            throw new LocalVarException("file '" + indexFile.getName() + "' does not exist");
        }

        try {
            indexFileOS = new RandomAccessFile(indexFile, "rw");
            header = new LocalVarCacheIndexHeaderMigration();
            header.read(indexFileOS);
            if (header.mVersion > 2) {
                // Refuses to patch when the stored hash does not match the expected import class
                // name, leaving the file untouched.
                if (header.mHashCode != importKeyClassName.hashCode()) {
                    throw new LocalVarException("invalid local variable");
                }
                header.mHashCode = keyClassName.hashCode();
                // Writing from offset 0 with the same version replaces exactly the bytes just
                // read, so the entries after the header keep their position.
                indexFileOS.seek(0);
                header.write(indexFileOS);
            }
        } catch (IOException e) {
            throw new LocalVarException(e.getMessage());
        } finally {
            if (indexFileOS != null) {
                try {
                    indexFileOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
