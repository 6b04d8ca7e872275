/*
 * Copies a file byte by byte, replacing every occurrence of one byte value with a sequence of zero
 * or more other bytes, so an empty sequence removes the byte. execute reads the file names and the
 * hex byte values from positional arguments, converting each one with getByteValue before any file
 * is opened. It then streams the input through buffered streams to the output. While doing so, it
 * logs progress in one-percent steps of the input length.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReplaceByte extends AbstractTool {

    //-------------------------------------------------------------------------
    // Methoden

    public static void main(String[] args) {
        main(ReplaceByte.class, args);
    }

    @Override
    protected void execute(String[] args) throws ConfigurationException, ExecutionException {
        if (args.length < 3) {
            throw new ConfigurationException("invalid parameters");
        } else {

            File originalFile = new File(args[0]);
            File newFile = new File(args[1]);

            int originalByte = getByteValue(args[2]);

            // Any arguments after the third are replacement bytes; with exactly three arguments
            // newBytes is 0 and matching bytes are dropped.
            int newBytes = args.length - 3;
            int[] newByte = new int[newBytes];
            for (int i = 0; i < newBytes; i++) {
                newByte[i] = getByteValue(args[i + 3]);
            }

            InputStream is = null;
            OutputStream os = null;

            try {
                is = new BufferedInputStream(new FileInputStream(originalFile));
                os = new BufferedOutputStream(new FileOutputStream(newFile));

                // One log line per hundredth of the input; for a 1000-byte file step is 10, so
                // progress is logged after every 10 bytes read. Files under 100 bytes give step 0
                // and no progress output.
                long step = originalFile.length() / 100;
                long count = 0;
                int currentByte;
                while ((currentByte = is.read()) != -1) {
                    if (currentByte == originalByte) {
                        for (int b = 0; b < newBytes; b++) {
                            os.write(newByte[b]);
                        }
                    } else {
                        os.write(currentByte);
                    }
                    if (step > 0) {
                        // count tracks input bytes read, not output bytes written, so replacements
                        // of different length do not skew the percentage.
                        count++;
                        if (count % step == 0) {
                            logInfo("replacing bytes: " + (count / step) + "%");
                        }
                    }
                }
                // Closing here and nulling os lets a failed flush on the success path raise
                // ExecutionException, while the finally block only closes streams left open by an
                // error.
                os.close();
                os = null;

            } catch (IOException e) {
                throw new ExecutionException(SysTool.getMessageOrStackTrace(e));
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Create a copy of a file where all the occurrences of a byte have been removed or replaced by a sequence of bytes.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + ReplaceByte.class.getName() + " [OriginalFile] [NewFile] [OriginalByte] ([NewByte1] [NewByte2] ... [NewByteN])");
        logInfo();
        logInfo("OriginalFile                         = Name of the original file.");
        logInfo("NewFile                              = Name of the new file.");
        logInfo("OriginalByte                         = Byte to replace or to remove, given by its hexadecimal code value (0x00 to 0xFF).");
        logInfo("[NewByte1] [NewByte2] ... [NewByteN] = Sequence of replacement bytes, given by their hexadecimal code values (0x00 to 0xFF). If not given, the original byte will be removed.");
    }

    /**
     * Accepts only a lowercase "0x" prefix followed by hex digits, for example "0xff" gives 255.
     * "0x100" (256) and "0x-1" (-1) fail the range check, and "0x" alone fails parseInt, all with
     * the same message.
     */
    private static int getByteValue(String byteValueString) throws ConfigurationException {
        int byteValue;
        try {
            if (!byteValueString.startsWith("0x")) {
                throw new ConfigurationException("invalid byte value: " + byteValueString);
            } else {
                byteValue = Integer.parseInt(byteValueString.substring(2), 16);
                if (byteValue < 0 || byteValue > 0xFF) {
                    throw new ConfigurationException("invalid byte value: " + byteValueString);
                }
            }
        } catch (NumberFormatException e) {
            throw new ConfigurationException("invalid byte value: " + byteValueString);
        }
        return byteValue;
    }
}
