package com.brirodor.server.provider.idlist;

import com.brirodor.server.provider.Provider;

/**
 * A set of ids shared by the AddId and ExistId plugins.
 */
public interface IdListProvider extends Provider {

    void addId(String id) throws IdListException;

    boolean existId(String id);
}
