/*
 * Completion callbacks for a chain of commands: one for success, one for error.
 */
package com.belvarex.mobile.net;

public interface TaskHandlerCallbackInterface
{
    public void onSuccess();
    public void onError();
}
