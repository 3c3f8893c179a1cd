/*
 * Base for web commands that supplies defaults: every command stays valid, success results are
 * ignored, and failures are logged with the exception under the concrete class's simple name.
 */
package com.belvarex.mobile.service.command;

import android.util.Log;

public abstract class AbstractWebCommand implements WebCommand {

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void onSuccess(final String result){}

    @Override
    public void onFail(final Throwable e) {
        Log.e(getClass().getSimpleName(), "Failure running web command", e);
    }

    /**
     * Based on the runtime class of the implementation.
     */
    @Override
    public int hashCode() {
        // All instances of one class share this hash, so the subclasses' equals decides between
        // them.
        return getClass().hashCode();
    }
}
