/*
 * Provides one shared monitor whose overridden methods do nothing and which reports itself as
 * disabled.
 */
package com.brirodor.server.service.component.kafka;

import com.brirodor.server.statistic.StatisticCategory;
import com.brirodor.server.statistic.StatisticMonitor;

/**
 * Disabled log for a {@link KafkaStatisticMonitor}.
 */
class DisabledKafkaStatisticMonitor extends KafkaStatisticMonitor {

    /**
     * Eagerly created singleton, so every caller of getInstance gets the same object.
     */
    private static final KafkaStatisticMonitor sInstance = new DisabledKafkaStatisticMonitor();

    static KafkaStatisticMonitor getInstance() {
        return sInstance;
    }

    /**
     * Passes null for all three superclass arguments, because none of the overridden methods reads
     * any state.
     */
    private DisabledKafkaStatisticMonitor() {
        super(null, null, null);
    }

    @Override
    public void lockLog() {
        // empty method
    }

    @Override
    public void unlockLog() {
        // empty method
    }

    @Override
    public void add(StatisticCategory category, long delta) {
        // empty method
    }

    @Override
    public void add(StatisticCategory category, long delta, long sum) {
        // empty method
    }

    /**
     * Lets callers check this flag and skip collecting statistics.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void doLog(StatisticMonitor monitor) {
        // empty method
    }

    @Override
    public void reset() {
        // empty method
    }

    @Override
    public void terminate() {
        // empty method
    }
}
