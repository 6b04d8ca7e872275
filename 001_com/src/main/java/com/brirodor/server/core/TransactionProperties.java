package com.brirodor.server.core;

/**
 * Constant property names; the private constructor prevents instances.
 */
public class TransactionProperties {

	/** Name of the property recording the "no response" option. */
	public static final String NO_RESPONSE = "NoResponse";

	/** Name of the property with the request MTI. */
	public static final String REQUEST_MTI = "RequestMti";

	private TransactionProperties() {
		// not instantiable
	}
}
