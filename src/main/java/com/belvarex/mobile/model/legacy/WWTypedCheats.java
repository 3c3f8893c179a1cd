/*
 * Groups cheats into a list of WWCheatType buckets keyed by their type string, in the order each
 * type first appears. size and get read that list by position.
 */
package com.belvarex.mobile.model.legacy;

import java.util.ArrayList;
import java.util.List;

public class WWTypedCheats {

    private List<WWCheatType> CheatTypes = null;
    /**
     * Static, so setCheatTypes on every instance locks on the same object; size, get and addCheat
     * do not take the lock.
     */
    private final static Object mLock = new Object();

    public void setCheatTypes(List<WWCheatType> fieldval) {
        synchronized(mLock) {
            CheatTypes = fieldval;
        }
    }

    public int size() {
        return CheatTypes.size();
    }

    public WWCheatType get(int position) {
        return CheatTypes.get(position);
    }

    /**
     * Searches the buckets in order for a type equal to inType and appends the cheat to the first
     * match. If there is none, it creates a bucket at the end: adding a cheat of new type "snack"
     * to [drink] gives [drink, snack].
     */
    public void addCheat(String inType, WWCheat inCheat) {
        WWCheatType wrkChtTyp;

        boolean isFound = false;

        for (int counterType = 0; counterType < CheatTypes.size(); counterType++) {
            if (CheatTypes.get(counterType).getType().equals(inType)) {
                wrkChtTyp = CheatTypes.get(counterType);
                wrkChtTyp.getCheats().add(inCheat);
                isFound = true;
                break;
            }
        }

        if (!isFound) {
            wrkChtTyp = new WWCheatType(inType);
            wrkChtTyp.getCheats().add(inCheat);
            CheatTypes.add(wrkChtTyp);
        }
    }

    public WWTypedCheats() {
        setCheatTypes(new ArrayList<WWCheatType>());
    }
}
