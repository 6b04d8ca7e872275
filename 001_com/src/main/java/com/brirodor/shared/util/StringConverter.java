package com.brirodor.shared.util;

/**
 * This enum is used to convert a {@link String} instance into a byte array,
 * and to convert such a byte array back into a String instance.
 * <p>
 * These conversions are provided by the three following enum values:
 * <ul>
 * <li><code>UCS2</code>: UCS-2 conversion.</li>
 * <li><code>HEX</code>: Hexadecimal string conversion.</li>
 * <li><code>BASE64</code>: {@link Base64} conversion.</li>
 * </ul>
 */
public enum StringConverter {

  /**
   * Converts a string instance to or from a byte array, using UCS-2 encoding.
   * All the byte arrays returned by toBytes have an even length.
   */
  UCS2 {
    @Override
    public byte[] toBytes(final String pString) {

      if (pString == null) {
        return null;
      }

      final int length = pString.length();
      final byte[] bytes = new byte[length * 2];

      for (int i = 0; i < length; i++) {
        final char currentChar = pString.charAt(i);
        final int idx = 2 * i;

        // Each char becomes two bytes, high byte first, so a surrogate pair is stored as two
        // separate chars.
        bytes[idx] = (byte) (currentChar >> 8);
        bytes[idx + 1] = (byte) (currentChar & 0xFF);
      }

      return bytes;
    }

    @Override
    public String fromBytes(final byte[] pBytes) {

      if (pBytes == null) {
        return null;
      }

      final char[] chars = new char[pBytes.length / 2];

      for (int i = 0; i < chars.length; i++) {
        final int idx = 2 * i;

        // Masking the low byte stops sign extension. Bytes 0x12, 0x80 give 0x1280, whereas an
        // unmasked 0x80 would add -128 and give 0x1180. The char cast drops the high byte's sign
        // bits.
        chars[i] = (char) ((pBytes[idx] << 8) + (pBytes[idx + 1] & 0xFF));
      }

      return new String(chars);
    }
  },

  /**
   * Converts a string instance to or from a byte array, using an hexadecimal
   * representation. All the strings returned by fromBytes have an even length.
   */
  HEX {
    @Override
    public String fromBytes(final byte[] pBytes) {

      if (pBytes == null) {
        return null;
      }

      final int length = pBytes.length;
      final char[] chars = new char[2 * length];

      for (int i = 0; i < length; i++) {
        // Masking before the shift keeps the table index in 0..15 for negative bytes; byte 0xAF
        // gives "AF". Output is always upper case.
        chars[i * 2] = HEX_CHARS[(pBytes[i] & 0xF0) >> 4];
        chars[i * 2 + 1] = HEX_CHARS[pBytes[i] & 0x0F];
      }

      return new String(chars);
    }

    @Override
    public byte[] toBytes(final String pString) {

      if (pString == null) {
        return null;
      }

      final byte[] bytes = new byte[pString.length() / 2];

      for (int i = 0; i < bytes.length; i++) {
        final int idx = i * 2;

        // Both letter cases are accepted; any other character throws IllegalArgumentException.
        bytes[i] = (byte) (((getInt4Hex(pString.charAt(idx)) << 4)) + getInt4Hex(pString.charAt(idx + 1)));
      }

      return bytes;
    }
  },

  /**
   * Converts a string instance to or from a byte array, using Base64 encoding.
   */
  BASE64 {
    @Override
    public byte[] toBytes(final String pString) {
      return Base64.decode(pString);
    }

    @Override
    public String fromBytes(final byte[] pBytes) {
      return new String(Base64.encode(pBytes));
    }
  };

  private static final char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'A', 'B', 'C', 'D', 'E', 'F' };

  public abstract byte[] toBytes(final String pString);

  public abstract String fromBytes(final byte[] pBytes);

  private static int getInt4Hex(final char pHexChar) {

    if (pHexChar >= '0' && pHexChar <= '9') {
      return pHexChar - '0';
    }

    if (pHexChar >= 'A' && pHexChar <= 'F') {
      return pHexChar - 'A' + 10;
    }

    if (pHexChar >= 'a' && pHexChar <= 'f') {
      return pHexChar - 'a' + 10;
    }

    throw new IllegalArgumentException("not a hex character '" + pHexChar + "'");
  }
}
