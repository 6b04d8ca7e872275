/*
 * Supplies the three kinds of Kafka statistics monitor, each with its own log code. TOPIC and
 * PARTITION monitors start with an immutable count of 1 for their level, so once doLog folds them
 * upward a parent's topic and partition counts equal its number of such children.
 */
package com.brirodor.server.service.component.kafka;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.service.component.kafka.KafkaStatisticMonitor.KafkaLLServiceStatisticCategory;
import com.brirodor.server.statistic.StatisticMonitorFactory;

public enum KafkaStatisticMonitorFactory implements StatisticMonitorFactory<KafkaStatisticMonitor> {
    GENERAL {
        @Override
        public KafkaStatisticMonitor create(String name, String logPrefix) {
            return new KafkaStatisticMonitor(name, logPrefix, LogCode.STA_1801);
        }
    },
    TOPIC {
        @Override
        public KafkaStatisticMonitor create(String name, String logPrefix) {
            KafkaStatisticMonitor statMonitor = new KafkaStatisticMonitor(name, logPrefix, LogCode.STA_1802,
                    KafkaLLServiceStatisticCategory.NUM_OF_TOPICS);
            // Recorded once at creation; later adds to this immutable category are ignored and
            // reset skips it.
            statMonitor.add(KafkaLLServiceStatisticCategory.NUM_OF_TOPICS, 1);
            return statMonitor;
        }
    },
    PARTITION {
        @Override
        public KafkaStatisticMonitor create(String name, String logPrefix) {
            KafkaStatisticMonitor statMonitor = new KafkaStatisticMonitor(name, logPrefix, LogCode.STA_1803,
                    KafkaLLServiceStatisticCategory.NUM_OF_TOPICS, KafkaLLServiceStatisticCategory.NUM_OF_PARTITIONS);
            statMonitor.add(KafkaLLServiceStatisticCategory.NUM_OF_TOPICS, 1);
            // Both counts are immutable here, so a partition reports one topic and one partition
            // on every round.
            statMonitor.add(KafkaLLServiceStatisticCategory.NUM_OF_PARTITIONS, 1);
            return statMonitor;
        }
    };

    /**
     * Every kind shares the same disabled monitor.
     */
    @Override
    public KafkaStatisticMonitor getDisabled() {
        return DisabledKafkaStatisticMonitor.getInstance();
    }

    @Override
    public Class<KafkaStatisticMonitor> getStatisticMonitorClass() {
        return KafkaStatisticMonitor.class;
    }
}
