/*
 * Encodes a string as a big-endian byte-length prefix followed by the same character encoding
 * DataOutputStream.writeUTF uses, and decodes that format back. Chars 0x01 to 0x7F take one byte,
 * char 0 and chars up to 0x7FF take two bytes, and all others take three; surrogate halves are
 * encoded separately. The prefix width defaults to four bytes and can be given per call, but
 * reader and writer must use the same width. writeUTF builds the whole record in one array before
 * a single write, so a string too long for the prefix throws before any byte reaches the stream.
 * readUTF reads the prefix, then the payload in growing chunks, then decodes it.
 */
package com.brirodor.server.io.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * This class performs length-based converting from String to UTF and vice versa. The implementation can operate on a
 * <strong>DataInputStream</strong> or a <strong>DataOutputStream</strong> and reads or writes the length from/to the
 * stream before doing the conversions.
 *
 */
public class UTFConverter
{

    /**
     * Four bytes, compared with the two-byte prefix of DataOutputStream.writeUTF.
     */
    private static final int DEF_PREFIX_SIZE = 4;

    private UTFConverter()
    {
        // Prohibit instancing
    }

    public static int writeUTF(DataOutputStream buffer, String s) throws IOException
    {
        return writeUTF(buffer, s, DEF_PREFIX_SIZE);
    }

    public static int writeUTF(DataOutputStream buffer, String s, int prefixSize) throws IOException
    {
        int utflen = getUTFLength(s);
        // For example, "aé" needs 1 + 2 = 3 payload bytes, so size is 7 with a four-byte prefix.
        int size = prefixSize + utflen;

        byte[] bytearr = new byte[size];

        writeLengthPrefix(bytearr, utflen, prefixSize);
        writeUTFPayload(bytearr, s, prefixSize);

        buffer.write(bytearr, 0, size);

        // The count includes the prefix bytes.
        return size;
    }

    /**
     * Converts the next bytes in the provided stream into a String. The length that defines how many bytes to use is
     * 4 bytes long and comes with the stream content. See {@link #readUTF(DataInputStream, int)} if the length position
     * is different.
     *
     * @param buffer
     * @return
     * @throws IOException
     */
    public static String readUTF(DataInputStream buffer) throws IOException
    {
        return readUTF(buffer, DEF_PREFIX_SIZE);
    }

    public static String readUTF(DataInputStream buffer, int prefixSize) throws IOException
    {
        int valueLength = readUTFLength(buffer, prefixSize);
        // A four-byte prefix whose first byte is 0x80 or above accumulates to a negative int,
        // which is rejected here before any allocation.
        if (valueLength < 0)
            throw new UTFDataFormatException("invalid length prefix: " + valueLength);
        // now read the bytes and decode
        byte valueBytes[] = readPayload(buffer, valueLength);
        // valueBytes may be longer than valueLength only when valueLength is 0; decoding uses just
        // valueLength bytes.
        return readBytes(valueBytes, valueLength);
    }

    /**
     * Determines the number of bytes needed to convert the string into an UTF-8 encoded byte array.
     *
     * @param string
     * @return
     */
    private static int getUTFLength(String string)
    {
        int c, count = 0;
        int len = string.length();
        for (int i = 0; i < len; ++i)
        {
            c = string.charAt(i);
            // Char 0 falls through to the two-byte branch, so the payload never contains a zero
            // byte.
            if (c >= 0x01 && c <= 0x7f) // 1 byte
                count++;
            else if (c > 0x07ff) // 3 byte
                count += 3;
            else
                count += 2; // 2 byte
        } //for
        return count;
    } //getUTFLength

    private static void writeLengthPrefix(byte[] buffer, int utflen, int prefixSize) throws UTFDataFormatException
    {
        int originalUtfLen = utflen;
        // The lowest byte goes to the last prefix position. For example, utflen 300 with
        // prefixSize 2 gives 0x01 0x2C.
        for (int i = prefixSize - 1; i >= 0; i--)
        {
            buffer[i] = (byte) (utflen & 0xFF);
            utflen >>= 8;
        }
        // Leftover bits mean the length does not fit. For example, 70000 with prefixSize 2 leaves
        // 1 after two shifts and throws.
        if (utflen > 0)
            throw new UTFDataFormatException("encoded string too long: " + originalUtfLen
                    + " bytes");
    }

