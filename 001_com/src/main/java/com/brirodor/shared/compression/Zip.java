/*
 * Builds zip archives from in-memory ByteFiles and from files on disk. The get overloads return
 * the archive as bytes, while dump streams ByteFile entries followed by TransportFile entries to a
 * caller's OutputStream. Entry names come from getName, so duplicate names make ZipOutputStream
 * throw.
 */
package com.brirodor.shared.compression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to compress byte arrays using the zip algorithm.
 */
public class Zip {

    private final static int EOF = -1;
    private static final String TMP_PREFIX = "rss";
    private static final String TMP_SUFFIX = ".btz";

    private static final int COMPRESSION_LEVEL = Deflater.DEFAULT_COMPRESSION;

    /**
     * Creates an empty, uniquely named file in dir, which must already exist, scheduled for
     * deletion at normal JVM exit.
     */
    public static File createTempFile(String dir) throws IOException {
        final File f = File.createTempFile(TMP_PREFIX, TMP_SUFFIX, new File(dir));
        // deleted when the JVM exits normally
        f.deleteOnExit();
        return f;
    }

    /**
     * Returns null for a null array; otherwise each ByteFile, which must not be null, becomes one
     * entry in array order, and a write failure is rethrown unchecked.
     */
    private static byte[] get(ByteFile[] byteFiles, int compressionLevel) {
        byte[] result = null;
        if (byteFiles != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            zos.setLevel(compressionLevel);
            try {
                for (ByteFile bf : byteFiles) {
                    ZipEntry ze = new ZipEntry(bf.getName());
                    // getBytes returns a copy, so the archive holds a snapshot of the file's
                    // bytes.
                    byte[] buffer = bf.getBytes();
                    zos.putNextEntry(ze);
                    zos.write(buffer, 0, buffer.length);
                    ze.setSize(buffer.length);
                    zos.closeEntry();
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            // Closing finishes the archive by writing its central directory, so it must come
            // before toByteArray; a close failure is ignored.
            try {
                zos.close();
            } catch (IOException ioe) {
            }
            try {
                baos.close();
            } catch (IOException ioe) {
            }
            result = baos.toByteArray();
        }
        return result;
    }

    /**
     * converts uncompressed byte files to a compressed byte[]
     *
     * @param byteFiles - uncompressed byte files
     * @return byte[] - compressed byte[]
     */
    public static byte[] get(ByteFile[] byteFiles) {
        return get(byteFiles, COMPRESSION_LEVEL);
    }

    /**
     * converts an uncompressed byte file to a compressed byte[]
     *
     * @param byteFile - uncompressed byte file
     * @return byte[] - compressed byte[]
     */
    public static byte[] get(ByteFile byteFile) {
        // byteFile must not be null: the one-element array itself is non-null, so the null check
        // in get does not apply.
        return get(new ByteFile[] { byteFile }, COMPRESSION_LEVEL);
    }

    /**
     * Writes ByteFiles first, then TransportFiles, skipping null arrays and null elements; the zip
     * stream, and with it out, is closed in every case.
     */
    public static void dump(ByteFile[] byteFiles, TransportFile[] transportFiles, OutputStream out) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        try {
            zos.setLevel(COMPRESSION_LEVEL);
            if (byteFiles != null) {
                for (ByteFile bf : byteFiles) {
                    if (bf != null) {
                        ZipEntry ze = new ZipEntry(bf.getName());
                        byte[] buffer = bf.getBytes();
                        zos.putNextEntry(ze);
                        zos.write(buffer, 0, buffer.length);
                        ze.setSize(buffer.length);
                        zos.closeEntry();
                    }
                }
            }
            if (transportFiles != null) {
                byte[] inBuffer = new byte[16384];
                for (TransportFile tf : transportFiles) {
                    if (tf != null) {
                        // A missing file throws before its entry is started; entries already
                        // written stay in the stream, and the outer finally still closes it.
                        InputStream in = new FileInputStream(tf.getFile());
                        try {
                            ZipEntry ze = new ZipEntry(tf.getName());
                            zos.putNextEntry(ze);
                            int offset = 0;
                            // offset accumulates the bytes copied, so after the loop it equals the
                            // length read from the file.
                            for (int read; (read = in.read(inBuffer)) != -1; offset+= read) {
                                zos.write(inBuffer, 0, read);
                            }
                            ze.setSize(offset);
                            zos.closeEntry();
                        } finally {
                            in.close();
                        }
                    }
                }
            }
        } finally {
            zos.close();
        }
    }
}
