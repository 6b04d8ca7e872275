/*
 * Adapts a Scheduler, which runs the given process on a schedule, to the Service interface. The
 * constructor reads the ManualStartup flag (default false) and builds the scheduler from the
 * configuration keys listed in the nested configuration class. start hands off to the scheduler
 * and marks the service started only once that succeeds; terminate stops the scheduler with a
 * bounded wait and clears the flag. getName and getInfo both report the scheduler's name.
 */
package com.brirodor.server.service;

import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Represents any kind of service that is run according to a schedule.
 */
public class SchedulerService implements Service {
    /**
     * Ten seconds (10 * 1000 ms), passed to the scheduler as the wait bound when terminating.
     */
    private static final long TERMINATE_TIMEOUT_MILLIS = 10 * 1000;
    private final Scheduler mScheduler;
    /**
     * True only between a successful start and the next terminate.
     */
    private boolean mIsStarted = false;
    private final boolean mIsManual;

    /**
     * Constructor.
     * @param configuration the service configuration
     * @param process the process to run
     * @throws ConfigurationException if there is a precondition missing in the configuration
     */
    public SchedulerService(final Configuration configuration, final com.brirodor.server.process.Process process)
            throws ConfigurationException {
        super();
        this.mIsManual = configuration.getValue("ManualStartup", false);
        this.mScheduler = new Scheduler(new SchedulerServiceConfiguration(configuration), process);
    }

    @Override
    public void start() throws ServiceException, InterruptedException {
        try {
            this.mScheduler.start();
        } catch (final SchedulerException e) {
            // Only the message is carried over; the SchedulerException itself is not attached as a
            // cause.
            throw new ServiceException(e.getMessage());
        }
        // Set after the try block so that a failed scheduler start leaves the service reported as
        // not started.
        this.mIsStarted = true;
    }

    @Override
    public String getName() {
        return this.mScheduler.getName();
    }

    @Override
    public String getInfo() {
        return this.mScheduler.getName();
    }

    @Override
    public boolean isStarted() {
        return this.mIsStarted;
    }

    @Override
    public boolean isManual() {
        return this.mIsManual;
    }

    @Override
    public void terminate() {
        this.mScheduler.terminate(TERMINATE_TIMEOUT_MILLIS);
        // Cleared after terminate returns, so the service is reported as stopped even if the
        // scheduler did not finish within the wait bound.
        this.mIsStarted = false;
    }

    /**
     * Passes the key names from which SchedulerConfiguration takes schedule times, polling
     * settings and thread priority.
     */
    private static final class SchedulerServiceConfiguration extends SchedulerConfiguration {
        public SchedulerServiceConfiguration(final Configuration configuration) throws ConfigurationException {
            super(configuration, 
                           "ScheduleTimes",
                           "PollTime",
                           "PollOffset",
                           "PollUnit",
                           "PollRanges",
                           "PollAlign",
                       "ThreadPriority");
        }
    }
}
