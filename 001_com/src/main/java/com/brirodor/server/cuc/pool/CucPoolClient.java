package com.brirodor.server.cuc.pool;

/**
 * Clients of the CucPool need to implement this interface to be able to start up and shutdown the pool correctly.
 */
public interface CucPoolClient {
    // Marker interface Only.
}
