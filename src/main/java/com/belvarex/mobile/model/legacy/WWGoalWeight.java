/*
 * Adds nothing to WWWeight; the distinct type marks a goal weight.
 */
package com.belvarex.mobile.model.legacy;

public class WWGoalWeight extends WWWeight{
}