    private static void writeUTFPayload(byte[] buffer, String s, int prefixSize) throws UTFDataFormatException
    {
        int i;
        int c;

        int strLength = s.length();
        int bufferIdx = prefixSize;

        // Fast path that copies the leading run of one-byte chars until the first char outside
        // 0x01 to 0x7F.
        for (i = 0; i < strLength; i++)
        {
            c = s.charAt(i);
            if (!((c >= 0x01) && (c <= 0x7f)))
                break;
            buffer[bufferIdx++] = (byte) c;
        }

        for (; i < strLength; i++)
        {
            c = s.charAt(i);
            if ((c >= 0x01) && (c <= 0x7f))
            {
                buffer[bufferIdx++] = (byte) c;

            }
            else if (c > 0x07ff)
            {
                // For example, '€' (0x20AC) becomes E2 82 AC.
                buffer[bufferIdx++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
                buffer[bufferIdx++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                buffer[bufferIdx++] = (byte) (0x80 | ((c >> 0) & 0x3f));
            }
            else
            {
                // For example, 'é' (0xE9) becomes C3 A9, and char 0 becomes C0 80.
                buffer[bufferIdx++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
                buffer[bufferIdx++] = (byte) (0x80 | ((c >> 0) & 0x3f));
            }
        }
    }

    private static int readUTFLength(DataInputStream buffer, int prefixSize) throws IOException
    {
        int i;
        int ch;
        int valueLength = 0;

        for (i = 0; i < prefixSize; i++)
        {
            // A stream that ends inside the prefix throws EOFException instead of returning a
            // short length.
            ch = buffer.read();
            if (ch == -1)
                throw new EOFException();
            valueLength = (valueLength << 8) + ch;
        } //for
        return valueLength;
    }

    private static byte[] readPayload(DataInputStream buffer, int length) throws IOException
    {
        // The first buffer is capped at 8192 bytes, so a large claimed length is not allocated
        // before data arrives. The buffer doubles as it fills: for length 20000 it grows 8192,
        // 16384, 20000.
        byte[] data = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length)
        {
            if (read == data.length)
                data = Arrays.copyOf(data, (int) Math.min((long) length, 2L * data.length));
            int n = Math.min(data.length, length) - read;
            // readFully throws EOFException if the stream ends before n bytes arrive.
            buffer.readFully(data, read, n);
            read += n;
        }
        return data;
    }

    private static String readBytes(byte[] input, int valueLength) throws IOException
    {
        int ch, st = 0, st2 = 0;
        // Each char takes at least one byte, so valueLength chars is an upper bound.
        char[] res = new char[valueLength];
        int count = 0;

        // Fast path over leading ASCII bytes; the first byte above 127 hands over to the full
        // decoder.
        while (count < valueLength)
        {
            ch = input[count] & 0xff;
            if (ch > 127)
                break;
            count++;
            res[st++] = (char) ch;
        }

        while (count < valueLength)
        {
            ch = input[count] & 0xff;
            // The high nibble of the lead byte selects the sequence length.
            switch (ch >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    {
                        /* 0xxxxxxx*/
                        count++;
                        res[st++] = (char) ch;
                        break;
                    } //case 0..7
                case 12:
                case 13:
                    {
                        /* 110x xxxx   10xx xxxx*/
                        count += 2;
                        // For example, a lone C3 as the last byte throws here.
                        if (count > valueLength)
                            throw new UTFDataFormatException(
                                    "malformed input: partial character at end");
                        st2 = input[count - 1];
                        if ((st2 & 0xC0) != 0x80)
                            throw new UTFDataFormatException("malformed input around byte "
                                    + count);
                        // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                        res[st++] = (char) (((ch & 0x1F) << 6) | (st2 & 0x3F));
                        break;
                    } //case 12..13
                case 14:
                    {
                        /* 1110 xxxx  10xx xxxx  10xx xxxx */
                        count += 3;
                        if (count > valueLength)
                            throw new UTFDataFormatException(
                                    "malformed input: partial character at end");
                        st2 = input[count - 2];
                        int st3 = input[count - 1];
                        if (((st2 & 0xC0) != 0x80) || ((st3 & 0xC0) != 0x80))
                            throw new UTFDataFormatException("malformed input around byte "
                                    + (count - 1));

                        // For example, E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC, which
                        // is '€'.
                        res[st++] = (char) (((ch & 0x0F) << 12) | ((st2 & 0x3F) << 6) | ((st3 & 0x3F) << 0));
                        break;
                    } //case 14
                // Nibbles 8 to 11 (a continuation byte with no lead byte) and 15 are rejected.
                default:
                    {
                        throw new UTFDataFormatException("malformed input around byte " + count);
                    } //default
            } //switch
        } //while
        // st counts decoded chars, which is fewer than the byte count when multi-byte sequences
        // occur.
        return new String(res, 0, st);
    }

}
