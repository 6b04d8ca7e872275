package com.brirodor.server.provider.idlist;

/**
 * Checked exception of the id list providers, carrying only a message.
 */
public class IdListException extends Exception {

    public IdListException(String msg) {
        super(msg);
    }
}
