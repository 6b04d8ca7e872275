/*
 * Holds one Kafka message's key, payload, topic, partition, offset and delay-measure flag without
 * changing them after construction. A null key or payload is replaced with an empty array, so the
 * getters never return null. The byte-array constructor keeps the given arrays and does not copy
 * them, and the getters return those same arrays.
 */
package com.brirodor.server.service.component.kafka;

import java.nio.ByteBuffer;

/**
 * Wrapper for Kafka messages with additional meta data. This class is used instead
 * of the vanilla Kafka classes to simplify testing.
 */
public class KafkaMessageWrapper {

    /**
     * One empty array shared by all instances that have no key or no payload.
     */
    private static final byte[] NO_BYTES = new byte[0];

    private final String mTopic;
    private final int mPartition;
    private final long mOffset;
    private final byte[] mMsgKey;
    private final byte[] mMsgPayload;
    private final boolean mMeasureMsgDelay;

    public KafkaMessageWrapper(byte[] key, byte[] payload, String topic, int partition, long offset, boolean measureMsgDelay) {
        mTopic = topic;
        mPartition = partition;
        mOffset = offset;
        mMeasureMsgDelay = measureMsgDelay;
        mMsgKey = key != null ? key : NO_BYTES;
        mMsgPayload = payload != null ? payload : NO_BYTES;
    }

    /**
     * Copies each buffer into a new array, which advances each buffer's position.
     */
    public KafkaMessageWrapper(ByteBuffer key, ByteBuffer payload, String topic, int partition, long offset, boolean measureMsgDelay) {
        this(toByteArray(key), toByteArray(payload), topic, partition, offset, measureMsgDelay);
    }

    public byte[] getMessageKey() {
        return mMsgKey;
    }

    public byte[] getMessagePayload() {
        return mMsgPayload;
    }

    public int getMessagePayloadSize() {
        return mMsgPayload.length;
    }

    public String getTopic() {
        return mTopic;
    }

    public int getPartition() {
        return mPartition;
    }

    public long getOffset() {
        return mOffset;
    }

    public boolean isMeasureMsgDelay() {
        return mMeasureMsgDelay;
    }

    private static byte[] toByteArray(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        // The array is sized by limit, and get fills it from the current position. The buffer's
        // position must therefore be 0, or get throws BufferUnderflowException.
        byte[] result = new byte[buffer.limit()];
        buffer.get(result);
        return result;
    }
}
