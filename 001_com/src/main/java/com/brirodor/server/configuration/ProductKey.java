package com.brirodor.server.configuration;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * ProductKey provides the product name and the copyright text, each verified against its MD5 digest.
 */

public abstract class ProductKey {

    // product name, set by the subclass
    protected static String productName = "";

    // MD5 digest of the product name, set by the subclass
    protected static byte[] productNameHash = null;

    private static final String COPYRIGHT = "Example Vendor Ltd - Sampletown - Exampleland";
    /**
     * MD5 digest of the copyright text.
     */
    private static final byte[] COPYRIGHT_HASH = {(byte) 0xF9, (byte) 0x99, (byte) 0x97, (byte) 0xBE, (byte) 0xE4, (byte) 0x80, (byte) 0xA8, 0x79, (byte) 0x86, 0x7A, (byte) 0x8D, (byte) 0xCF, 0x03, (byte) 0xCC, 0x31, 0x51};


    protected static String getProductName() {
        // Throws while productNameHash is still null, that is, before a subclass has set it. Both
        // fields are static on ProductKey, so all subclasses share one name, and the last one
        // initialized wins.
        if (!Arrays.equals(productNameHash, createKey(productName))) {
            throw new IllegalStateException("invalid product name information");
        }

        return productName;
    }

    public static String getCopyright() {
        if (!Arrays.equals(COPYRIGHT_HASH, createKey(COPYRIGHT))) {
            throw new IllegalStateException("invalid copyright information");
        }

        return COPYRIGHT;
    }

    // MD5 digest of the ISO-8859-1 bytes of the message
    private static byte[] createKey(String message) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // ISO-8859-1 maps each char to one byte; characters outside it become '?' before
            // hashing.
            return md5.digest(message.getBytes("ISO-8859-1"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Protected only so subclasses can extend the class; each subclass hides its own constructor.
     */
    protected ProductKey() {
        // no instance allowed
    }

}
