package com.brirodor.server.rule.pool;

/**
 * Clients are kept in a HashSet, so equals and hashCode decide whether two registrations count as
 * one.
 */
public interface RulePoolClient {

    // marker interface for clients of the RulePool
}
