/*
 * Wraps a serializable payload with a process-wide increasing id and its creation time, so a
 * receiver can tell which messages it has already seen.
 */
package com.elsatra.report;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ReportMessage implements Serializable {

    private static final long serialVersionUID = 7889879295744631730L;
    private static AtomicLong sLastId = new AtomicLong();
    private long mId = 0;
    private Date mDate = null;
    private Serializable mMessage = null;

    public ReportMessage(Serializable message) {
        // A null payload consumes no id: the id stays 0 and the date stays null.
        if (message != null) {
            this.mId = sLastId.incrementAndGet();
            this.mDate = new Date();
            this.mMessage = message;
        }
    }

    public long getId() {
        return this.mId;
    }

    public Date getDate() {
        return this.mDate;
    }

    public Serializable getMessage() {
        return this.mMessage;
    }

    @Override
    public String toString() {
        return this.mId + "; " + this.mDate + "; " + this.mMessage;
    }
}
