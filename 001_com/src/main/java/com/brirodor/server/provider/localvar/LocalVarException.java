package com.brirodor.server.provider.localvar;

/**
 * Checked exception of the local variable providers, carrying only a message.
 */
public class LocalVarException extends Exception {

    public LocalVarException(String msg) {
        super(msg);
    }
}
