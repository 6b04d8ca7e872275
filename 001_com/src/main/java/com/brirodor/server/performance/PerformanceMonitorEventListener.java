/*
 * Listener type receiving TIMEFRAME_REACHED events with per-monitor rate values.
 */
package com.brirodor.server.performance;

import com.brirodor.shared.event.EventListener;

public interface PerformanceMonitorEventListener extends EventListener<PerformanceMonitor.Event, PerformanceMonitor.Value[]> {
}
