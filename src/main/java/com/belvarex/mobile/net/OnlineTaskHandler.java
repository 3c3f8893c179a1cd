/*
 * Runs a list of web-service commands one after another on a Handler. Each completion message for
 * the awaited task id submits the next list entry through the shared thread pool, until the last
 * entry finishes and the caller's onSuccess runs. A failing entry marked fatal, a lost connection,
 * or any exception along the way ends the chain with onError. The start index comes from the
 * constructor, and setCurrentTaskId must get the id returned when the first command is submitted,
 * because messages with any other id are ignored.
 */
package com.belvarex.mobile.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.RefreshEntry;

import java.util.List;

public class OnlineTaskHandler extends Handler {
    private final String COMPONENT = OnlineTaskHandler.class.getSimpleName();
    private List<RefreshEntry> cmds;
    private final Context ctx;
    /**
     * Index into cmds of the entry whose result is awaited.
     */
    private int current;
    private int currentTaskId;
    private final ProgressDialog lastDialog;
    private final TaskHandlerCallbackInterface caller;

    public OnlineTaskHandler(Context ctx, List<RefreshEntry> ids, int current, ProgressDialog parm,TaskHandlerCallbackInterface caller)
    {
        cmds = ids;
        this.ctx = ctx;
        this.current = current;
        lastDialog = parm;
        this.caller = caller;
        // A non-cancelable dialog stops the user from dismissing the progress display while the
        // chain runs.
        if(lastDialog != null) {
            lastDialog.setCancelable(false);
            lastDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void setCurrentTaskId(int id) {
        currentTaskId = id;
    }
    @Override
    public void handleMessage(Message msg)
    {
        int tasknum = msg.getData().getInt("command");
        // Messages for other task ids go straight to the base handler.
        if(tasknum == currentTaskId) {
            RefreshEntry entry = cmds.get(current);
            // Non-fatal entries move on despite a nonzero errorCode.
            if(msg.getData().getInt("errorCode") != 0 && entry.fatal)
            {
                Log.e(COMPONENT,"error on ws call id="+entry.id+", error: "+msg.getData().getString("errorMsg"));
                caller.onError();
                return;
            }
            try {
                if (!EnvUtil.hasConnectivity(ctx)) {
                    caller.onError();
                    return;
                }
                // Success is declared only after the completion message of the last entry.
                if(current == cmds.size()-1) {
                    caller.onSuccess();
                    return;
                }

                // The pre-increment advances current before use, so current points at the
                // submitted entry when its reply arrives.
                RefreshEntry nextEntry = cmds.get(++current);
                WWCommandResult wrkCommandResult = new WWCommandResult();
                wrkCommandResult.setDone(false);
                WWCommand command = new WWCommand(nextEntry.id, wrkCommandResult);
                command.setParams(nextEntry.entry);
                // Params are cast to ItemEntry, so each entry's payload must be an ItemEntry or
                // null; otherwise the ClassCastException is caught below and reported through
                // onError.
                ItemEntry item = (ItemEntry)command.getParams();
                if(item != null)
                    item.Referrer = COMPONENT;
                command.setHandler(this);
                Log.d("LOGIN","Making WS request id="+nextEntry.id);
                // The returned sequence id replaces currentTaskId, so only the reply to this
                // request is acted on next.
                currentTaskId = WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(null, command));
                if(lastDialog != null)
                    lastDialog.setMessage(nextEntry.dialogMessage);
            } catch (Exception ex) {
                Log.e(COMPONENT, "trackItemsHandler", ex);
                caller.onError();
            }
        }
        super.handleMessage(msg);
    }
}
