/*
 * Abstract base for logged food records, adding portion, servings and encoded points to
 * BaseRecord. Points are stored as a byte array encoded with the item id, so the item id must be
 * set before points are written. The related Food and Portion rows are loaded from the app
 * database on demand rather than held as fields.
 */
package com.belvarex.mobile.db.model;

import com.dratanex.util.LogIt;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.model.FoodItemEntry;

import java.io.Serializable;
import java.sql.SQLException;

public abstract class FoodRecord extends BaseRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "portion_id")
    private long portionId;

    @DatabaseField(columnName = "servings")
    private float servings;

    @DatabaseField(columnName = "points", dataType = DataType.BYTE_ARRAY)
    private byte[] pointsProxy; // use getPoints()

    public FoodRecord() {
    }

    /**
     * The item id is set before the points because the encoding uses it. Portion and servings are
     * copied only for a positive item id; otherwise both stay 0.
     */
    public FoodRecord(FoodItemEntry entry, String username) {
        super(username);

        setItemId(entry.getFoodItem().getId());
        setRecordDate(cleanDate(entry.getRecordDate()));

        this.pointsProxy = setPointValue(getItemId(), entry.getPointsValue().getValue());

        if (getItemId() > 0L) {
            this.portionId = entry.getSelectedPortion().getId();
            this.servings = entry.getServingCount();
        }
    }

    public long getPortionId() {
        return portionId;
    }

    public void setPortionId(long portionId) {
        this.portionId = portionId;
    }

    public float getServings() {
        return servings;
    }

    public void setServings(float servings) {
        this.servings = servings;
    }

    public void setPoints(int points) {
        this.pointsProxy = setPointValue(getItemId(), points);
    }

    public int getPoints() {
        return getPointValue(getItemId(), pointsProxy);
    }

    public byte[] getPointsProxy() {
        return pointsProxy;
    }

    public void setPointsProxy(byte[] pointsProxy) {
        this.pointsProxy = pointsProxy;
    }

    /**
     * A null portion stores id 0.
     */
    public void setPortion(Portion portion) {
        if (portion == null) {
            portionId = 0L;
        } else {
            portionId = portion.getPortionId();
        }
    }

    public boolean isFavorite() {
        Food food = getFood();
        return food != null && food.isFavorite();
    }

    public String getName() {
        Food food = getFood();
        return food == null ? null : food.getDisplayName();
    }

    /**
     * A failed query is logged and returns null, the same as a missing row, so getName and
     * isFavorite handle both cases alike.
     */
    public Food getFood() {
        Food f;
        try {
            f = WWApplication.getDatabase().getFoodDao().queryForId(getItemId());
        } catch (SQLException e) {
            LogIt.e(this, "Could not load food: " + getItemId(), e);
            f = null;
        }
        return f;
    }

    /**
     * Never returns null: a missing portion becomes an empty Portion.
     */
    public Portion getPortion() {
        Portion p = WWApplication.getDatabase().getPortionDao().getPortion(getItemId(), portionId);
        if (p == null) {
            p = new Portion();
        }
        return p;
    }
}
