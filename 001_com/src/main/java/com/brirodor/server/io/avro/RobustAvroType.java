package com.brirodor.server.io.avro;

import java.math.BigDecimal;

import org.apache.avro.Schema;

/**
 * The Avro field types that transaction values are converted to and from. {@link #cast(Object)}
 * turns a transaction value (often a String) into the Java type Avro expects for the field, and an
 * Avro value (e.g. a Utf8) into the transaction's form.
 */
enum RobustAvroType {

	STRING(Schema.Type.STRING) {
		@Override
		Object cast(Object value) {
			return value.toString();
		}
	},

	INT(Schema.Type.INT) {
		@Override
		Object cast(Object value) {
			if (value instanceof Integer) return value;
			try {
				return toNumber(value).intValueExact();
			} catch (ArithmeticException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	},

	LONG(Schema.Type.LONG) {
		@Override
		Object cast(Object value) {
			if (value instanceof Long) return value;
			try {
				return toNumber(value).longValueExact();
			} catch (ArithmeticException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	},

	FLOAT(Schema.Type.FLOAT) {
		@Override
		Object cast(Object value) {
			if (value instanceof Number) return ((Number) value).floatValue();
			return Float.valueOf(value.toString().trim());
		}
	},

	DOUBLE(Schema.Type.DOUBLE) {
		@Override
		Object cast(Object value) {
			if (value instanceof Number) return ((Number) value).doubleValue();
			return Double.valueOf(value.toString().trim());
		}
	},

	BOOLEAN(Schema.Type.BOOLEAN) {
		@Override
		Object cast(Object value) {
			if (value instanceof Boolean) return value;
			String text = value.toString().trim();
			if ("true".equalsIgnoreCase(text)) return Boolean.TRUE;
			if ("false".equalsIgnoreCase(text)) return Boolean.FALSE;
			throw new IllegalArgumentException("not a boolean: " + text);
		}
	};

	private final Schema.Type mType;

	private RobustAvroType(Schema.Type type) {
		mType = type;
	}

	/**
	 * Converts <code>value</code> (not null) to this type.
	 * @throws IllegalArgumentException if the value cannot be converted
	 */
	abstract Object cast(Object value);

	/**
	 * Returns the type for an Avro schema type.
	 * @throws IllegalArgumentException if the Avro type is not supported
	 */
	static RobustAvroType get(Schema.Type type) {
		for (RobustAvroType robustType : values()) {
			if (robustType.mType == type) return robustType;
		}
		throw new IllegalArgumentException("unsupported Avro type: " + type);
	}

	/** Numbers and number texts ("42", "42.0") as BigDecimal; NumberFormatException is an IllegalArgumentException. */
	private static BigDecimal toNumber(Object value) {
		if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
		if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
		return new BigDecimal(value.toString().trim());
	}

	@Override
	public String toString() {
		return mType.getName();
	}
}
