package com.belvarex.mobile.util;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belvarex.mobile.AppWidget;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.model.legacy.WWEnergyUnit;
import com.belvarex.mobile.model.legacy.WWHealthyBMIRange;
import com.belvarex.mobile.model.legacy.WWWeight;
import com.belvarex.mobile.model.legacy.WWWeightUnit;
import com.belvarex.mobile.nlnl.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared helpers: the points formulas, time-of-day and duration conversions, and the string
 * based XML readers the web service code uses on replies.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * The date and time form the services use, e.g. "2014-03-05T17:04:20".
     */
    private static final String WW_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Pattern TYPE_ATTRIBUTE = Pattern.compile("^<[^>]*\\stype=\"([^\"]*)\"");

    // ****************************************************
    // Points
    // ****************************************************

    /**
     * Rounds half up to a whole number of points: 2.5 gives 3, 2.49 gives 2.
     */
    public static int WWMathRound(double value) {
        return (int) Math.floor(value + 0.5);
    }

    /**
     * Unrounded food points of the given grams of nutrients. Protein, carbohydrate, fat, alcohol
     * and sugar alcohol add to the value by the energy they carry; fibre takes from it. Never
     * below 0.
     */
    public static double FoodPointsV2Float(float protein, float carbs, float fiber, float fat, float alcohol, float sugarAlcohol) {
        double points = (protein * 16.0 + carbs * 19.0 + fat * 45.0 + alcohol * 36.0 + sugarAlcohol * 10.0 - fiber * 14.0) / 175.0;
        return Math.max(0.0, points);
    }

    /**
     * The rounded food points as text, e.g. "4".
     */
    public static String FoodPointsV2(float protein, float carbs, float fiber, float fat, int alcohol, int sugarAlcohol) {
        return String.valueOf(WWMathRound(FoodPointsV2Float(protein, carbs, fiber, fat, alcohol, sugarAlcohol)));
    }

    /**
     * Points earned by an activity: the energy spent by a member of the given weight in kilos
     * (WWMemberUser.getWeight, whatever unit the member shows) during the given minutes at
     * intensity 1 (low), 2 (moderate) or 3 (high), one point per 70 kcal. The energy is MET x 3.5
     * x weight / 200 per minute, with MET 3, 5 and 8 for the three intensities.
     */
    public static int ActivityPointsV2(double weight, double minutes, int intensity) {
        double met;
        switch (intensity) {
            case 1:
                met = 3.0;
                break;
            case 3:
                met = 8.0;
                break;
            default:
                met = 5.0;
                break;
        }
        double kcal = met * 3.5 * weight / 200.0 * minutes;
        return WWMathRound(kcal / 70.0);
    }

    public static String ActivityPointsV2String(double weight, long minutes, int intensity) {
        return String.valueOf(ActivityPointsV2(weight, minutes, intensity));
    }

    /**
     * Unrounded points of quantity units of a stored food's portion (portionId 0 means the
     * default portion). A set-points portion counts the food's points per unit; any other
     * portion is computed from its nutrients, which are stored per its own quantity. An unknown
     * food or portion gives 0.
     */
    public static float calcFoodItemPointValue(long foodId, long portionId, float quantity) {
        try {
            Food food = WWApplication.getDatabase().getFoodDao().queryForId(foodId);
            if (food == null) {
                return 0f;
            }
            Portion portion = portionId == 0 ? food.getDefaultPortion()
                    : WWApplication.getDatabase().getPortionDao().getPortion(foodId, portionId);
            if (portion == null) {
                return 0f;
            }
            if (portion.getIsSetPoints()) {
                return food.getPoints() * quantity;
            }
            float ratio = portion.getQuantity() != 0 ? quantity / portion.getQuantity() : quantity;
            return (float) FoodPointsV2Float(portion.getProtein() * ratio, portion.getTotalCarb() * ratio,
                    portion.getFiber() * ratio, portion.getTotalFat() * ratio, portion.getAlcohol() * ratio,
                    portion.getSugarAlcohol() * ratio);
        } catch (Exception e) {
            Log.e(TAG, "calcFoodItemPointValue food=" + foodId + " portion=" + portionId, e);
            return 0f;
        }
    }

    // ****************************************************
    // Time of day, durations, dates
    // ****************************************************

    /**
     * The time-of-day code for now: 1 morning (before 11:00), 2 midday (before 16:00), 4
     * evening. 3, anytime, is never the default.
     */
    public static int getMealTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 11) {
            return 1;
        } else if (hour < 16) {
            return 2;
        }
        return 4;
    }

    public static View setupMealTime(Activity activity) {
        return setupMealTime(activity.getWindow().getDecorView());
    }

    /**
     * Tags the four time-of-day views under root with their codes (Integer 1 morning, 2 midday,
     * 3 anytime, 4 evening), selects the one of getMealTime and returns it.
     */
    public static View setupMealTime(View root) {
        int[] ids = {R.id.morningimg, R.id.middayimg, R.id.anytimeimg, R.id.eveningimg};
        int mealTime = getMealTime();
        View selected = null;
        for (int i = 0; i < ids.length; i++) {
            View view = root.findViewById(ids[i]);
            if (view != null) {
                view.setTag(Integer.valueOf(i + 1));
                view.setSelected(i + 1 == mealTime);
                if (i + 1 == mealTime) {
                    selected = view;
                }
            }
        }
        return selected;
    }

    /**
     * Minutes as the hh:mm:ss text of a duration: "90" gives "01:30:00".
     */
    public static String convertDurationToTimeString(String minutes) {
        long total = Long.parseLong(minutes.trim());
        return String.format(Locale.US, "%02d:%02d:00", total / 60, total % 60);
    }

    /**
     * The seconds of an hh:mm:ss duration, as text: "01:30:00" gives "5400". A fraction of a
     * second (".00") is ignored.
     */
    public static String convertTimeToDurationString(String time) {
        String[] parts = time.trim().split(":");
        long seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + (long) Double.parseDouble(part);
        }
        return String.valueOf(seconds);
    }

    public static String convertTimestampToWWTime(long millis) {
        return new SimpleDateFormat(WW_TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * The date of an element such as &lt;BirthDate&gt;1970-05-01T00:00:00&lt;/BirthDate&gt;, or
     * of the bare text. Null when it is empty or not a date.
     */
    public static Date getXMLDate(String xml) {
        String value = xml != null && xml.startsWith("<") ? getXMLValue(xml) : xml;
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        value = value.trim();
        try {
            return new SimpleDateFormat(value.indexOf('T') > 0 ? WW_TIME_FORMAT : "yyyy-MM-dd", Locale.US).parse(value);
        } catch (ParseException e) {
            Log.w(TAG, "getXMLDate: " + value);
            return null;
        }
    }

    // ****************************************************
    // Numbers
    // ****************************************************

    /**
     * 0 when the text is not a number, e.g. "" or ".".
     */
    public static double parseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Rounds to one decimal: 71.26 gives 71.3.
     */
    public static double shortRound(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    // ****************************************************
    // XML read as strings
    // ****************************************************

    /**
     * Start and end (exclusive) of the first element named name in xml, or null. The start tag
     * must be exactly the name followed by '>', '/' or white space, so "Weight" finds neither
     * "StartWeight" nor "WeightUnit". Nested elements of the same name are skipped over.
     */
    private static int[] findElement(String xml, String name) {
        if (xml == null || name == null) {
            return null;
        }
        int start = findStartTag(xml, name, 0);
        if (start < 0) {
            return null;
        }
        int startEnd = xml.indexOf('>', start);
        if (startEnd < 0) {
            return null;
        }
        if (xml.charAt(startEnd - 1) == '/') {
            return new int[]{start, startEnd + 1, startEnd + 1, startEnd + 1};
        }
        String close = "</" + name + ">";
        int depth = 1;
        int pos = startEnd + 1;
        while (depth > 0) {
            int nextClose = xml.indexOf(close, pos);
            if (nextClose < 0) {
                return null;
            }
            int nextOpen = findStartTag(xml, name, pos);
            if (nextOpen >= 0 && nextOpen < nextClose) {
                int openEnd = xml.indexOf('>', nextOpen);
                if (xml.charAt(openEnd - 1) != '/') {
                    depth++;
                }
                pos = openEnd + 1;
            } else {
                depth--;
                if (depth == 0) {
                    return new int[]{start, nextClose + close.length(), startEnd + 1, nextClose};
                }
                pos = nextClose + close.length();
            }
        }
        return null;
    }

    private static int findStartTag(String xml, String name, int from) {
        String open = "<" + name;
        int pos = xml.indexOf(open, from);
        while (pos >= 0) {
            int after = pos + open.length();
            if (after < xml.length()) {
                char c = xml.charAt(after);
                if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                    return pos;
                }
            }
            pos = xml.indexOf(open, after);
        }
        return -1;
    }

    /**
     * The whole first element named name, tags included, or "" when there is none.
     */
    public static String getXMLElement(String xml, String name) {
        int[] el = findElement(xml, name);
        return el == null ? "" : xml.substring(el[0], el[1]);
    }

    /**
     * What lies between the start and end tags of the first element named name, markup and
     * CDATA included, or "" when there is none.
     */
    public static String getXMLElementValue(String xml, String name) {
        int[] el = findElement(xml, name);
        return el == null ? "" : xml.substring(el[2], el[3]);
    }

    public static long getXMLElementLongValue(String xml, String name) {
        return Long.parseLong(getXMLElementValue(xml, name).trim());
    }

    /**
     * The contents of each child element inside the first parent element, in order, or null when
     * there is none.
     */
    public static String[] getXMLElementValues(String xml, String parent, String child) {
        String body = getXMLElementValue(xml, parent);
        List<String> values = new ArrayList<String>();
        int[] el = findElement(body, child);
        while (el != null) {
            values.add(body.substring(el[2], el[3]));
            body = body.substring(el[1]);
            el = findElement(body, child);
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    /**
     * xml without its first element named name.
     */
    public static String cutXMLElement(String xml, String name) {
        int[] el = findElement(xml, name);
        return el == null ? xml : xml.substring(0, el[0]) + xml.substring(el[1]);
    }

    /**
     * The contents of an element given whole, e.g. "&lt;Age&gt;42&lt;/Age&gt;" gives "42". ""
     * for an empty or self-closing element.
     */
    public static String getXMLValue(String element) {
        if (element == null) {
            return "";
        }
        int start = element.indexOf('>');
        int end = element.lastIndexOf('<');
        if (start < 0 || end <= start || element.charAt(start - 1) == '/') {
            return "";
        }
        return element.substring(start + 1, end);
    }

    public static String getXMLElementUnit(String xml, String name) {
        return getXMLElement(xml, name);
    }

    public static String getXMLElementMassMeasure(String xml, String name) {
        return getXMLElement(xml, name);
    }

    /**
     * The text inside one CDATA section, or the text itself when it has none.
     */
    public static String stripCDATA(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("<![CDATA[", "").replace("]]>", "");
    }

    /**
     * The text of the first element named tag below element, or "" when there is none.
     */
    public static String getElementString(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        String text = nodes.item(0).getTextContent();
        return text == null ? "" : text;
    }

    /**
     * Fills a MassMeasure weight from its element (or from its contents): Value, WholeValue,
     * FractionalValue, MeasureType and the type attribute.
     */
    public static void loadWeight(WWWeight weight, String xml) {
        if (xml == null) {
            return;
        }
        Matcher type = TYPE_ATTRIBUTE.matcher(xml);
        if (type.find()) {
            weight.setType(type.group(1));
        }
        weight.setValue(parseDouble(getXMLElementValue(xml, "Value")));
        weight.setWholeValue((int) parseDouble(getXMLElementValue(xml, "WholeValue")));
        weight.setFractionalValue(parseDouble(getXMLElementValue(xml, "FractionalValue")));
        weight.setMeasureType((int) parseDouble(getXMLElementValue(xml, "MeasureType")));
    }

    public static void parseWeight(WWWeight weight, String xml) {
        loadWeight(weight, xml);
    }

    public static void parseEnergyUnit(WWEnergyUnit unit, String xml) {
        unit.setName(getXMLElementValue(xml, "Name"));
        unit.setAbbreviation(getXMLElementValue(xml, "Abbreviation"));
        unit.setSymbol(getXMLElementValue(xml, "Symbol"));
        unit.setConversionFactor((float) parseDouble(getXMLElementValue(xml, "ConversionFactor")));
        unit.setUnitType((int) parseDouble(getXMLElementValue(xml, "UnitType")));
        unit.setMeasureType((int) parseDouble(getXMLElementValue(xml, "MeasureType")));
    }

    public static void parseWeightUnit(WWWeightUnit unit, String xml) {
        unit.setName(getXMLElementValue(xml, "Name"));
        unit.setAbbreviation(getXMLElementValue(xml, "Abbreviation"));
        unit.setSymbol(getXMLElementValue(xml, "Symbol"));
        unit.setConversionFactor((float) parseDouble(getXMLElementValue(xml, "ConversionFactor")));
        unit.setUnitType((int) parseDouble(getXMLElementValue(xml, "UnitType")));
        unit.setMeasureType((int) parseDouble(getXMLElementValue(xml, "MeasureType")));
    }

    /**
     * Reads MinAge, MaxAge and the MinWeight and MaxWeight MassMeasures.
     */
    public static void parseHealthyBMIRange(WWHealthyBMIRange range, String xml) {
        range.setMinAge((int) parseDouble(getXMLElementValue(xml, "MinAge")));
        range.setMaxAge((int) parseDouble(getXMLElementValue(xml, "MaxAge")));
        loadWeight(range.getMinWeight(), getXMLElement(xml, "MinWeight"));
        loadWeight(range.getMaxWeight(), getXMLElement(xml, "MaxWeight"));
    }

    // ****************************************************
    // Text
    // ****************************************************

    /**
     * The hand encoding of the form bodies: quote, plus, angle brackets, space and square
     * brackets become percent escapes; '&' and '=' are left as they are.
     */
    public static String urlEncode(String value) {
        return value.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E")
                .replace(" ", "%20").replace("[", "%5B").replace("]", "%5D");
    }

    /**
     * Writes every character above 127 as an HTML character reference, so "é" gives "&amp;#233;".
     */
    public static String encodeUnicode(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c > 127) {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the asset (UTF-8) and replaces each {key} of the map with String.valueOf(value),
     * null as "". Values go in as given, so callers encode them.
     */
    public static String fillTemplate(Context context, String assetPath, Map<String, Object> params) {
        String text;
        try {
            InputStream in = context.getAssets().open(assetPath);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read template " + assetPath, e);
        }
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                text = text.replace("{" + param.getKey() + "}", value == null ? "" : String.valueOf(value));
            }
        }
        return text;
    }

    /**
     * The referrer the services get from a screen: its controller name, by the screen's class
     * name.
     */
    public static String getReferrer(String className) {
        if (className == null) {
            return "";
        } else if (className.contains("Browse")) {
            return "PMBrowseItemController";
        } else if (className.contains("Calculator")) {
            return "PMFoodCalculatorController";
        } else if (className.contains("DailyTracker")) {
            return "PMTrackerController";
        }
        return "PMTrackerFoodDetailsController";
    }

    public static String getReferrer(Context context) {
        return getReferrer(context.getClass().getSimpleName());
    }

    // ****************************************************
    // Device
    // ****************************************************

    public static boolean arePlayServicesConnected(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Redraws the home screen widgets with the current badges.
     */
    public static void updateAppWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
        new AppWidget().onUpdate(context, manager, ids);
    }
}
