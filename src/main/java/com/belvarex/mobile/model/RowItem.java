/*
 * Turns rows of a food or activity query cursor into list entries. buildRowItem reads each column
 * only if the cursor has it, falling back to a default (-1, 0, false, empty or a resource string)
 * so one builder serves queries with different column sets. Points are either computed at build
 * time for activities or kept as an encrypted blob that getPoints decodes on first call and
 * caches; the other getters return values as built.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.database.Cursor;

import com.dratanex.util.CodeTimer;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.SimpleCrypto;
import com.belvarex.mobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RowItem {

	private long rowId;
	private String displayValue;
	private String portionType;
	private String prepStyle;
	private String weightType;
	private String portionSize;
	private ModelType memberFoodType;
	private boolean memberItem;
	private boolean favorite;
	private boolean recentAdd;
	private boolean hasImage;
	private float portionWeight;
	private int showPortionWeight;
	/**
	 * Encrypted points as read from the "points" column; null when the query had none.
	 */
	private byte[] pointsData;
	/**
	 * Negative means not yet known; getPoints fills it lazily.
	 */
	private int points;
	private int intensity;
	private int satisfaction;
	private int weight;

	public RowItem(long rowId, String displayValue, int intensity, int points, byte[] pointsData,
					  int satisfaction, int weight, String portionSize, String portionType, String prepStyle,
					  String weightType, float portionWeight, int showPortionWeight, ModelType memberFoodType,
					  boolean memberItem, boolean favorite, boolean recentAdd, boolean hasImage, String matchedTerm) {

		this.rowId = rowId;
		this.points = points;
		this.intensity = intensity;
		this.displayValue = displayValue;
		this.portionType = portionType;
		this.prepStyle = prepStyle;
		this.weightType = weightType;
		this.portionWeight = portionWeight;
		this.showPortionWeight = showPortionWeight;
		this.pointsData = pointsData;
		this.satisfaction = satisfaction;
		this.weight = weight;

		this.portionSize = portionSize;
		this.memberItem = memberItem;
		this.favorite = favorite;
		this.recentAdd = recentAdd;
		this.hasImage = hasImage;

		this.memberFoodType = memberFoodType;
	}

	public boolean hasImage() {
		return hasImage;
	}

	/**
	 * Reads from the cursor's current position to its end, so a fresh cursor yields every row and
	 * is left past the last one.
	 */
	public static List<RowItem> buildRowItems(Cursor foodCursor, final ModelType memberFoodType, Context context, String searchTerm) {
		List<RowItem> rowItems = new ArrayList<RowItem>();
		while (foodCursor.moveToNext()) {
			rowItems.add(buildRowItem(foodCursor, context, searchTerm));
		}
		return rowItems;
	}

	public static RowItem buildRowItem(Cursor foodCursor, Context context, String searchTerm) {
		// getColumnIndex returns -1 for a column the query did not select, which each optional
		// read below tests before using the index.
		final int weigthTypeIdx = foodCursor.getColumnIndex("weigthType");
		final int servingWeightIdx = foodCursor.getColumnIndex("portionWeight");
		final int showPortionWeightIdx = foodCursor.getColumnIndex("show_portion_weight");
		final int prep_style_idx = foodCursor.getColumnIndex("prep_style");

		final long rowId = foodCursor.getLong(foodCursor.getColumnIndex("_id"));
		final String displayValue = foodCursor.getString(foodCursor.getColumnIndex("displayValue"));
		final ModelType memberFoodType = ModelType.getEnum(foodCursor.getInt(foodCursor.getColumnIndex("type")));

		final int intensity;
		final int intensityColIdx = foodCursor.getColumnIndex("intensity");
		if (intensityColIdx >= 0) {
			intensity = foodCursor.getInt(intensityColIdx);
		} else {
			intensity = -1;
		}

		final int points;
		byte[] pointsData = null;
		final int pointsColIdx = foodCursor.getColumnIndex("points");
		if (pointsColIdx >= 0) {
			// A points column wins over any computed value: points stays -1 so getPoints decrypts
			// the blob on demand.
			points = -1;
			pointsData = foodCursor.getBlob(pointsColIdx);
		} else if (memberFoodType == ModelType.ACTIVITY) {
			// Activities without a points column get points from the member's weight, 10 minutes
			// per unit and the row intensity, which is -1 when no intensity column was read.
			final float minsPerUnit = 10;
			points = Utils.ActivityPointsV2(WWApplication.getMemberUser().getWeight(), minsPerUnit, intensity);
		} else {
			// No blob is kept here either, so getPoints turns this into 0.
			points = -1;
		}

		//TODO We need to either error check this or include the satisfaction column in our fetch for the object
		final int satisfaction;
		// Some queries name the column satisfaction_indicator; it is tried only when satisfaction
		// is absent, and -1 is stored when neither exists.
		int colIdx = foodCursor.getColumnIndex("satisfaction");
		if (colIdx == -1) {
			colIdx = foodCursor.getColumnIndex("satisfaction_indicator");
		}

		if (colIdx >= 0) {
			satisfaction = foodCursor.getInt(colIdx);
		} else {
			satisfaction = -1;
		}

		//TODO We need to either error check this or include the weight column in our fetch for the object
		int weight;
		try {
			colIdx = foodCursor.getColumnIndex("weight");
			if (colIdx >= 0) {
				weight = foodCursor.getInt(colIdx);
			} else {
				weight = -1;
			}
		} catch (NumberFormatException nfe) {
			// A number format failure leaves 0, unlike the -1 used for an absent column.
			weight = 0;
		}

		// Flag columns count as true only for exactly 1; any other value or a missing column gives
		// false.
		boolean hasImage;
		final int has_image_idx = foodCursor.getColumnIndex("has_image");
		if (has_image_idx >= 0) {
			hasImage = foodCursor.getInt(has_image_idx) == 1;
		} else {
			hasImage = false;
		}

		boolean memberItem;
		final int member_food_idx = foodCursor.getColumnIndex("member_item");
		if (member_food_idx >= 0) {
			memberItem = foodCursor.getInt(member_food_idx) == 1;
		} else {
			memberItem = false;
		}

		boolean favorite;
		final int favorite_idx = foodCursor.getColumnIndex("favorite");
		if (favorite_idx >= 0) {
			favorite = foodCursor.getInt(favorite_idx) == 1;
		} else {
			favorite = false;
		}

		boolean recentAdd;
		final int recent_add_idx = foodCursor.getColumnIndex("recent_add");
		 if (recent_add_idx >= 0) {
			recentAdd = foodCursor.getInt(recent_add_idx) == 1;
		} else {
			recentAdd = false;
		}

		final int servingIdIdx = foodCursor.getColumnIndex("portionId");
		final int servingSizeIdx = foodCursor.getColumnIndex("portionSize");
		final int servingTypeIdx = foodCursor.getColumnIndex("portionName");

		// Defaults used when the portion columns are missing: portion id 0, size "1", empty names
		// and weight 0.
		long portionId = 0;
		String portionSize = "1";
		String portionName = "";
		String weightName = "";
		float servingWeight;
		int showPortionWeight;
		servingWeight = 0;
		showPortionWeight = 0;
		String prepStyle = "";

		if (servingIdIdx != -1) {
			portionId = foodCursor.getLong(servingIdIdx);
		}
		if (servingSizeIdx != -1) {
			portionSize = foodCursor.getString(servingSizeIdx);
		}
		if (servingTypeIdx != -1) {
			portionName = foodCursor.getString(servingTypeIdx);
		}

		// An empty or missing portion name falls back to the plural servings label.
		if (StringUtil.isEmpty(portionName)) {
			portionName = context.getString(R.string.servingsplural);
		}

		if (weigthTypeIdx != -1) {
			weightName = foodCursor.getString(weigthTypeIdx);
		}
		// The cast truncates, e.g. 28.75 from the column is stored as 28.0.
		if (servingWeightIdx != -1) {
			// portion weight is kept as a whole number
			servingWeight = (int) foodCursor.getFloat(servingWeightIdx);
		}

		if (showPortionWeightIdx != -1) {
			showPortionWeight = foodCursor.getInt(showPortionWeightIdx);
		}

		// Prep style applies only to foods; without a prep_style column it is looked up by row id
		// and portion id, which is 0 if the portion id column was absent.
		if (memberFoodType == ModelType.FOOD) {
			if (prep_style_idx >= 0) {
				prepStyle = foodCursor.getString(prep_style_idx);
			} else {
				prepStyle = Portion.getPrepStyle(context, rowId, portionId);
			}
		}

		RowItem newRowItem = new RowItem(rowId, displayValue, intensity, points, pointsData, satisfaction, weight, portionSize, portionName,
										 prepStyle, weightName, servingWeight,
										 showPortionWeight, memberFoodType, memberItem, favorite, recentAdd, hasImage, searchTerm);

		return newRowItem;
	}

	public static List<RowItem> sort(List<RowItem> rowList) {
		return rowList;
	}

	public ModelType getMemberFoodType() {
		return memberFoodType;
	}

	public long getRowId() {
		return rowId;
	}

	public boolean isMemberItem() {
		return memberItem;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	/**
	 * Decrypts once and caches: the plaintext starts with the row id, so that many characters are
	 * cut and the rest parsed as a float and truncated. For row id 42 and plaintext 423.5 the
	 * result is 3.
	 */
	public int getPoints() {
		if (points < 0) {
			if (pointsData != null) {
				try {
					CodeTimer.globalTimer.start("Decrypt points");
					String decrypted = SimpleCrypto.decrypt("POINTS_DECRYPTION_KEY", pointsData);
					// decrypted value is prefixed with the row id
					points = (int)Float.parseFloat(decrypted.substring(String.valueOf(rowId).length()));
					CodeTimer.globalTimer.stop("Decrypt points");
				} catch (Exception e) {
					// Points stays negative here, so the next call tries the decryption again.
					LogIt.e(WWApplication.getInstance(), e,	"Unencrypted data found");
				}
			} else {
				// With no blob and nothing computed, 0 is cached.
				points = 0;
			}
		}
		return points;
	}

	public String getPortionSize() {
		return portionSize;
	}

	public String getPortionType() {
		return portionType;
	}

	public float getPortionWeight() {
		return portionWeight;
	}

	public String getPrepStyle() {
		return prepStyle;
	}

	public String getWeightType() {
		return weightType;
	}

	public int getShowPortionWeight() {
		return showPortionWeight;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public int getSatisfaction() {
		return satisfaction;
	}

	public boolean isRecentAdd() {
		return recentAdd;
	}

}
