/*
 * Checked base exception for enrichment list failures, carrying only a message. The duplicate and
 * IO exceptions extend it.
 */
package com.brirodor.server.provider.enrichmentlist.core;

public class EnrichmentListException extends Exception {

	public EnrichmentListException(final String message) {
		super(message);
	}

}
