/*
 * Runs a Process on one named thread, at fixed daily times, periodically, or both. start() calls
 * startProcess and then queues the tasks; terminate() shuts the executor down, interrupts the
 * process, waits, and always terminates the process. Periodic runs are filtered by the configured
 * time ranges and, optionally, by alignment to whole minutes, hours or days. A daily run that
 * starts more than a minute from its target clears the queue and reschedules every task relative
 * to the current time.
 */
package com.brirodor.server.process;

import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Scheduler {
	
	private static final Logger LOG = Logger.getLogger(Scheduler.class);

	/**
	 * Equals 86400000.
	 */
	private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	
	private final String mName;
	/**
	 * May be null when only a period is configured.
	 */
	private final Collection<FormatedTime> mScheduleTimes;
	private final long mPeriodTimeMillis;
	private final long mPeriodOffsetMillis;
	private final TimeUnit mPeriodUnit;
	private final TimeRange[] mPeriodRanges;
	private final boolean mPeriodAlign;
	private final int mThreadPriority;
	
	/**
	 * One thread, so every task runs serially and the process never overlaps itself.
	 */
	private final ScheduledThreadPoolExecutor mExecutor;
	private final Process mProcess;


	public Scheduler(SchedulerConfiguration config, Process process) throws ConfigurationException {
		this(config, process, config.getName());
	}
	
	
	public Scheduler(SchedulerConfiguration config, Process process, String name) throws ConfigurationException {
		// At least one of schedule times or period time is required.
		if (config.getScheduleTimes() == null && config.getPeriodTime() == 0) {
			throw new ConfigurationException("at least either " + config.getScheduleTimesName() + " or " + config.getPeriodTimeName() + " must be configured");
		}
		
		mName = name;
		mScheduleTimes = config.getScheduleTimes();
		
		if (config.getPeriodTime() == 0) {
			mPeriodUnit = null;
			mPeriodTimeMillis = 0;
			mPeriodOffsetMillis = 0;
			mPeriodRanges = null;
			mPeriodAlign = false;
		} else {
			mPeriodUnit = config.getPeriodUnit();
			// For example, a period of 5 MINUTES becomes 300000.
			mPeriodTimeMillis = mPeriodUnit.toMillis(config.getPeriodTime());
			// The offset is always given in seconds, whatever the period unit.
			mPeriodOffsetMillis = TimeUnit.SECONDS.toMillis(config.getPeriodOffset());
			mPeriodRanges = config.getPeriodRanges();
			// Alignment is forced off for SECONDS; the alignment helpers handle only minutes,
			// hours and days.
			mPeriodAlign = mPeriodUnit == TimeUnit.SECONDS ? false : config.getPeriodAlign();
		}
		
		mThreadPriority = config.getThreadPriority();

		mProcess = process;
		
		mExecutor = new ScheduledThreadPoolExecutor(1);
		mExecutor.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, mName);
				thread.setPriority(mThreadPriority);
				return thread;
			}
		});
	}
	
	
	
	public String getName() {
		return mName;
	}
	

	
	public void start() throws SchedulerException, InterruptedException {
		try {
			// The process is started before any task is queued, and a failure keeps only its
			// message.
			mProcess.startProcess();
		} catch (ProcessException e) {
			throw new SchedulerException(e.getMessage());
		}
		// Creates the single worker up front, named and prioritised by the factory.
		mExecutor.prestartAllCoreThreads();
		scheduleExecutorTasks();
	}
	
	
	
	public void terminate() {
		terminate(0);
	}
	
	
	
	/**
	 * A timeout of 0 waits indefinitely; otherwise shutdownNow interrupts the running task after
	 * the timeout and the wait continues. The process is terminated in finally in every case.
	 */
	public void terminate(long timeout) {
		try {
			mExecutor.shutdown();
			mProcess.interrupt();
			if (timeout == 0) {
				mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} else if (!mExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
				mExecutor.shutdownNow();
				mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			mProcess.terminate();
		}
	}
	
	
	
	private boolean isTimeInRanges(FormatedTime time, TimeRange[] ranges) {
		for (TimeRange range : ranges) {
			if (range.contains(time)) {
				return true;
			}
		}
		return false;
	}
	
	
	
	// accepts a tolerance of 5 seconds around the aligned boundary
	private boolean isTimeAligned(Calendar time, TimeUnit unit) {
		// For HOURS, 09:59:57 and 10:00:03 pass, but 10:00:06 fails.
		switch (unit) {
		case MINUTES:
			int second = time.get(Calendar.SECOND);
			return second >= 55 || second <= 5;

		case HOURS: {
			int minute = time.get(Calendar.MINUTE);
			second = time.get(Calendar.SECOND);
			return (minute == 59 && second >= 55) || (minute == 0 && second <= 5);
		}
		case DAYS: {
			int hour = time.get(Calendar.HOUR_OF_DAY);
			int minute = time.get(Calendar.MINUTE);
			second = time.get(Calendar.SECOND);
			return (hour == 23 && minute == 59 && second >= 55) || (hour == 0 && minute == 0 && second <= 5); 
		}
		default:
			throw new IllegalArgumentException("invalid TimeUnit: " + unit); 
		}
	}
	
	
	
	private void scheduleExecutorTasks() {
		// Each schedule time gets its own task that repeats every 24 hours.
		if (mScheduleTimes != null) {
			for (FormatedTime time : mScheduleTimes) {
				ScheduledTask task = new ScheduledTask(time);
				task.mFuture = mExecutor.scheduleAtFixedRate(task, 
						getDelayToScheduledTime(time), 
						DAY_IN_MILLIS, 
						TimeUnit.MILLISECONDS);
			}
		}
		
		if (mPeriodTimeMillis > 0) {
			// Aligned runs use a fixed rate from the next boundary plus the offset, while
			// unaligned runs use a fixed delay, measured from the end of each run.
			if (mPeriodAlign) {
				mExecutor.scheduleAtFixedRate(
						new PeriodicalTask(), 
						getDelayToAlignedTime(mPeriodUnit) + mPeriodOffsetMillis,
						mPeriodTimeMillis,
						TimeUnit.MILLISECONDS);		
			} else {
				mExecutor.scheduleWithFixedDelay(
						new PeriodicalTask(), 
						mPeriodOffsetMillis, 
						mPeriodTimeMillis, 
						TimeUnit.MILLISECONDS);
			}
		}
	}
	
	
	
	private long getDelayToScheduledTime(FormatedTime targetTime) {
		FormatedTime currentTime = new FormatedTime();
		if (currentTime.before(targetTime)) {
			// target time is after current time
			return (targetTime.getTime() - currentTime.getTime());
		} else if (currentTime.after(targetTime)) {
			// For a target 30 minutes behind the current time, the difference is -1800000, so the
			// delay becomes 84600000.
			return DAY_IN_MILLIS + (targetTime.getTime() - currentTime.getTime());
		} else {
			return 0; 
		}
	}
	
	
	
	/**
	 * At 10:17:42.300 with HOURS, the next boundary is 11:00:00.000, giving a delay of 2537700 ms.
	 */
	private long getDelayToAlignedTime(TimeUnit unit) {
		Calendar aligned = Calendar.getInstance();
		long now = aligned.getTimeInMillis();
		
		switch (unit) {
		case MINUTES:
			aligned.set(Calendar.MILLISECOND, 0);
			aligned.set(Calendar.SECOND, 0);
			aligned.add(Calendar.MINUTE, 1);
			break;
		case HOURS:
			aligned.set(Calendar.MILLISECOND, 0);
			aligned.set(Calendar.SECOND, 0);
			aligned.set(Calendar.MINUTE, 0);
			aligned.add(Calendar.HOUR_OF_DAY, 1);
			break;
		case DAYS:
			aligned.set(Calendar.MILLISECOND, 0);
			aligned.set(Calendar.SECOND, 0);
			aligned.set(Calendar.MINUTE, 0);
			aligned.set(Calendar.HOUR_OF_DAY, 0);
			aligned.add(Calendar.DAY_OF_YEAR, 1);
			break;
		default:
			throw new IllegalArgumentException("invalid TimeUnit: " + unit); 
		}
		
		long nextAligned = aligned.getTimeInMillis();
		return nextAligned - now;
	}
	
	
	
	private class PeriodicalTask implements Runnable {

		private final Calendar mCalendar = Calendar.getInstance();
		/**
		 * Truncated run time of the last aligned execution; two runs within the same second share
		 * this value, and the second run is skipped.
		 */
		private long lastProcessTime = 0;
		
		@Override
		public void run() {
			if (LOG.isDebugEnabled()) {
				LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] PeriodicalTask running");
			}
			mCalendar.setTime((new Date()));
			// Truncates to whole seconds, so the repeat check above works at second granularity.
			mCalendar.set(Calendar.MILLISECOND, 0);
			
			long currentTimeMillis = mCalendar.getTimeInMillis();
			FormatedTime time = new FormatedTime(currentTimeMillis);
			
			if (isTimeInRanges(time, mPeriodRanges)) {
				if (mPeriodAlign) {
					if (mPeriodOffsetMillis > 0) {
						// Removes the offset so the check sees the boundary: with a 10 s offset
						// and HOURS, a run at 10:00:10 is checked as 10:00:00.
						time = new FormatedTime(currentTimeMillis - mPeriodOffsetMillis);
					} 
					
					mCalendar.setTime(time);
					if (LOG.isDebugEnabled()) {
						LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] PeriodicalTask checking alignment for " + mCalendar);
					}
					
					if (!isTimeAligned(mCalendar, mPeriodUnit)) {
						if (LOG.isDebugEnabled()) {
							LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] PeriodicalTask canceled: not aligned");
						}
						return;
					}
					if (currentTimeMillis == lastProcessTime) {
						if (LOG.isDebugEnabled()) {
							LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] PeriodicalTask canceled: already executed");
						}
						return;
					}
					lastProcessTime = currentTimeMillis;
				}
				
				try {
					if (LOG.isDebugEnabled()) {
						LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] PeriodicalTask processing");
					}

					// Every throwable is caught, because a scheduled executor stops repeating a
					// task whose run throws.
					mProcess.process();
				} catch (ProcessException e) {
					LOG.log(LogCode.SRV_0151, mName, e.getMessage());
				} catch (InterruptedException e) {
					LOG.log(LogCode.SRV_0152, mName);
				} catch (Throwable e) {
					LOG.log(LogCode.SRV_0153, mName, SysTool.getStackTrace(e));
				}
			}
		}
	}
	
	
	
	private class ScheduledTask implements Runnable {

		private final FormatedTime mTime;
		/**
		 * Bounds of the tolerated window, 60 s either side of the target.
		 */
		private final FormatedTime mLeft;
		private final FormatedTime mRight;
		/**
		 * Set only after scheduling returns, hence the null check in run.
		 */
		private volatile ScheduledFuture<?> mFuture;
		
		public ScheduledTask(FormatedTime time) {
			super();
			
			mTime = time;
			mLeft = new FormatedTime(mTime.getTime() - 60 * 1000);
			mRight = new FormatedTime(mTime.getTime() + 60 * 1000);
		}

		@Override
		public void run() {
			if (LOG.isDebugEnabled()) {
				LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] ScheduledTask running");
			}
			
			try {
				FormatedTime time = new FormatedTime();
				// Measured before the process runs, so lateness counts from the start of
				// execution.
				boolean inToleratedRange = isInToleratedRange(time);
				
				mProcess.process();
				
				// reschedule when execution started outside the tolerated range (1 minute)
				if (!inToleratedRange) {
					LOG.log(LogCode.SRV_0154, mName, time, mTime);
					// clear pending jobs and schedule them again relative to the current time
					mExecutor.getQueue().clear();
					if (mFuture != null) {
						mFuture.cancel(false);
					}
					scheduleExecutorTasks();
					LOG.log(LogCode.SRV_0155, mName);
				}
			} catch (ProcessException e) {
				LOG.log(LogCode.SRV_0151, mName, e.getMessage());
			} catch (InterruptedException e) {
				LOG.log(LogCode.SRV_0152, mName);
			} catch (Throwable e) {
				LOG.log(LogCode.SRV_0153, mName, SysTool.getStackTrace(e));
			}
		}
		
		private boolean isInToleratedRange(FormatedTime time) {
			// When the left bound is not before the right one, the window is treated as wrapping,
			// and a time on either side qualifies.
			if (mLeft.before(mRight)) {
				return !time.before(mLeft) && !time.after(mRight);
			} else {
				return !time.before(mLeft) || !time.after(mRight);
			}
		}
	}
}
