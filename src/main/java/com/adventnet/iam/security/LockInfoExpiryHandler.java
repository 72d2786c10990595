/*
 * Periodically purges entries from a static cache of access-info locks shared by all callers.
 * schedule creates one Timer that runs this task at a fixed interval, and the static scheduled
 * flag makes every later call do nothing. run delegates to removeExpiredEntries, which keeps only
 * sliding-window locks whose violated time frame still contains the current time and removes the
 * rest. shutdown cancels both the task and the timer but leaves scheduled true, so schedule cannot
 * start purging again afterwards.
 */
package com.adventnet.iam.security;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for checking the expiry of lock information and
 * removing this information as necessary
 */
public class LockInfoExpiryHandler extends TimerTask {

    static final Logger LOGGER = Logger.getLogger(LockInfoExpiryHandler.class.getName());
    public static final long INVALID_TIME_INTERVAL = -1l;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the lower bound applied to any requested interval.
     */
    public static final long MINIMUM_SCHEDULE_TIME_INTERVAL_MILLIS = 60 * 60 * 1000;//1 hour in millis
    static LockInfoExpiryHandler lockInfoExpiryHandler = null;
    static Timer timer = null;
    static boolean scheduled = false;
    /*Guard against overlapping cleanup runs*/
    boolean inProgress = false;
    public static final LRUCacheMap<String, AccessInfoLock> LOCKINFO_CACHE = new LRUCacheMap<>(1000000, 100000, 1, TimeUnit.HOURS);

    //Use synchronized when there is case when  static method can be called from anywhere
    public static synchronized void schedule(long timeInterValInMillis) {
        if (!scheduled) {
            // For example, a request of 600,000 ms (10 minutes) is raised to 3,600,000 ms, and the
            // same value serves as both the initial delay and the period.
            if (timeInterValInMillis < MINIMUM_SCHEDULE_TIME_INTERVAL_MILLIS) {
                LOGGER.log(Level.WARNING, "Configured Time Interval {0} is less than MINIMUM INTERVAL {1}", new Object[]{timeInterValInMillis, MINIMUM_SCHEDULE_TIME_INTERVAL_MILLIS});
                timeInterValInMillis = MINIMUM_SCHEDULE_TIME_INTERVAL_MILLIS;
            }
            //Has to Schedule 
            timer = new Timer();
            lockInfoExpiryHandler = new LockInfoExpiryHandler();
            timer.schedule(lockInfoExpiryHandler, timeInterValInMillis, timeInterValInMillis);
            scheduled = true;
             LOGGER.log(Level.WARNING, "Scheduling for Time Interval {0}", timeInterValInMillis);
        }

    }
    
    public static boolean isScheduled(){
        return scheduled;
    }

    @Override
    public void run() {
        removeExpiredEntries(LOCKINFO_CACHE);
    }

    /**
     * Removes all Expired Entries from Lock Cache
     *
     * @param accessInfoLockMap
     */
    public void removeExpiredEntries(LRUCacheMap<String, AccessInfoLock> accessInfoLockMap) throws UnsupportedOperationException {
        // A direct call made while another run is still scanning returns without touching the
        // cache.
        if (inProgress) {
            LOGGER.log(Level.WARNING, "Cannot reschedule this as one is in progress aleady.");
            return;
        }
        Set<Map.Entry<String, LRUCacheMap.ValueWrap<String, AccessInfoLock>>> set = accessInfoLockMap.getAllEntriesSet();
        if (set.size() == 0) {//Do nothing
            return;
        }
        inProgress = true;
        int totalEntries = 0;
        int removedEntries = 0;
        Iterator<Map.Entry<String, LRUCacheMap.ValueWrap<String, AccessInfoLock>>> it = set.iterator();
        System.currentTimeMillis();
        try {
            while (it.hasNext()) {
                Map.Entry<String, LRUCacheMap.ValueWrap<String, AccessInfoLock>> entry = it.next();
                AccessInfoLock accessInfoLock = entry.getValue().value;
                boolean isUnderLockControl = false;
                // Locks of any other window type leave isUnderLockControl false, so every run
                // removes them; sliding-window locks survive only while the current time lies
                // inside their violated frame.
                if (accessInfoLock.getViolatedThrottleWindow() == ThrottlesRule.Windows.SLIDING) {
                    isUnderLockControl = ((SlidingWindowAccessInfoLock) accessInfoLock).getViolatedTimeFrame().isTimeInRange(System.currentTimeMillis());
                }
                // Only removals that return a previous value are counted, so a key that disappears
                // between iteration and removal is not counted.
                if (!isUnderLockControl && accessInfoLockMap.remove(entry.getKey()) != null) {
                    removedEntries++;
                }
                totalEntries++;
            }
        } catch (ClassCastException ce) {
            LOGGER.log(Level.SEVERE, "Only  AccessInfoLock entries supported {0}", new Object[]{ce.getMessage()});
            inProgress = false;
            return;
        }catch (Exception e) {
            LOGGER.log(Level.WARNING, "Expired  AccessInfoLock Cleanup Error {0}", new Object[]{e.getMessage()});
            inProgress = false;
            return;
        }
        LOGGER.log(Level.INFO, "Total EntriesCount : {0} Removed EntriesCount  : {1} ", new Object[]{totalEntries, removedEntries});
        inProgress = false;
    }

    public static void shutdown() {
        if (scheduled) {
            if (lockInfoExpiryHandler != null){
                LOGGER.log(Level.WARNING, "Shutting down LockInfoExpiryHandler Permanently");
                // Cancelling the task stops its future runs, and cancelling the timer ends the
                // timer's background thread.
                lockInfoExpiryHandler.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }

        }
    }
}
