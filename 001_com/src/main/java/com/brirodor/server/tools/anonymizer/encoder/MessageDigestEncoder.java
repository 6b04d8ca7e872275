package com.brirodor.server.tools.anonymizer.encoder;

import com.brirodor.shared.util.StringConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a value as the {@link StringConverter#BASE64} form of its message digest, so equal values are encoded the same
 * way over multiple runs.
 */
public class MessageDigestEncoder implements StringEncoder {

  private final MessageDigest mMessageDigest;


  public MessageDigestEncoder(final String messageDigest) throws NoSuchAlgorithmException {
    mMessageDigest = MessageDigest.getInstance(messageDigest);
  }

  public String encode(final String original) {
    // digest() resets the digest after each call, so encodings don't influence each other.
    // getBytes uses the platform charset.
    byte[] digest = mMessageDigest.digest(original.getBytes());
    return StringConverter.BASE64.fromBytes(digest);
  }

}
