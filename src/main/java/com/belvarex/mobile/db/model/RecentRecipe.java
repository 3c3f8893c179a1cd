/*
 * Persists a recently logged recipe in the recipe_recent table through ORMLite, with fields and
 * mapping from RecipeRecord.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.RecentRecipeDaoImpl;
import com.belvarex.mobile.net.model.RecipeEntry;

import java.io.Serializable;

@DatabaseTable(daoClass = RecentRecipeDaoImpl.class, tableName = "recipe_recent")
public class RecentRecipe extends RecipeRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public RecentRecipe() {
    }

    /**
     * Hands the network entry and the username straight to the RecipeRecord constructor.
     */
    public RecentRecipe(RecipeEntry entry, String username) {
        super(entry, username);
    }

}
