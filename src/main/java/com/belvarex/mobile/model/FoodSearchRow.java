/*
 * Turns a food search response made of FoodSearchResultDocument blocks into rows sorted by title.
 * applyLocalData then marks the user's favorites from the local database and overlays their saved
 * portion and points. Each row keeps the raw portion strings that getFormattedServingSize passes
 * on to build the serving text.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FoodSearchRow implements Comparable<FoodSearchRow> {

	private long foodId;
	private String title;
	private float points;
	private int foodSource;
	private boolean filling;
	/**
	 * Starts false and changes only through setFavorite or applyLocalData.
	 */
	private boolean isFavorite;

	private String portionName;
	private String portionSize;
	private String portionWeight;
	private String portionWeightType;
	private int portionShowWeight;
	private String preparationStyle;

	public FoodSearchRow(long foodId, String title, float points, int foodSource,
						 boolean filling, String portionName, String portionSize,
						 String portionWeight, String portionWeightType, int portionShowWeight,
						 String preparationStyle) {
		this.foodId = foodId;
		this.title = title;
		this.points = points;
		this.foodSource = foodSource;
		this.filling = filling;

		this.portionName = portionName;
		this.portionSize = portionSize;
		this.portionWeight = portionWeight;
		this.portionWeightType = portionWeightType;
		this.portionShowWeight = portionShowWeight;
		this.preparationStyle = preparationStyle;
	}

    public long getFoodId() {
        return foodId;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public float getPoints() {
		return points;
	}

	public void setPoints(float points) {
		this.points = points;
	}

	public String getTitle() {
		return title;
	}

	public String getFormattedServingSize(final Context context) {
	    // A weight that cannot be parsed is logged and shown as 0.
	    float weight = 0.0f;
	    try {
	        weight = Float.parseFloat(portionWeight);
	    } catch (final NumberFormatException ignore) {
	        LogIt.d(this, "Could not parse portion weight: "+portionWeight);
	    }
		return ActivityUtil.getServingsStringWithNumber(context, portionSize, portionName, preparationStyle,
				weight,
				portionWeightType, portionShowWeight, false);
	}

	public int getFoodSource() {
		return foodSource;
	}

	public boolean isFilling() {
		return filling;
	}

	public static List<FoodSearchRow> parse(String data) {
		String texto = "FoodSearchResultDocument";
		List<FoodSearchRow> list = new ArrayList<>();
		int ini;
		int fin = 0;
		// each result block runs from the opening tag's '>' up to its closing tag
		while ((ini = data.indexOf(texto, fin)) >= 0) {
			ini = data.indexOf(">", ini);
			fin = data.indexOf(texto, ini);
			String bloque = data.substring(ini, fin);
			FoodSearchRow row = parseBloque(bloque);
			if (row != null) {
				list.add(row);
			}
			// Moves the search past the closing tag's name, so the next loop does not find the
			// same tag again as an opening one.
			fin += texto.length();
		}
		// Sorted with compareTo, which uses case-sensitive String order of the titles.
		Collections.sort(list);
		return list;
	}

	private static FoodSearchRow parseBloque(String data) {
		// Only &amp; is unescaped in titles.
		String title = Utils.getXMLElementValue(data, "Title").replace("&amp;", "&");
		String pointsString = Utils.getXMLElementValue(data, "Points");
		long id = Utils.getXMLElementLongValue(data, "FoodId");
		int foodSource = (int) Utils.getXMLElementLongValue(data, "FoodSource");
		// A row counts as filling only when the SatisfactionIndicator text is exactly "1000".
		boolean filling = Utils.getXMLElementValue(data, "SatisfactionIndicator").equals(
				String.valueOf(1000));

		String portionSize = Utils.getXMLElementValue(data, "PortionSize");
		String portionName = Utils.getXMLElementValue(data, "PortionName");
		String portionWeight = Utils.getXMLElementValue(data, "PortionWeight");
		String portionWeightType = Utils.getXMLElementValue(data, "PortionWeightType");
		String preparationStyle = Utils.getXMLElementValue(data, "PreparationStyle");

		FoodSearchRow row = null;
		// A row whose points or portion display flag fail to parse is logged and returned as
		// null, and parse leaves it out.
		try {
			int portionShowWeight = Integer.parseInt(Utils.getXMLElementValue(data, "PortionDisplayFlag"));
			float points = Float.parseFloat(pointsString);
			row = new FoodSearchRow(id, title, points, foodSource, filling, portionName,
					portionSize, portionWeight, portionWeightType,
					portionShowWeight, preparationStyle);
		} catch (Exception e) {
			LogIt.e(FoodSearchRow.class, e);
		}
		return row;
	}

	@Override
	public int compareTo(FoodSearchRow another) {
		// Plain String comparison, so upper-case titles sort before lower-case ones.
		return getTitle().compareTo(another.getTitle());
	}

    /**
     * Checks each row against active ('A') favorites of the current user. One compiled statement
     * is rebound for every row and closed in the finally block, even when a lookup throws. The
     * method returns true when at least one row's favorite flag changed. Changes to portion or
     * points alone do not count.
     */
    public static boolean applyLocalData(final Context context, final List<FoodSearchRow> rowData) {
        boolean changed = false;
        final SQLiteStatement stmt = WWApplication.getDatabase().compileStatement(
                "select count() from food_item_favorite where status = 'A' and item_id = ? and username = ?");
        try {
        for (final FoodSearchRow row : rowData) {
            stmt.bindLong(1, row.getFoodId());
            stmt.bindString(2, WWApplication.getUserState().getUsername());
            // A count other than zero means the item is an active favorite of this user.
            final boolean newValue = stmt.simpleQueryForLong() != 0;
            changed |= row.isFavorite != newValue;
            if (newValue) {
                // For a favorite, the row takes the saved favorite's portion, servings and points,
                // so the search result shows what the user saved.
                final FavoriteFood favoriteFood = WWApplication.getDatabase().getFavoriteFoodDao().getFor(row.getFoodId());
                final Portion favoritePortion = favoriteFood.getPortion();
                row.portionName = favoritePortion.getName(context);
                row.portionSize = FractionUtil.getDisplayString(favoriteFood.getServings());
                row.portionWeight = String.valueOf(favoritePortion.getWeight());
                row.portionWeightType = favoritePortion.getWeightType();
                row.portionShowWeight = favoritePortion.getShowPortionWeight();
                row.preparationStyle = favoritePortion.getPrepStyle(context);
                row.setPoints(favoriteFood.getPoints());
            }
            row.setFavorite(newValue);
        }
        } finally {
            stmt.close();
        }
        return changed;
    }
}
