/*
 * Saves an "alert_optedin" push preference through the push service in the background. On
 * completion it either records the opt-in on the member user or reports the failure to the
 * subclass and disables push.
 */
package com.belvarex.mobile.net;

import android.content.Context;

import com.dratanex.util.BackgroundTask;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.call.PushServiceCall;
import com.belvarex.mobile.net.model.PushPreference;

import java.io.IOException;

public abstract class PushOptInTask extends BackgroundTask{

    public PushOptInTask(Context context) {
        super(context);
    }

    @Override
    public void work() {
        try {
            new PushServiceCall(getContext()).savePreferences(new PushPreference[]{new PushPreference("alert_optedin",true)});
        }catch(IOException e)
        {
            // The IOException is recorded via fail so that done can branch on failed().
            fail(e);
        }
    }

    @Override
    public void done() {
        if(failed())
        {
            // The subclass is notified before push is disabled.
            onFailed(getException());
            WWApplication.disablePush();
        }
        else
            WWApplication.getMemberUser().setPushOptedIn(true);
    }

    public abstract void onFailed(Throwable e);
}
