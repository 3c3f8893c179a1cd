package com.belvarex.mobile.util;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers for values read from and written to the food database.
 * <p>
 * Points (and other per-item values) are stored encrypted: the text is the item id followed by
 * the value as a float, e.g. "1234" + "3.0", encrypted with SimpleCrypto under
 * POINTS_DECRYPTION_KEY. The id prefix ties a blob to its row.
 */
public class DataUtil {

    private static final String POINTS_KEY = "POINTS_DECRYPTION_KEY";

    /**
     * BMI from a height in inches and a weight in pounds.
     */
    public static double calculateBMI(int heightInches, double weight) {
        if (heightInches <= 0) {
            return 0;
        }
        double bmi = 703 * weight / (heightInches * heightInches);
        return Math.round(bmi * 10) / 10.0;
    }

    /**
     * A record date as yyyy-MM-dd (local time) in milliseconds; 0 when it cannot be read.
     */
    public static long convertDateToMillis(String date) {
        if (StringUtil.isEmpty(date)) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            LogIt.e(DataUtil.class, e);
            return 0;
        }
    }

    /**
     * True when the current user already tracked a meal of this name on the day (short date) and
     * time of day.
     */
    public static boolean isNameTrackedForDayAndTime(String date, int timeOfDay, String name) {
        return WWApplication.getDatabase().getTrackedMealDao().isTracked(name, date, timeOfDay);
    }

    /**
     * A time as "H:mm" or "H:mm:ss" (hours and minutes count), or a plain number of minutes, in
     * minutes. Null, empty or unreadable text gives 0.
     */
    public static int timeStringToMinutes(String time) {
        if (StringUtil.isEmpty(time)) {
            return 0;
        }
        try {
            String[] parts = time.trim().split(":");
            if (parts.length == 1) {
                return (int) Float.parseFloat(parts[0]);
            }
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            LogIt.e(DataUtil.class, e);
            return 0;
        }
    }

    public static byte[] encryptPoints(long id, int value) {
        return encryptPoints(id, (float) value);
    }

    public static byte[] encryptPoints(long id, float value) {
        try {
            return SimpleCrypto.encrypt(POINTS_KEY, id + Float.toString(value));
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt points", e);
        }
    }

    /**
     * The stored value, or defaultValue when there is none or it cannot be decrypted.
     */
    public static float decryptPoints(long id, byte[] encrypted, float defaultValue) {
        if (encrypted == null) {
            return defaultValue;
        }
        try {
            String decrypted = SimpleCrypto.decrypt(POINTS_KEY, encrypted);
            // decrypted value is prefixed with the row id
            return Float.parseFloat(decrypted.substring(String.valueOf(id).length()));
        } catch (Exception e) {
            LogIt.e(DataUtil.class, e, "Could not decrypt value of " + id);
            return defaultValue;
        }
    }

    /**
     * The stored value; 0 when there is none or it cannot be decrypted.
     */
    public static float decryptValue(long id, byte[] encrypted) {
        return decryptPoints(id, encrypted, 0f);
    }

    /**
     * The stored value as whole points (the fraction is dropped, as RowItem does).
     */
    public static int decryptPoints(long id, byte[] encrypted) {
        return (int) decryptValue(id, encrypted);
    }
}
