/*
 * Encoder specialization for String values, the type required by the memory anonymizer.
 */
package com.brirodor.server.tools.anonymizer.encoder;

public interface StringEncoder extends Encoder<String> {
}
