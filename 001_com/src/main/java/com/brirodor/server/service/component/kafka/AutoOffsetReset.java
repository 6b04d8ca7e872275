/*
 * Maps the two Kafka auto offset reset settings to their configuration name and to the matching
 * Kafka offset request time constant.
 */
package com.brirodor.server.service.component.kafka;

import kafka.api.OffsetRequest;

/**
 * Enumeration for the autom. offset reset Kafka parameter.
 */
public enum AutoOffsetReset {
    SMALLEST("smallest", OffsetRequest.EarliestTime()),
    LARGEST("largest", OffsetRequest.LatestTime());

    private final String mName;
    private final long mKafkaValue;

    private AutoOffsetReset(String name, long kafkaValue) {
        mName = name;
        mKafkaValue = kafkaValue;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Gives the Kafka time constant for an earliest or latest offset lookup, while toString gives
     * the configuration text.
     */
    public long toKafkaValue() {
        return mKafkaValue;
    }
}
