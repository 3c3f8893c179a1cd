/*
 * A persistent set of Long ids for each user, held in application state under the username, an
 * underscore and this class's simple name. get() returns the stored set, or a fresh empty one that
 * it does not store, and remove() clears the entry.
 */
package com.belvarex.mobile.model;

import com.belvarex.mobile.WWApplication;

import java.util.HashSet;

@Deprecated
public class DeletedMemberFoodSet extends DirtyableCoreSet<Long> {

    public DeletedMemberFoodSet() {
        super(new HashSet<Long>());
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public static DeletedMemberFoodSet get() {
        final DeletedMemberFoodSet stateSet = (DeletedMemberFoodSet) WWApplication.getState().get(getStateKey());
        if (stateSet == null) {
            // This new set is not registered in state here.
            return new DeletedMemberFoodSet();
        }
        return stateSet;
    }

    public static void remove() {
        WWApplication.getState().set(getStateKey(), null);
    }

    private static String getStateKey() {
        return WWApplication.getUserState().getUsername()+"_"+DeletedMemberFoodSet.class.getSimpleName();
    }

}
