package com.dratanex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures named sections of code and logs how long each took.
 */
public class CodeTimer {

    public static final CodeTimer globalTimer = new CodeTimer();

    private final Map<String, Long> starts = new HashMap<String, Long>();

    public synchronized void start(String name) {
        starts.put(name, System.nanoTime());
    }

    /**
     * Logs the time since start(name). A name that was not started is ignored.
     */
    public synchronized void stop(String name) {
        Long start = starts.remove(name);
        if (start != null) {
            LogIt.d(this, name, (System.nanoTime() - start) / 1000 + "us");
        }
    }
}
