package com.dratanex.util;

public class ThreadUtil {

    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and is kept on the
     * thread.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
