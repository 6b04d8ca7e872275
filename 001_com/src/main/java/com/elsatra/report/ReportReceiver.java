package com.elsatra.report;

public interface ReportReceiver {

    /**
     * Callback method that is called for each incoming message.
     *
     * @param message The ReportMessage that has been received.
     */
    void reportReceiver(ReportMessage message);
}
