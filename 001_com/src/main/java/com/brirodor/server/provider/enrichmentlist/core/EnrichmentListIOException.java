package com.brirodor.server.provider.enrichmentlist.core;

/**
 * Exception class used when any IO operation on an {@link EnrichmentList}
 * fails.
 *
 */
public class EnrichmentListIOException extends EnrichmentListException {

	/**
	 * Subclass of EnrichmentListException, so existing catch blocks for the base type also handle
	 * it.
	 */
	public EnrichmentListIOException(String message) {
		super(message);
	}

}
