package com.belvarex.mobile.db.model;

import com.belvarex.mobile.model.CardItem;

/**
 * All items that can be added to the multi-add view implement this.
 *
 */
public interface MultiAddItem {

  /**
   * Get item id
   */
  long getItemId();

  /**
   * Get item's display name.
   */
  String getName();

  /**
   * True if this represents an express item, otherwise false.
   */
  boolean isExpress();

  /**
   * True if this represents a favorite item, otherwise false.
   */
  boolean isFavorite();

  /**
   * True if item is already tracked.
   */
  boolean isAlreadyTracked();

  /**
   * Return the card item.
   */
  CardItem<?> getCardItem();

}
