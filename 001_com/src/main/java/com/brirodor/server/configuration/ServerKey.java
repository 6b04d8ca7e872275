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
        ProductKey.productNameHash = new byte[]{(byte) 0x9F, (byte) 0x91, 0x3C, (byte) 0xA3, 0x00, 0x62, 0x54, (byte) 0xE5, 0x3E, 0x7A, 0x74, (byte) 0xF7, (byte) 0xEB, (byte) 0xE9, (byte) 0xAA, (byte) 0x81};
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
