package com.brirodor.shared.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class to unzip byte arrays and return them as uncompressed byte arrays.
 */
public class Unzip {

    /**
     * Entries of a known size must be smaller than this to be read.
     */
    private static final int MAX_SIZE = 1024 * 1024 * 1024;

    /**
     * Gets an array of names of all the entries in the buffer.
     * @param buffer the zipped data
     * @return each element is the name of an entry
     * @throws IOException If something goes wrong while unzipping.
     */
    public static String[] getEntryNames(byte[] buffer) throws IOException {
        List<String> list = new ArrayList<String>();
        ZipEntry ze;
        // Only names are collected; getNextEntry skips over each entry's data.
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
        while ((ze = zis.getNextEntry()) != null) {
            list.add(ze.getName());
        }
        return list.toArray(new String[0]);
    }

    /**
     * converts zipped byte[] to an array of ByteFiles, one per non-empty entry.
     *
     * @param buffer - compressed byte[]
     * @return - array of ByteFiles, or <code>null</code> if no entry was read
     * @throws IOException if there is a problem
     */
    public static ByteFile[] getByteFiles(byte[] buffer) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        List<ByteFile> list = new ArrayList<ByteFile>();
        ZipEntry ze;
        ZipInputStream zis = new ZipInputStream(bais);
        while ((ze = zis.getNextEntry()) != null) {
            String name = ze.getName();
            int size = (int)ze.getSize();
            // -1 means the size was not recorded before the data, as with entries written as a
            // stream.
            if (size < 0) { // size unknown
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bite;
                // Reads byte by byte until the entry ends. available() drops to 0 once the current
                // entry's end is reached.
                while ((zis.available() > 0) && ((bite = zis.read()) != -1)) {
                    baos.write(bite);
                }
                // Zero-length entries are left out of the result, and so are entries whose known
                // size is MAX_SIZE or more.
                if (baos.size() > 0) {
                    ByteFile byteFile = new ByteFile(name, baos.toByteArray());
                     list.add(byteFile);
                }
            } else if ((size > 0) && (size < MAX_SIZE)) {
                byte[] b = new byte[size];
                // read may return fewer bytes than asked for, so it repeats until the entry is
                // full or the stream ends.
                for (int read, offset = 0;
                        (offset < size) && ((read = zis.read(b, offset, size - offset)) != -1);
                        offset+= read);
                ByteFile byteFile = new ByteFile(name, b);
                 list.add(byteFile);
            }
        }
        // Callers get null, not an empty array, when nothing was kept.
        return (list.size() == 0) ? null : list.toArray(new ByteFile[0]);
    }
}
