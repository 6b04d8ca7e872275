/*
 * Event dispatcher through which PerformanceMonitor delivers rate values to its listeners.
 */
package com.brirodor.server.performance;

import com.brirodor.shared.event.EventSupport;

@SuppressWarnings("serial")
class PerformanceMonitorEventSupport extends EventSupport<PerformanceMonitor.Event, PerformanceMonitor.Value[]> {
}
