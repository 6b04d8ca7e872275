/*
 * Reads and writes strings through the shared UTFConverter with a fixed prefix size of 3, so every
 * string field on this stream is framed the same way when written and when read.
 */
package com.brirodor.server.io.s2s;

import com.brirodor.server.io.common.UTFConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S2SUTFConverter {
    private static final int UTF_PREFIX_SIZE = 3;

    private S2SUTFConverter() {
    }

    public static int writeUTF(DataOutputStream out, String str) throws IOException {
        return UTFConverter.writeUTF(out, str, UTF_PREFIX_SIZE);
    }

    public static String readUTF(DataInputStream in) throws IOException {
        return UTFConverter.readUTF(in, UTF_PREFIX_SIZE);
    }
}
