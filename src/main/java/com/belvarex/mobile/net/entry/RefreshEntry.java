package com.belvarex.mobile.net.entry;

/**
 * One web service request of a refresh sequence: the request id, its parameters and the message
 * shown while it runs. A fatal entry ends the sequence when it fails.
 */
public class RefreshEntry {
    public int id;
    public Object entry;
    public String dialogMessage;
    public boolean fatal;
    public boolean force;

    public RefreshEntry(int id, Object entry, String dialogMessage) {
        this(id, entry, dialogMessage, false);
    }

    public RefreshEntry(int id, Object entry, String dialogMessage, boolean fatal) {
        this.id = id;
        this.entry = entry;
        this.dialogMessage = dialogMessage;
        this.fatal = fatal;
    }
}
