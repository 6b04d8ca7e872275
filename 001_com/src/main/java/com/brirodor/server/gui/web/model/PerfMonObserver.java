/*
 * Collects performance monitor readings into a live two-level map keyed by type and then name, and
 * keeps a day's history of ten-second snapshots per type. onEvent writes readings. A daemon thread
 * drops values not updated for over a minute and recomputes the peak rate. A Timer task copies the
 * live map into PerfMark lists. The live map's monitor guards it for all three, and the mark task
 * locks the history map first, so code that locks both must take them in that order. startup must
 * run before getInstance, and shutdown stops the listener, the thread and the timer.
 */
package com.brirodor.server.gui.web.model;

import com.brirodor.server.performance.PerformanceMonitor;
import com.brirodor.server.performance.PerformanceMonitorEventListener;
import com.brirodor.shared.event.EventException;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class PerfMonObserver implements PerformanceMonitorEventListener
{
    /**
     * Age after which a value that has not been refreshed is dropped, and also the pause between
     * cleanup passes.
     */
    private static final long CLEANUP_MILLIS = 1000*60; // 1 minute

    private static final Logger LOG = Logger.getLogger(PerfMonObserver.class);

    /**
     * Single shared instance, created by startup and cleared by shutdown; all three static methods
     * synchronize on the class.
     */
    private static PerfMonObserver sInstance;

    /**
     * Calling it again while running leaves the existing instance in place.
     */
    public static synchronized void startup()
    {
        if (sInstance == null)
        {
            sInstance = new PerfMonObserver();
        }
    }

    public static synchronized void shutdown()
    {
        if (sInstance != null)
        {
            sInstance.terminate();
            sInstance = null;
        }
    }

    /**
     * Throws NullPointerException before startup or after shutdown rather than returning null.
     */
    public static synchronized PerfMonObserver getInstance()
    {
        if (sInstance == null)
        {
            throw (new NullPointerException(PerfMonObserver.class.getSimpleName() + " not yet started"));
        }

        return (sInstance);
    }

    private final Thread mCleanupThread;
    private final Timer mPerfMarkTimer = new Timer();
    /**
     * Live rates keyed by type, then by name; TreeMap keeps both levels sorted by key.
     */
    private final Map<String, Map<String, PerfMonValue>> mPerfMonMap = new TreeMap<>();
    /**
     * Per-type history of snapshots, oldest first, cleared when the date changes.
     */
    private final Map<String, List<PerfMark>> mPerfMarkMap = new TreeMap<>();
    /**
     * Highest rate seen; onEvent only raises it, and each cleanup pass replaces it with the peak
     * of the values still present.
     */
    private final AtomicLong mMaxValue = new AtomicLong();

    private PerfMonObserver()
    {
        // Registering first means events may arrive before the cleanup thread and timer start;
        // onEvent only needs the maps, which already exist.
        PerformanceMonitor.addEventListener(this);

        mCleanupThread = new Thread(this.getClass().getSimpleName() + " [Cleanup]")
        {
            @Override
            public void run()
            {
                try
                {
                    long now;
                    long maxWork;

                    while (true)
                    {
                        now = System.currentTimeMillis();

                        synchronized (mPerfMonMap)
                        {
                            maxWork = 0;

                            for (Map<String, PerfMonValue> typeMap : mPerfMonMap.values())
                            {
                                Iterator<Map.Entry<String, PerfMonValue>> iterator = typeMap.entrySet().iterator();
                                while (iterator.hasNext())
                                {
                                    PerfMonValue nextValue = iterator.next().getValue();

                                    // Example: a value last updated at 60 000 ms and checked at
                                    // 125 000 ms is 65 000 ms old, over the limit, so it goes;
                                    // emptied type maps stay, so the mark task still writes empty
                                    // marks for them.
                                    if (now - nextValue.getLastUpdate() > CLEANUP_MILLIS)
                                    {
                                        iterator.remove();
                                        // Wakes any thread waiting on the map's monitor so it sees
                                        // the removal.
                                        mPerfMonMap.notifyAll();
                                    }
                                    else
                                    {
                                        maxWork = Math.max(maxWork, nextValue.getTps());
                                    }
                                }
                            }

                            mMaxValue.set(maxWork);
                        }

                        // Sleeping outside the lock lets onEvent and the mark task run between
                        // passes; an interrupt during the sleep ends the loop.
                        Thread.sleep(CLEANUP_MILLIS);
                    }
                }
                catch (InterruptedException pIE)
                {
                    // terminate
                }
            }
        };

        mCleanupThread.setDaemon(true);
        mCleanupThread.start();

        // The first snapshot is taken at once, then every 10 000 ms.
        mPerfMarkTimer.scheduleAtFixedRate(new PerfMarkTimerTask(mPerfMonMap, mPerfMarkMap), 0, 10000); // every 10 seconds
    }

    /**
     * Returns the live map, not a copy; readers should hold its monitor as the writers here do.
     */
    public Map<String, Map<String, PerfMonValue>> getPerfMonMap()
    {
        return (mPerfMonMap);
    }

    public Map<String, List<PerfMark>> getPerfMarkMap()
    {
        return (mPerfMarkMap);
    }

    public long getMaxValue()
    {
        return (mMaxValue.get());
    }

    @Override
    public void onEvent(PerformanceMonitor.Event pEventType, PerformanceMonitor.Value[] pEvent) throws EventException
    {
        PerformanceMonitor.Value nextValue;

        long nextLong;
        String[] nameParts;
        String type;
        String name;
        Map<String, PerfMonValue> typeMap;
        PerfMonValue valueObj;

        LOG.debug("received PerformanceMonitor event");

        synchronized (mPerfMonMap)
        {
            for (int i = 0; i < pEvent.length; i++)
            {
                nextValue = pEvent[i];

                // Names are split on dots, and the fifth and sixth parts become type and name; a
                // name with fewer than six parts throws ArrayIndexOutOfBoundsException.
                nameParts = nextValue.getName().split("\\.");
                type = nameParts[4];
                name = nameParts[5];
                nextLong = nextValue.getTps();

                // Only raises the peak; it falls again only at the next cleanup pass.
                mMaxValue.set(Math.max(nextLong, mMaxValue.get()));

                typeMap = mPerfMonMap.get(type);
                if (typeMap == null)
                {
                    typeMap = new TreeMap<>();
                    mPerfMonMap.put(type, typeMap);
                }

                valueObj = typeMap.get(name);
                if (valueObj == null)
                {
                    valueObj = new PerfMonValue(type, name);
                    typeMap.put(name, valueObj);
                }

                // Also stamps the update time that the cleanup thread measures age from.
                valueObj.setTps(nextLong);
            }

            mPerfMonMap.notifyAll();
        }
    }

    private void terminate()
    {
        // Removing the listener first stops new events before the thread and timer are stopped.
        PerformanceMonitor.removeEventListener(this);

        mCleanupThread.interrupt();
        try
        {
            mCleanupThread.join();
        }
        catch (InterruptedException pIE)
        {
            pIE.printStackTrace();
        }

        // A Timer made with the no-argument constructor runs on a non-daemon thread, so cancelling
        // it lets that thread end.
        mPerfMarkTimer.cancel();
    }

    private static final class PerfMarkTimerTask extends TimerTask
    {
        private final Map<String, Map<String, PerfMonValue>> mPerfMonMap;
        private final Map<String, List<PerfMark>> mPerfMarkMap;

        private PerfMarkTimerTask(final Map<String, Map<String, PerfMonValue>> pPerfMonMap, final Map<String, List<PerfMark>> pPerfMarkMap)
        {
            mPerfMonMap = pPerfMonMap;
            mPerfMarkMap = pPerfMarkMap;
        }

        /**
         * Static, so every task instance shares it, and it outlives a shutdown and restart.
         */
        private static Date sLastDate = new Date();

        @Override
        public void run()
        {
            Date now = new Date();
            // %tT formats as hours:minutes:seconds; %tF below gives the year-month-day date.
            String nowTime = String.format("%tT", now);

            // Locks the history map and then the live map; keep this order anywhere both are held.
            synchronized (mPerfMarkMap)
            {
                synchronized (mPerfMonMap)
                {
                    // When the calendar date differs from the last recorded one, all history is
                    // dropped, so each list holds only the current day's marks.
                    if (!String.format("%tF", now).equals(String.format("%tF", sLastDate)))
                    {
                        mPerfMarkMap.clear();

                        sLastDate = now;
                    }

                    for (Map.Entry<String, Map<String, PerfMonValue>> nextEntry : mPerfMonMap.entrySet())
                    {
                        List<PerfMark> typeMarks = mPerfMarkMap.get(nextEntry.getKey());

                        if (typeMarks == null)
                        {
                            typeMarks = new LinkedList<>();

                            mPerfMarkMap.put(nextEntry.getKey(), typeMarks);
                        }

                        PerfMark nextMark = new PerfMark(nowTime);

                        for (PerfMonValue nextValue : nextEntry.getValue().values())
                        {
                            nextMark.add(nextValue);
                        }

                        typeMarks.add(nextMark);
                    }
                }

                mPerfMarkMap.notifyAll();
            }
        }
    }
}
