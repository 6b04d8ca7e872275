package com.brirodor.shared.util;

/**
 * Base64 conversion (RFC 4648) for {@link StringConverter#BASE64}.
 */
final class Base64
{
	private Base64() {}

	static byte[] decode(final String s)
	{ return java.util.Base64.getMimeDecoder().decode(s); }

	static byte[] encode(final byte[] bytes)
	{ return java.util.Base64.getEncoder().encode(bytes); }
}
