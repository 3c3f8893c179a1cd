package com.belvarex.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.service.command.WebCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * When commands are submitted (or queued) they are checked against existing
 * queued commands. In order for the command to be rejected, it must be equal to
 * a command already in the queue or in-process. This checks equality to anything
 * already in the queue/process thereby possibly falsely rejecting a command as
 * duplicate when in fact it should be QUEUED. Most commands are meant to be singleton
 * and duplicate submissions are NOT welcome. Even if a more specialized check was
 * performed, it is a non-trivial task to determine if the same exact command would
 * be executed twice given the same data.
 */
public class DataUpdateService extends WWIntentService {

    private static final String TAG = DataUpdateService.class.getSimpleName();
    /**
     * Commands submitted and not yet finished, judged equal by WebCommand.equals/hashCode.
     * Callers' threads add and the worker thread removes, so every access locks this set.
     */
    private static final Set<WebCommand> currentCommandSet = new HashSet<WebCommand>();

    public DataUpdateService() {
        super(TAG);
    }

    /**
     * Simple registering for any update notification
     *
     * @param receiver
     */
    public static void registerUpdateListener(Class<? extends WebCommand> commandClass, BroadcastReceiver receiver) {

        try {
            // The type "command/" plus the simple class name must match the type set in
            // onHandleIntent, or listeners never fire.
            IntentFilter filter = new IntentFilter("com.belvarex.mobile.DataUpdate", "command/" + commandClass.getSimpleName());
            LocalBroadcastManager.getInstance(WWApplication.getInstance()).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The type contains a slash, so this parse exception is not expected.
            Log.e(TAG, "can't happen", e);
        }
    }

    /**
     * Unregister broadcast receiver.
     */
    public static void unregisterUpdateListener(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(WWApplication.getInstance()).unregisterReceiver(receiver);
    }


    /**
     * Only checks the command classes rather than the actual object's equality.
     * An equality check on the actual object may not work, depending on implementation.
     *
     * @param commandClass The class of the command instance.
     * @return Whether the command is in the DataUpdateService queue/process.
     */
    public static boolean isCommandInQueue(Class<? extends WebCommand> commandClass) {
        synchronized (currentCommandSet) {
            for (WebCommand command : currentCommandSet) {
                // Exact class match; subclasses of commandClass do not count.
                if (command.getClass() == commandClass) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Null intents and intents without a command are dropped before queueing, so
        // onHandleIntent always receives a command.
        if (intent != null) {
            WebCommand command = (WebCommand) intent.getSerializableExtra("command");
            if (command == null) {
                Log.d(TAG, "Could not determine command");
            } else {
                super.onStart(intent, startId);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WebCommand command = (WebCommand) intent.getSerializableExtra("command");

        Log.d(TAG, "Executing command " + command.getClass().getSimpleName());

        try {

            // An invalid command is skipped: no onSuccess, no onFail, no broadcast.
            if (command.isValid()) {

                String result = command.work();

                // parse the result
                command.onSuccess(result);

                // notify listeners
                Intent broadcast = new Intent("com.belvarex.mobile.DataUpdate");
                // Sent only after onSuccess, so listeners see parsed data.
                broadcast.setType("command/" + command.getClass().getSimpleName());
                LocalBroadcastManager.getInstance(WWApplication.getInstance()).sendBroadcast(broadcast);
            }
        } catch (Throwable thrown) {
            Log.d(TAG, "\tFAIL");
            command.onFail(thrown);
        } finally {
            // Always removed, so an equal command can be submitted again later. Removal matches by
            // equals.
            synchronized (currentCommandSet) {
                currentCommandSet.remove(command);
            }
        }
    }

    /**
     * Submit a new command work
     *
     * @param command work
     */
    public static void submit(WebCommand command) {
        synchronized (currentCommandSet) {
            // An equal command already pending or running means this submission is dropped.
            if (currentCommandSet.contains(command)) {
                Log.d(TAG, "Skipping redundant update request " +
                        command.getClass().getSimpleName());
                return;
            }
            currentCommandSet.add(command);
        }

        Context context = WWApplication.getInstance();
        Intent updateIntent = new Intent(context, DataUpdateService.class);
        updateIntent.putExtra("command", command);
        context.startService(updateIntent);
    }
}
