/*
 * Command whose work asks WWWebServices to load favorites and returns null.
 */
package com.belvarex.mobile.service.command;

import com.belvarex.mobile.net.WWWebServices;

public class FavoritesUpdateCommand extends AbstractWebCommand {

    @Override
    public String work() {
        WWWebServices.loadFavorites();
        return null;
    }


    @Override
    public boolean equals(final Object o) {
        // Any two instances are equal, so duplicates compare the same.
        return o instanceof FavoritesUpdateCommand;
    }
}
