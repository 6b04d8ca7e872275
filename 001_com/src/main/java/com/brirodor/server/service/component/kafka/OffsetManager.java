/*
 * Holds the next offset to consume and saves offsets when asked.
 */
package com.brirodor.server.service.component.kafka;

public interface OffsetManager {
    long getNextOffset();
    void setNextOffset(long position);
    void saveOffsets();
}
