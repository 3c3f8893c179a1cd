package com.belvarex.mobile.service.command;

import java.io.Serializable;

/**
 * Serializable, so every field of an implementation must itself be serializable or serializing the
 * command fails.
 */
public interface WebCommand extends Serializable {
    /**
     * Override to check if a previous command makes this one not necessary to run.
     * @return true if this command is still valid.
     */
    boolean isValid();

    /**
     * Executes the command
     */
    String work();

    void onSuccess(final String json);

    void onFail(final Throwable e);
}
