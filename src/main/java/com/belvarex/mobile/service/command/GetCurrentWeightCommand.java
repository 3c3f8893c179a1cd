/*
 * Command whose work asks WWWebServices for the current weights and returns null.
 */
package com.belvarex.mobile.service.command;

import com.belvarex.mobile.net.WWWebServices;

public class GetCurrentWeightCommand extends AbstractWebCommand {

    @Override
    public String work() {
        WWWebServices.GetCurrentWeights();
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        // Every instance equals every other one, as there is no state.
        return o instanceof GetCurrentWeightCommand;
    }
}
