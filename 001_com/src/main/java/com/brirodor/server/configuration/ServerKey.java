package com.brirodor.server.configuration;

/**
 * Provides the server product name, verified against its MD5 digest.
 */

public final class ServerKey extends ProductKey {

    static {
        // product name and its MD5 digest
        ProductKey.productName = "BriroDor-Server";
        // Must be the MD5 of the ISO-8859-1 bytes of the name above. Changing the name alone makes
        // getProductName throw.
        ProductKey.productNameHash = new byte[]{0x15, (byte) 0xDE, (byte) 0xD1, 0x50, (byte) 0xEE, 0x58, (byte) 0x97, (byte) 0xA4, 0x5B, (byte) 0xEC, 0x3F, (byte) 0x9B, 0x2E, 0x3A, 0x07, (byte) 0xD2};
    }

    /**
     * Calling this initializes ServerKey first, so the static block has set the name before the
     * check runs.
     */
    public static String getProductName() {
        return ProductKey.getProductName();
    }

    private ServerKey() {
        // no instance allowed
    }
}
