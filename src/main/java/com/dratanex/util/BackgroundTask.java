package com.dratanex.util;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract wrapper around the handler and background thread steps of data loading
 * Use whenever tasks require longer time to complete
 */
public abstract class BackgroundTask {
    /**
     * Shared by every task: at most three work() calls run at once and the rest wait in the queue.
     */
    private static ExecutorService threadpool = Executors.newFixedThreadPool(3);

    /**
     * Counts tasks submitted but whose work() has not yet returned.
     */
    private static volatile int activeTasks = 0;

    private final Context context;  // parent context
    /**
     * Bound to the looper of the thread that builds the task, so done() runs there; build tasks on
     * the main thread.
     */
    protected final Handler handler = new Handler();

    /**
     * Runs while BackgroundTask's fields are set up, before any subclass constructor body, so an
     * override must not rely on subclass fields.
     */
    private final DoneRunnable runnable = getDoneRunnable(); // cache the runnable
    private boolean isCancelled = false;

    private Throwable error;
    private String errorMessage;

    public BackgroundTask(Context context) {
        this.context = context;
        // Work is submitted from this constructor, so work() may start before a subclass
        // constructor has finished.
        postConstructor();
    }

    public BackgroundTask() {
        this(null);
    }

    /**
     * Post constructor, submits the background work to the thread pool
     */
    protected void postConstructor() {
        activeTasks++;
        threadpool.submit(new BackgroundThread());
    }

    /**
     * Cancel execution of this task
     */
    public void cancel() {
        isCancelled = true;
        // Does not interrupt work(); done() still runs afterwards and sees failed() as true.
        fail("Data refresh cancelled");
    }

    /**
     * Gets the source context that started this task
     * @return
     */
    public Context getContext() {
        return context;
    }

    /**
     * True if the request failed
     * @return
     */
    protected boolean failed() {
        // Either an exception or a message alone counts as failure.
        return (error != null || errorMessage != null);
    }

    /**
     * Call this to stop the data fetching and move to the main thread in error state
     * @param errorMessage
     */
    protected void fail(String errorMessage) {
        fail(null, errorMessage);
    }

    /**
     * Call this to stop the data fetching and move to the main thread in error state
     * @param error
     */
    protected void fail(Throwable error) {
        fail(error, null);
    }

    /**
     * Each call replaces both fields, so a later fail(t) clears an earlier message, but failed()
     * stays true.
     */
    protected void fail(Throwable error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
        LogIt.e(this, error, errorMessage);
    }

    /**
     * If the task failed, and an exception is available, retrieve it
     * @return
     */
    protected Throwable getException() {
        return error;
    }

    /**
     * If the task failed, and an error message is available, retrieve it
     * @return
     */
    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Override to add behaviour to the main thread;
     */
    protected class DoneRunnable implements Runnable {
        @Override
        public void run() {
            // A throwing done() is only logged, so it cannot crash the main thread.
            try {
                done();
            } catch (Throwable t) {
                LogIt.e(this, t);
            }
        }
    }

    /**
     * Allows a subclass to override and put in custom functionality
     *
     * @return
     */
    protected DoneRunnable getDoneRunnable() {
        return new DoneRunnable();
    }

    /**
     * Runs on the main thread. Use this method if you need to do any UI work immediately after the work
     * was done. It is called whether or not work () failed; use failed () to check.
     */
    public abstract void done();

    /**
     * Runs on a background thread. Do any work that is not UI related in this method.  Throw exceptions
     * if needed, they will be recorded and available through getException () in the done () method on the UI thread.
     *
     * @throws Exception
     */
    public abstract void work() throws Exception;

    /**
     * Inner private class that runs the work on a background thread and then posts
     * the done runnable to the main thread
     *
     */
    private class BackgroundThread extends Thread {
        /**
         * The doinBackground equivalent
         */
        @Override
        public void run() {
            try {
                work();
            }
            catch (Throwable t) { // catch ALL exceptions!
                // Errors are caught too, so done() is still posted.
                fail(t);
            }
            finally {
                activeTasks--;
            }
            // Posted after the finally, so done() runs on both success and failure, with the count
            // already lowered.
            handler.post(runnable);
        }
    }
}
