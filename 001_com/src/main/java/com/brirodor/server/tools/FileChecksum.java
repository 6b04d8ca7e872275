/*
 * Computes a message digest of one file, using the algorithm named on the command line, and prints
 * it as lowercase hex. The file is streamed through a DigestInputStream, and bytes2Hex turns the
 * digest into text.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileChecksum extends AbstractTool {

  /**
   * Upper-case digits, lowered when the checksum is printed.
   */
  private static final char[] HEX_CHARS =
      new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


  public static void main(final String... args) {
    main(FileChecksum.class, args);
  }

  @Override
  protected void execute(final String[] args) throws ConfigurationException, ExecutionException {

    if ((args == null) || (args.length != 2)) {
      throw new ConfigurationException("invalid number of arguments");
    }

    final String algorithm = args[0];
    final String fileName = args[1];

    try {
      // Any algorithm name the installed providers support is accepted, such as SHA-256 or MD5; an
      // unknown name becomes a ConfigurationException.
      final MessageDigest digest = MessageDigest.getInstance(algorithm);

      final DigestInputStream digestInputStream =
          new DigestInputStream(new BufferedInputStream(new FileInputStream(fileName)), digest);
      try {

        digestInputStream.on(true);
        final byte[] buffer = new byte[8192];
        // Each read updates the digest as a side effect, and the bytes read are discarded until
        // read returns -1.
        while (digestInputStream.read(buffer) >= 0) {
          // read the whole file
        }

      }
      finally {
        digestInputStream.close();
      }

      // digest() finishes the hash over everything read and resets the MessageDigest.
      final byte[] bytes = digest.digest();
      System.out.println(algorithm + " hex checksum:    "
          + bytes2Hex(bytes).toLowerCase());

    }
    catch (final NoSuchAlgorithmException e) {
      throw new ConfigurationException("invalid algorithm: " + algorithm);
    }
    catch (final FileNotFoundException e) {
      // A missing file, a directory or an unreadable file all arrive here as FileNotFoundException
      // and are reported as a configuration error.
      throw new ConfigurationException("invalid file: " + fileName);
    }
    catch (final IOException e) {
      throw new ExecutionException("error reading " + fileName, e);
    }

  }

  @Override
  protected void printUsage() {

    logInfo("Calculates the checksum of a file.");
    logInfo();
    logInfo("java -classpath lib/rss.jar " + FileChecksum.class.getName()
        + " <Algorithm> <File>");
    logInfo();
    logInfo("<Algorithm> = Name of the algorithm used for the checksum");
    logInfo("<File>      = Name of the file");
  }

  /**
   * Each byte becomes two characters, high nibble first; for example 0x3C gives "3C". Masking with
   * 0xFF stops negative bytes from sign-extending, so both indexes stay within 0 to 15.
   */
  private static String bytes2Hex(final byte[] bytes) {
    final int byteLength = bytes.length;
    final char[] resultChars = new char[byteLength * 2];
    for (int j = 0; j < byteLength; j++) {
      final int b = bytes[j] & 0xFF;
      resultChars[j * 2] = HEX_CHARS[(b & 0xF0) >> 4];
      resultChars[j * 2 + 1] = HEX_CHARS[b & 0x0F];
    }

    return new String(resultChars);
  }
}
