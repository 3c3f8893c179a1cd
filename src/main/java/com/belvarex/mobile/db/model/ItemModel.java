/*
 * Empty abstract layer between BaseModel and item models such as Food.
 */
package com.belvarex.mobile.db.model;

public abstract class ItemModel extends BaseModel {
}
