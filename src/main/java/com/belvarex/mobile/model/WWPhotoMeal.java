/*
 * Extends Meal only to mark it Cloneable, adding no fields or methods.
 */
package com.belvarex.mobile.model;

import com.belvarex.mobile.db.model.Meal;

public class WWPhotoMeal extends Meal implements Cloneable {
}
