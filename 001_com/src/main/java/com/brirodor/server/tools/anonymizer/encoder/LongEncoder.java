/*
 * Encoder specialization for Long values.
 */
package com.brirodor.server.tools.anonymizer.encoder;

public interface LongEncoder extends Encoder<Long> {
}
