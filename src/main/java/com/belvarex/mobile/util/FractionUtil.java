/*
 * Converts serving amounts between floats and a fixed set of fraction labels for display. A
 * static, ordered table maps each label to its value rounded to three decimals. Lookups by value
 * round the same way and then find an exact match, and the index-based getters rely on the table's
 * insertion order.
 */
package com.belvarex.mobile.util;

import com.dratanex.util.LogIt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility for converting fractions to floats and back for UI purposes.
 *
 */
public class FractionUtil {
  /**
   * Insertion order gives indexes 0 to 6: "0", "1/8", "1/4", "1/3", "1/2", "2/3", "3/4".
   */
  private static Map<String, Float> FRACTION_VALUES;

  static {
    String[] FRACTION_STRINGS = {"0", "1/8", "1/4", "1/3", "1/2", "2/3", "3/4"};

    FRACTION_VALUES = new LinkedHashMap<String, Float>(FRACTION_STRINGS.length);
    for (String fct : FRACTION_STRINGS) {
      float fractionNumber = 0.0f;
      if (!fct.equals("0")) {
        String[] pair = fct.split("/");
        // Rounded so values compare exactly with rounded inputs later; 1/3 is stored as 0.333 and
        // 2/3 as 0.667.
        fractionNumber = roundFraction(Float.parseFloat(pair[0]) / Float.parseFloat(pair[1]));
      }
      FRACTION_VALUES.put(fct, fractionNumber);
    }
  }

  /**
   * Get the float value of the fraction string, or parse the string as a float if it is not a known fraction.
   */
  public static float get(String fraction) {
    Float dec = FRACTION_VALUES.get(fraction);

    if (dec == null) {
      try {
        // A string that is not a label is parsed as a number; one that cannot be parsed is logged
        // and becomes 0. A null string is not a NumberFormatException and so propagates.
        dec = Float.parseFloat(fraction);
      } catch (NumberFormatException e) {
        LogIt.e(FractionUtil.class, e);
        dec = 0.0f;
      }
    }
    return dec;
  }

  /**
   * Get our human readable fraction
   * If fraction is not found, String.valueOf() will be used on float
   */
  public static String get(float value) {
    // For example, 0.3333f rounds to 0.333, which is at index 3, so the result is "1/3"; 0.4f has
    // no match and gives "0.4".
    int servingIndex = indexOf(value);
    return servingIndex >= 0 ? FractionUtil.getServingString(servingIndex) : String.valueOf(value);
  }

  public static String getDisplayString(float servingAmount) {
    int intPart = (int) servingAmount;
    float fraction = servingAmount - intPart;
    String fulLfraction = FractionUtil.get(fraction);
    StringBuilder sb = new StringBuilder();
    String returnString = fulLfraction;

    // Cases: 2.0 gives "2"; 2.5 gives "2 1/2"; 2.4 has no label and gives "2.40"; with a zero
    // whole part only the fraction is shown, e.g. "1/2" or "0.4".
    if ("0".equals(fulLfraction)) {
      sb.append(intPart);
      returnString = sb.toString();
    } else if (FRACTION_VALUES.containsKey(fulLfraction) && intPart > 0) {
      sb.append(intPart + " ");
      sb.append(fulLfraction);
      returnString = sb.toString();
    } else if (intPart > 0) {
      sb.append(new BigDecimal(String.valueOf(servingAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
      returnString = sb.toString();
    }
    return returnString.trim();
  }

  public static String getDisplayString(String value) {
    try {
      float amount = Float.parseFloat(value);
      value = getDisplayString(amount);
    } catch (Exception e) {
    }
    return value;
  }

  public static float getServingFloat(int index) {
    // Copies the values into a new list on each call; an index outside 0 to size()-1 throws.
    return new ArrayList<Float>(FRACTION_VALUES.values()).get(index);
  }

  public static String getServingString(int index) {
    return new ArrayList<String>(FRACTION_VALUES.keySet()).get(index);
  }

  public static String[] getServingStringArray() {
    return FRACTION_VALUES.keySet().toArray(new String[size()]);
  }

  public static int indexOf(float servingNumber) {
    float fraction = servingNumber;
    return new ArrayList<Float>(FRACTION_VALUES.values()).indexOf(FractionUtil.roundFraction(fraction));
  }

  /**
   * Rounds half up to three decimals for positive values, e.g. 0.1245 becomes 124.5 + 0.5 = 125,
   * giving 0.125; the cast truncates toward zero, so negative values round differently.
   */
  public static float roundFraction(float servingNumber) {
    double rounder = Math.pow(10, 3);
    int servingInt = (int) (((double) servingNumber) * rounder + 0.5);
    return (float) (servingInt / rounder);
  }

  public static int size() {
    return FRACTION_VALUES.size();
  }
}
