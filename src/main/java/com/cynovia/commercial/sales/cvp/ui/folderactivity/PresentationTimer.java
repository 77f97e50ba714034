/*
 * Measures one presentation session and reports its length in seconds to analytics. A startTime of
 * 0 means no session is running.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;

/**
 * Tracks time spent in presentation mode for analytics.
 */
public final class PresentationTimer {
    
    private long startTime;
    
    public void startTimer() {
        // A second start before stop restarts the measurement.
        startTime = System.currentTimeMillis();
    }
    
    public void stopTimer() {
        // Calling stop without a start, or twice, sends nothing. Integer division drops the
        // remainder, so 2,999 ms is reported as 2 seconds.
        if (startTime != 0) {
            long duration = System.currentTimeMillis() - startTime;
            long durationInSeconds = duration / 1000L;
            AnalyticsTracker.trackEventWithValue(
                    "User Interaction", 
                    "Presentation Mode Finished",
                    "Presentation Mode Time", 
                    durationInSeconds);
            startTime = 0;
        }
    }
}
