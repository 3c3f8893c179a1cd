/*
 * Command that sends one member-food request covering the kinds chosen by three flags; the
 * no-argument constructor selects all three.
 */
package com.belvarex.mobile.service.command;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;

public class MemberDataUpdateCommand extends AbstractWebCommand {

    private boolean food;
    private boolean meal;
    private boolean recipe;

    public MemberDataUpdateCommand() {
        this(true, true, true);
    }

    public MemberDataUpdateCommand(final boolean food, final boolean meal, final boolean recipe) {
        this.food = food;
        this.meal = meal;
        this.recipe = recipe;
    }

    @Override
    public String work() {
        // Food.getMemberFoodEntry builds the request from the flags, and the shared web service
        // instance sends it through MemberFoods.
        WWApplication.getInstanceWS().MemberFoods(Food.getMemberFoodEntry(food, meal, recipe));
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof MemberDataUpdateCommand) {
            MemberDataUpdateCommand other = (MemberDataUpdateCommand) o;
            // Equal only when all three flags match, so (true, false, true) differs from (true,
            // true, true).
            result = food == other.food && meal == other.meal && recipe == other.recipe;
        }
        return result;
    }
}
