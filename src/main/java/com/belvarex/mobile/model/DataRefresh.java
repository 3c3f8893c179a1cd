/*
 * A serializable holder for a list of refresh command entries; the setter keeps the list it is
 * given.
 */
package com.belvarex.mobile.model;

import com.belvarex.mobile.net.entry.RefreshEntry;

import java.io.Serializable;
import java.util.List;

public class DataRefresh implements Serializable {

    private List<RefreshEntry> commands;

    public void setCommands(final List<RefreshEntry> commands) {
        this.commands = commands;
    }

    public List<RefreshEntry> getCommands() {
        return commands;
    }

}
