/*
 * Declares a FeaturedRecipeInstruction DAO with a local check keyed by recipe id and instruction
 * position.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;

public interface FeaturedRecipeInstructionDao extends Dao<FeaturedRecipeInstruction, Long> {
    boolean isLocal(long recipeId, int instructionPosition);
}
