package com.brirodor.dataformat.ip;

import com.brirodor.dataformat.core.DataFormatException;

import java.math.BigInteger;

/**
 * Text formats of IP addresses and their numeric values: IPV4 "192.168.1.1" gives the Long
 * 3232235777, IPV6 "::1" gives the BigInteger 1. No name is resolved.
 */
public enum IpFormat {

	IPV4 {
		@Override
		public Object getNumericValue(String ip) throws DataFormatException {
			String[] parts = ip.trim().split("\\.", -1);
			if (parts.length != 4) throw new DataFormatException("invalid IPv4 address: '" + ip + "'");
			long result = 0;
			for (String part : parts) {
				result = (result << 8) + parseNumber(ip, part, 10, 3, 255);
			}
			return result;
		}
	},

	IPV6 {
		@Override
		public Object getNumericValue(String ip) throws DataFormatException {
			String text = ip.trim();
			int zone = text.indexOf('%');
			if (zone >= 0) text = text.substring(0, zone);
			// an embedded IPv4 address ("::ffff:192.168.1.1") stands for the last two groups
			int lastColon = text.lastIndexOf(':');
			if (lastColon >= 0 && text.indexOf('.', lastColon) >= 0) {
				long v4 = (Long) IPV4.getNumericValue(text.substring(lastColon + 1));
				text = text.substring(0, lastColon + 1) + Long.toHexString(v4 >> 16) + ":" + Long.toHexString(v4 & 0xffff);
			}
			int groupCount = 8;
			String[] head;
			String[] rest;
			int gap = text.indexOf("::");
			if (gap >= 0) {
				if (text.indexOf("::", gap + 1) >= 0) throw new DataFormatException("invalid IPv6 address: '" + ip + "'");
				head = split(text.substring(0, gap));
				rest = split(text.substring(gap + 2));
				if (head.length + rest.length >= groupCount) throw new DataFormatException("invalid IPv6 address: '" + ip + "'");
			} else {
				head = split(text);
				rest = new String[0];
				if (head.length != groupCount) throw new DataFormatException("invalid IPv6 address: '" + ip + "'");
			}
			BigInteger result = BigInteger.ZERO;
			for (int i = 0; i < groupCount; i++) {
				String part = (i < head.length ? head[i] : i >= groupCount - rest.length ? rest[i - groupCount + rest.length] : "0");
				result = result.shiftLeft(16).add(BigInteger.valueOf(parseNumber(ip, part, 16, 4, 0xffff)));
			}
			return result;
		}
	};

	/**
	 * Converts the text form of an IP address into its numeric value.
	 * @param ip the address text
	 * @return the number (Long for IPV4, BigInteger for IPV6)
	 * @throws DataFormatException if the text is no address of this format
	 */
	public abstract Object getNumericValue(String ip) throws DataFormatException;

	private static String[] split(String text) {
		return text.isEmpty() ? new String[0] : text.split(":", -1);
	}

	private static long parseNumber(String ip, String part, int radix, int maxDigits, int maxValue) throws DataFormatException {
		if (part.isEmpty() || part.length() > maxDigits) throw new DataFormatException("invalid IP address: '" + ip + "'");
		try {
			int value = Integer.parseInt(part, radix);
			if (value < 0 || value > maxValue || part.charAt(0) == '+' || part.charAt(0) == '-') throw new NumberFormatException();
			return value;
		} catch (NumberFormatException e) {
			throw new DataFormatException("invalid IP address: '" + ip + "'");
		}
	}
}
