/*
 * Encodes and decodes the cluster wire format: a command code, optionally followed by '|' and a
 * data field, turned into bytes with a named charset. The charset, maximum size and receive
 * timeout are process-wide static settings that start at the defaults below, and each setter
 * affects every later call. createPayload and extractPayload both read the current charset, so it
 * must be the same when a message is built and when it is read back. extractPayload hands received
 * bytes to splitData, which yields a PayloadData.
 */
package com.brirodor.server.cluster;

import java.io.UnsupportedEncodingException;

public class Protocol {
    /**
     * Splitting stops at the first '|', so the data field may itself contain '|' but a command
     * code may not.
     */
    private static final char FIELD_SEP = '|';
    private static final String DEF_CHARSET = "UTF-8";
    private static final int DEF_MAXSIZE = 128;
    private static final int DEF_RECEIVETO_MS = 100;
    
    /**
     * Static and shared by all callers; initialised from the defaults in the static block below.
     */
    private static String mCharset;
    private static int mMaxSize;
    private static int mReceiveTO;
    
    static {
        mCharset = DEF_CHARSET;
        mMaxSize = DEF_MAXSIZE;
        mReceiveTO = DEF_RECEIVETO_MS;
    }
    
    private Protocol() {
        // hidden
    }
    
    /**
     * Returns the field separator.
     * 
     * @return field separator.
     */
    public static char getFieldSep() {
        return FIELD_SEP;
    }
    
    /**
     * Returns the used character set name.
     * 
     * @return character set name.
     */
    public static String getCharset() {
        return mCharset;
    }
    
    /**
     * The name is not checked here; an unsupported name only shows up later as
     * UnsupportedEncodingException when encoding or decoding.
     */
    public static void setCharset(String charset) {
        mCharset = charset;
    }
    
    public static int getMaxSize() {
        return mMaxSize;
    }
    
    public static void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }
    
    public static int getReceiveTO() {
        return mReceiveTO;
    }
    
    public static void setRecTO(int recTimout_ms) {
        mReceiveTO = recTimout_ms;
    }
    
    public static byte[] createPayload(ProtocolCommand command, String data)
            throws UnsupportedEncodingException {
        // For CMD_SAVE and "abc" this yields the bytes of "SA|abc"; a null data argument yields
        // just "SA" with no separator.
        StringBuilder sb = new StringBuilder(command.getCommand());
        if (data != null) {
            sb.append(FIELD_SEP).append(data);
        }
        return sb.toString().getBytes(mCharset);
    }
    
    /**
     * Builds the same layout byte by byte: for CMD_JOIN and data {1,2} the array has 2 + 1 + 2 = 5
     * bytes, 'J','O','|',1,2.
     */
    public static byte[] createPayload(ProtocolCommand command, byte[] data)
            throws UnsupportedEncodingException {
        byte[] commandB = command.getCommand().getBytes(getCharset());
        if (data != null) {
            byte[] ret = new byte[commandB.length + 1 + data.length];
            for (int i = 0; i < commandB.length; i++) {
                ret[i] = commandB[i];
            }
            int pos = commandB.length;
            ret[pos++] = (byte)FIELD_SEP;
            for (int i = 0; i < data.length; i++) {
                ret[pos + i] = data[i];
            }
            return ret;
        } else {
            return commandB;
        }
    }
    
    public static PayloadData extractPayload(String host, byte[] bytes, int len)
            throws UnsupportedEncodingException {
        return splitData(host, bytes, len);
    }

    /**
     * For "SA|abc" with len 6 the separator is at i = 2, giving command "SA" and data copyBytes(3,
     * 6 - 2 - 1 = 3) = "abc".
     */
    private static PayloadData splitData(String host, byte[] payloadBytes, int len)
            throws UnsupportedEncodingException {
        ProtocolCommand cmd = null;
        byte[] data = null;
        // Null bytes or a non-positive length give null rather than a PayloadData.
        if (payloadBytes != null && len > 0) {
            int i;
            // Only the first len bytes are scanned, so the array may be longer than the message,
            // such as a reused receive buffer.
            for (i = 0; i < len; i++) {
                if (payloadBytes[i] == getFieldSep()) {
                    byte[] cmdB = copyBytes(0, i, payloadBytes);
                    cmd = ProtocolCommand.valueOfCmd(new String(cmdB, getCharset()));
                    data = copyBytes(i + 1, len - i - 1, payloadBytes);
                    break;
                }
            }
            // No separator found: all len bytes form the command and data stays null, so "JO"
            // gives CMD_JOIN with no data.
            if (cmd == null) {
                byte[] cmdB = copyBytes(0, len, payloadBytes);
                cmd = ProtocolCommand.valueOfCmd(new String(cmdB, getCharset()));
            }
            return new PayloadData(cmd, host, data);
        }
        return null;
    }
    
    /**
     * Returns an empty array instead of throwing when the range runs past the end; a separator as
     * last byte gives copyBytes(len, 0), an empty array.
     */
    private static byte[] copyBytes(int startPos, int len, byte[] data) {
        byte[] ret;
        if (data != null && data.length > 0 && (startPos + len) <= data.length) {
            ret = new byte[len];
            for (int i = 0; i < len; i++) {
                ret[i] = data[startPos + i];
            }
        } else {
            ret = new byte[0];
        }
        return ret;
    }
}
