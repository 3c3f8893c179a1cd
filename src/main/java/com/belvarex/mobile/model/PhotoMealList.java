/*
 * Holds photo meals in a linked list and reports itself as persistent.
 */
package com.belvarex.mobile.model;

import java.util.LinkedList;

public class PhotoMealList extends DirtyableCoreList<WWPhotoMeal> {

	public PhotoMealList() {
		super(new LinkedList<WWPhotoMeal>());
	}

	public boolean isPersistent() {
		return true;
	}

}
