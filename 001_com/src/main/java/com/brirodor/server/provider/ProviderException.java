/*
 * Checked exception with only a message, thrown by pool lookups when they fail.
 */
package com.brirodor.server.provider;

public class ProviderException extends Exception {

    public ProviderException(String msg) {
        super(msg);
    }
}
