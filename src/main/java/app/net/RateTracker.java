/*
 * Measures transfer speed from cumulative byte counts. record adds each increase to one of 100
 * buckets covering 500 ms each and zeroes the buckets it skips. getAverage uses every bucket in
 * use and getRecentRate the ten before the cursor, both in bytes per second and cached for a
 * second. estimateRemaining divides what is left of target by the average.
 */
package app.net;

import java.util.Arrays;

public final class RateTracker {
    private final long target;
    private long lastUpdate;
    private final long interval; //in milliseconds
    private final long[] buckets;
    private int cursor = -1;

    public RateTracker(long target) {
        this.target = target;
        this.interval = 500L;

        this.buckets = new long[100];
        // -1 marks buckets never written, which the averages skip.
        Arrays.fill(buckets, -1);
    }

    public long estimateRemaining() {
        getAverage();
        if (cachedAverage < 1) {return -1L;}
        // Example: target 1,000,000, last count 400,000 and an average of 20,000 per second give
        // 30 seconds. Estimates over a day return -1.
        long estimate = Math.max(0L, (target - lastUpdate) / cachedAverage);
        if (estimate > 60L * 60L * 24L) {return -1L;}
        return estimate;
    }

    public long[] getBuckets() {return buckets;}

    public int currentIndex() {
        return (int) ((System.currentTimeMillis() / interval) % buckets.length);
    }

    public long getInterval() {return interval;}

    private long cachedAverage = -1L;
    private long lastAverageTime = 0L;
    public long getAverage() {
        long now = System.currentTimeMillis();
        if (now - lastAverageTime < 1000L && cachedAverage > 0L) {return cachedAverage;}

        long result = 0L;
        int counted = 0;
        for (long bucket : buckets) {
            if (bucket != -1L) {
                result += bucket;
                counted += 1;
            }
        }
        if (counted == 0) {return 0L;}

        // Example: four used buckets holding 200,000 bytes give 200000*1000/(4*500) = 100,000
        // bytes per second.
        cachedAverage = Math.max(0L, result * 1000L / (counted * interval));
        lastAverageTime = now;
        return cachedAverage;
    }

    private long lastRateTime = 0L;
    private long cachedRate = -1L;
    public long getRecentRate() {
        long now = System.currentTimeMillis();
        if (now - lastRateTime < 1000L && cachedRate > 0L) {return cachedRate;}

        long result = 0L;
        int counted = 0;
        final int start = cursor;
        // Reads cursor-10 through cursor-1, leaving out the bucket still filling. Adding the
        // length keeps indices non-negative when cursor is below 10.
        for (int i = start - 10; i < start; i += 1) {
            long value = buckets[(buckets.length + i) % buckets.length];
            if (value != -1L) {
                result += value;
                counted += 1;
            }
        }
        if (counted == 0) {return 0L;}

        cachedRate = Math.max(0L, result * 1000L / (counted * interval));
        lastRateTime = now;
        return cachedRate;
    }

    private long lastTotal = 0L;
    private long lastSlot = 0L;
    public synchronized void record(long bytes) {
        lastUpdate = bytes;
        // lastTotal only rises, so a drop adds nothing. For example, 500 then 300 then 600 adds 0
        // and then 100.
        long delta = Math.max(0L, bytes - lastTotal);
        if (delta > 0L) {lastTotal = bytes;}

        long slot = System.currentTimeMillis() / interval;
        int i = (int) (slot % buckets.length);
        if (cursor == -1) {
            cursor = i;
        } else if (slot - lastSlot >= buckets.length) {
            // A gap of a whole ring or more leaves every bucket stale, so all count as zero.
            Arrays.fill(buckets, 0L);
            cursor = i;
        } else if (i != cursor) {
            // Zeroes every bucket passed since the last call, so idle intervals count as zero.
            while (cursor != i) {
                cursor += 1;
                buckets[cursor = cursor % buckets.length] = 0L;
            }
        }

        lastSlot = slot;
        buckets[i] += delta;
    }
}
