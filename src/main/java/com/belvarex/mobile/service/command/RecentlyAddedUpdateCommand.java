/*
 * Command whose work asks the shared web service instance for recently added items and returns
 * null.
 */
package com.belvarex.mobile.service.command;

import com.belvarex.mobile.WWApplication;

public class RecentlyAddedUpdateCommand extends AbstractWebCommand {

    @Override
    public String work() {
        // The single argument is passed as null.
        WWApplication.getInstanceWS().RecentlyAddedItems(null);
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof RecentlyAddedUpdateCommand;
    }
}
