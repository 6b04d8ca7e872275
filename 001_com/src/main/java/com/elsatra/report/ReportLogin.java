/*
 * Holds credentials only as MD5 digests of username and password. Two logins are equal when both
 * digests match byte for byte.
 */
package com.elsatra.report;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class ReportLogin implements Serializable {
  private static final long serialVersionUID = -4317269497635324431L;
  private final byte[] mUsername;
  private final byte[] mPassword;

  public ReportLogin(final String username, final String password) {
    try {
      final MessageDigest md = MessageDigest.getInstance("MD5");

      // digest() resets the MessageDigest, so one instance serves both values; getBytes() uses the
      // platform default charset.
      this.mUsername = md.digest(username.getBytes());
      this.mPassword = md.digest(password.getBytes());

    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException(e);

    }
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof ReportLogin) {
      final ReportLogin login = (ReportLogin) obj;
      // Arrays.equals compares contents; array equals would compare identity.
      return Arrays.equals(this.mUsername, login.mUsername) && Arrays.equals(this.mPassword, login.mPassword);

    } else {
      return false;

    }
  }

  @Override
  public int hashCode() {
    // Built from both array content hashes, consistent with equals.
    int result = 17;
    result = 31 * result + Arrays.hashCode(this.mUsername);
    result = 31 * result + Arrays.hashCode(this.mPassword);

    return result;
  }
}
