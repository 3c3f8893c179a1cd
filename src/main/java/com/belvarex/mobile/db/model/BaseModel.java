/*
 * Shared base for the database models. It provides shallow cloning, reloading of a row through the
 * ORM, and conversion of boolean columns stored as "Y"/"N", "true"/"t" or 0/1. It also encodes
 * numbers into byte arrays keyed by item id through DataUtil and converts between "HH:mm:ss" text
 * and seconds. One static formatter pinned to UTC backs both time conversions, so no local offset
 * enters.
 */
package com.belvarex.mobile.db.model;

import android.util.Log;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.util.DataUtil;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class BaseModel implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = BaseModel.class.getSimpleName();
	private static final SimpleDateFormat TIME_FORMAT;
	private static final TimeZone UTC;
	
	static {
		UTC = TimeZone.getTimeZone("UTC");
		TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
		TIME_FORMAT.setTimeZone(UTC);
	}

    @Override
    public final Object clone() {
        // Object.clone makes a shallow copy that shares referenced objects; if cloning fails, the
        // error is logged and this same instance is returned.
        Object clone = this;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
        	LogIt.e(this, "Cloning not supported", e);
        }
        return clone;
    }
    
	public void refresh(DatabaseHelper helper) throws SQLException {
		// The DAO is looked up for the runtime subclass, so the concrete row is reloaded into this
		// object.
		Dao dao = DaoManager.lookupDao(helper.getConnectionSource(), getClass());
		dao.refresh(this);
	}
	
	public void refresh() {
		try {
			refresh(WWApplication.getDatabase());
		} catch (SQLException e) {
			Log.e(TAG, "Could not refresh", e);
		}
	}
	
	protected boolean getTFBoolean(String bool) {
		// Null or any other text gives false.
		return "true".equalsIgnoreCase(bool) || "t".equalsIgnoreCase(bool);
	}
	
	protected boolean getYNBoolean(String bool) {
		return "Y".equalsIgnoreCase(bool);
	}

	protected String setYNBoolean(boolean bool) {
		return (bool == true ? "Y" : "N");
	}
	
	protected boolean get01Boolean(int bool) {
		return (bool == 0 ? false : true);
	}

	protected int set01Boolean(boolean bool) {
		return (bool == true ? 1 : 0);
	}
	
	protected int getPointValue(long itemId, byte[] encrypted) {
		return DataUtil.decryptPoints(itemId, encrypted);
	}

	protected float getFloatValue(long itemId, byte[] encrypted) {
		return DataUtil.decryptValue(itemId, encrypted);
	}

	protected byte[] setPointValue(long itemId, int value) {
		return DataUtil.encryptPoints(itemId, value);
	}

	protected byte[] setFloatValue(long itemId, float value) {
		return DataUtil.encryptPoints(itemId, value);
	}
	
	protected String cleanDate(String date) {
		// Keeps the text before the first "T", dropping any time part; no "T", or one at index 0,
		// leaves the string whole, and a null date throws.
		int pos = date.indexOf("T");
		return (pos > 0 ? date.substring(0, pos) : date);
	}
	
	protected long setTime(String time) {
		long utcTime = 0;
		if (time != null) {
			try {
				// Every ".00" is removed before parsing, and the UTC millis are divided by 1000,
				// so "01:30:00.00" becomes 5400; null or unparseable text returns 0.
				utcTime = TIME_FORMAT.parse(time.replaceAll("\\.00", "")).getTime() / 1000;
			} catch (ParseException e) {
				LogIt.e(this, "Time = " + time, e);
			}
		}
		return utcTime;
	}
	
	protected String getTime(long time) {
		// This is the inverse of setTime: 5400 formats as "01:30:00", and values of a day or more
		// wrap, so 90000 gives "01:00:00".
		return TIME_FORMAT.format(new Date(time * 1000));
	}
}
