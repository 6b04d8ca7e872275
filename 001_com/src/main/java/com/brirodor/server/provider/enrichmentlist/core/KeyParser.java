package com.brirodor.server.provider.enrichmentlist.core;

/**
 *
 * Interface used to parse keys. Used by implementations that
 * support keys of a given type.
 * Also, it is used by the ValidFromBuilder and ValidUntilBuilder
 * to normalize the current date and time used for lookups.
 *
 */
public interface KeyParser<T extends Comparable<T>> {

	/**
	 *
	 * Parses a key given as a string.
	 *
	 * @param value the key to parse.
	 * @return the parsed key.
	 */
	public T parse(String value) throws EnrichmentListException;

	/**
	 *
	 * Alters the input value if the format is not the final format
	 * used to sort instances of the key type. For example, it might
	 * parse a date as long since epoch but then it might need to
	 * map that date to the first/last day of the week of the given date.
	 *
	 * This can be applied both on externally provided events (i.e. search/read
	 * requests) or for internally cached dates (hence important to normalize)
	 * before comparisons to avoid mismatches.
	 *
	 * @param value the value to alter.
	 * @return the altered date/time.
	 */
	public T normalize(T value) throws EnrichmentListException;

}
