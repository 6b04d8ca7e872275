/*
 * Checked exception that carries only a message text.
 */
package com.brirodor.server.service.component.kafka;

public class KafkaConsumerException extends Exception {

    public KafkaConsumerException(String message) {
        super(message);
    }
}
