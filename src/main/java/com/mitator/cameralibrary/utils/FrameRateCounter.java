package com.mitator.cameralibrary.utils;

import android.os.SystemClock;

/**
 * Counts delivered frames and measures the frame rate over the last WINDOW frames.
 */
public class FrameRateCounter {

    private static final int WINDOW = 30;

    private final long[] timeArray = new long[WINDOW];
    private long count = 0;

    public synchronized void recordFrame() {
        timeArray[(int) (count % WINDOW)] = SystemClock.elapsedRealtime();
        count++;
    }

    public synchronized long getCount() {
        return count;
    }

    /**
     * Frames per second between the oldest and newest frame in the window; 0 until two frames
     * are recorded.
     */
    public synchronized double getFps() {
        int frames = (int) Math.min(count, WINDOW);
        if (frames < 2) {
            return 0;
        }
        long newest = timeArray[(int) ((count - 1) % WINDOW)];
        long oldest = timeArray[(int) ((count - frames) % WINDOW)];
        if (newest <= oldest) {
            return 0;
        }
        return (frames - 1) * 1000.0 / (newest - oldest);
    }

    public synchronized void reset() {
        count = 0;
    }
}
