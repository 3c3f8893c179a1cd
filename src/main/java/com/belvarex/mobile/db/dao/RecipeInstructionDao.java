/*
 * Declares a RecipeInstruction DAO with a local check keyed by recipe id and instruction position.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.RecipeInstruction;

public interface RecipeInstructionDao extends Dao<RecipeInstruction, Long> {
    boolean isLocal(long recipeId, int instructionPosition);
}
