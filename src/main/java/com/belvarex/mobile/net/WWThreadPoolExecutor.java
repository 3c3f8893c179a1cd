/*
 * Runs WebServiceRequest jobs on a shared pool of 3 core and up to 5 threads, reached through a
 * static instance that is rebuilt on demand after shutdown. Each submission records the request's
 * command id in a lock-guarded list of running tasks and gets an increasing sequence number. That
 * number goes back to the caller, and OnlineTaskHandler keeps it to match replies. taskComplete
 * removes an id again, and isRunning tells callers whether a command is in flight; the list is
 * logged by name on each change.
 */
package com.belvarex.mobile.net;

import android.content.Context;
import android.util.Log;

import com.belvarex.mobile.WWApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class WWThreadPoolExecutor extends ThreadPoolExecutor
{
    //references to the public execute() method must consider thread safety!
    private static Context context;
    private static WWThreadPoolExecutor instance;
    private static final String COMPONENT = WWThreadPoolExecutor.class.getSimpleName();

    public static void init(Context ctx)
    {
        context = ctx;
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor starts threads beyond the 3
        // core ones only when the queue rejects work; idle non-core threads are kept for 60
        // seconds.
        instance = new WWThreadPoolExecutor(3,5,60000L,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<WebServiceRequest>());
    }

    public static WWThreadPoolExecutor getInstance()
    {
        // Reinitializes with the last stored context, so after shutdown the next call builds a
        // fresh pool.
        if(instance == null)
            init(context);
        return instance;
    }

    private volatile int seq = 0;
    public final int NO_CONNECTIVITY_DISCARDING = -606;
    private final LinkedBlockingQueue<WebServiceRequest> workQueue;
    private final List<Integer> runningTasks;
    private final ReentrantLock lock;

    private WWThreadPoolExecutor(int corePoolSize,
                                 int maximumPoolSize,
                                 long keepAliveTime,
                                 TimeUnit unit,
                                 LinkedBlockingQueue<WebServiceRequest> workQueue)
    {
        // The raw cast lets the typed request queue pass as the Runnable queue the base
        // constructor expects.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, (BlockingQueue) workQueue);
        this.workQueue = workQueue;
        runningTasks = new ArrayList<Integer>();
        lock = new ReentrantLock();
    }

    public void shutdown()
    {
        super.shutdown();
        // Clearing instance makes the next getInstance create a new executor instead of returning
        // the shut-down one.
        instance = null;
    }

    //thread safe
    public synchronized int execute(WebServiceRequest command)
    {
        if(command == null) {
            return -1;
        }
        taskRunning(command.getCommand().getCommand());
        Log.i(COMPONENT,(command != null ? command.getName() : "<null>")+" job submitted");
        command.setId(++seq);
        super.execute(command);
        return seq;
    }
    //thread safe
    public synchronized int execute(int command)
    {
        return execute(command,5);
    }

    //thread safe
    public synchronized int execute(int command, int priority)
    {
        WWCommand cmd = new WWCommand(command,new WWCommandResult());
        WebServiceRequest req = new WebServiceRequest(String.valueOf(command),cmd);
        req.setPriority(priority);
        return execute(req);
    }

    public static WWWebServices getWS() {
        return WWApplication.getInstanceWS();
    }

    public void taskRunning(Integer id) {
        try {
            lock.lock();
            // This is a list, not a set: the same command id is recorded once per submission, and
            // each taskComplete removes one entry.
            runningTasks.add(id);
            Log.d(COMPONENT, dumpTasks());
        } finally {
            lock.unlock();
        }
    }

    public void taskComplete(Integer id) {
        try {
            lock.lock();
            // remove(Integer) picks List.remove(Object), so it removes the first matching value,
            // not the entry at that index.
            runningTasks.remove(id);
            Log.d(COMPONENT, dumpTasks());
        } finally {
            lock.unlock();
        }
    }

    public boolean isRunning(Integer id) {
        try {
            lock.lock();
            if (runningTasks.contains(id)) {
                return true;
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    public String dumpTasks() {
        String dump;
        try {
            lock.lock();
            dump = "count="+runningTasks.size();
            for (Integer id : runningTasks) {
                // Ids appear by their request names, as in "count=2;<name>;<name>".
                dump += ";"+ WWWebServices.WebServiceRequests.getNameFromValue(id);
            }
        } finally {
            lock.unlock();
        }
        return dump;
    }
}
