/*
 * Measures wall-clock time and the number of DAO calls between creating a TimingSession and
 * calling logElapsed() on it. Both values go to the debug log, but only when AppConfig.debugMode
 * is on.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;

/**
 * PerformanceLogger logs the time taken to execute operations
 *
 */
public final class PerformanceLogger {

    public static TimingSession startTiming(String label) {
        return new TimingSession(label);
    }

    public static final class TimingSession {

        private final long startTime;
        private final long startDbCalls;
        private String label;

        public TimingSession(String label) {
            this.startTime = System.currentTimeMillis();
            // Takes a snapshot of the counter, and logElapsed reports the difference; for example,
            // 120 at start and 125 later logs 5 db calls.
            startDbCalls = DatabaseManager.getDaoCount();
            this.label = label;
        }

        /**
         * Can be called several times, and each call measures from construction, not from the
         * previous call.
         */
        public void logElapsed() {
            if (AppConfig.debugMode) {
                long dbCalls = DatabaseManager.getDaoCount() - startDbCalls;
                long elapasedTime = System.currentTimeMillis() - startTime;
                Log.d("DebugTiming", "Time taken for " + label + " " + elapasedTime + "ms, " + dbCalls + " db calls");
            }
        }
    }
}
