package com.belvarex.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.ImageServiceSaveCall;
import com.belvarex.mobile.net.call.TrackerServiceCall;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the screens: tracking the cards of the add screens, the error dialogs and the
 * serving and text helpers.
 */
public class ActivityUtil {

    /**
     * What CardItem.track returns when the entry was queued because there is no connection.
     */
    private static final int TRACKED_OFFLINE = 6060;

    /**
     * Thumbnails are fetched at 216x216 and the large photo at 800x800, as the cards and the image
     * dialog do.
     */
    private static final int THUMBNAIL_SIZE = 216;
    private static final int LARGE_SIZE = 800;

    private static final DecimalFormat WEIGHT_FORMAT = new DecimalFormat("#.##");

    /**
     * Tracks every card and reports the batch to analytics. Online, all cards go to the server in
     * one SetTrackerEntries call, whose reply is the new tracker day and week; with the legacy
     * tracker service (or offline) each card is tracked on its own (queued when offline), and the
     * tracker day and week are fetched again if anything went to the server. Runs off the main
     * thread.
     *
     * @param referringClass the screen the cards were tracked from, sent as the referrer
     * @param itemsTrackedWhileOffline reported as such even when every card went online
     */
    public static void trackAllCards(Context context, String referringClass, List<CardItem> cards,
            Omniture.PathTakenToTrack pathTaken, Omniture.TabSelectionType tabSelection,
            boolean itemsTrackedWhileOffline) throws IOException {
        Omniture.TrackerBatch batch = new Omniture.TrackerBatch();
        boolean offline = itemsTrackedWhileOffline;
        boolean online = false;
        if (!LocaleUtil.useLegacyTrackerService(context) && EnvUtil.hasConnectivity(context)) {
            new TrackerServiceCall(context).setTrackerEntries(cards);
            for (CardItem card : cards) {
                card.logOmniture(batch);
            }
            WWApplication.getOmniture().trackAddToTrackerEvent(batch, pathTaken, tabSelection, offline);
            return;
        }
        for (CardItem card : cards) {
            if (card.track(context, referringClass) == TRACKED_OFFLINE) {
                offline = true;
            } else {
                online = true;
            }
            card.logOmniture(batch);
        }

        if (online) {
            DateEntry params = new DateEntry();
            params.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
            params.Referrer = "PMTrackerController";
            WWWebServices.GetTrackerDay(params);
            WWWebServices.GetLightTrackerWeek(params);
        }

        WWApplication.getOmniture().trackAddToTrackerEvent(batch, pathTaken, tabSelection, offline);
    }

    /**
     * Tells the user why an operation failed: no connection, a network error or a server error.
     */
    public static void showDialogForException(Context context, Throwable exception) {
        int message;
        if (exception instanceof NoConnectionException || exception instanceof NoConnectivityException) {
            message = R.string.noInternet;
        } else if (exception instanceof IOException) {
            message = R.string.networkErrorMessage;
        } else {
            message = R.string.serverErrorMessage;
        }
        UIUtil.alert(context, context.getString(message));
    }

    /**
     * The server error dialog, built but not shown.
     */
    public static AlertDialog serverErrorDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.serverError)
                .setMessage(R.string.serverErrorMessage)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static void genericErrorDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(R.string.serverErrorMessage)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Reads the alphabet groups of a jump list: groups are separated by commas, and the first
     * character of a group is its key. "#,AÄ,B" gives # -> [#], A -> [A, Ä], B -> [B], in that
     * order.
     */
    public static Map<Character, List<Character>> getAlphaCharacters(String alphabet) {
        Map<Character, List<Character>> groups = new LinkedHashMap<Character, List<Character>>();
        for (String group : alphabet.split(",")) {
            group = group.trim();
            if (group.length() == 0) {
                continue;
            }
            List<Character> chars = new ArrayList<Character>(group.length());
            for (int i = 0; i < group.length(); i++) {
                chars.add(group.charAt(i));
            }
            groups.put(group.charAt(0), chars);
        }
        return groups;
    }

    /**
     * Shows the meal photo of the item named by the intent extras "&lt;package&gt;.id" and
     * "&lt;package&gt;.express": the stored copy when there is one, else the one the image service
     * has at that size.
     */
    public static void fillImage(ImageView view, Intent intent, Context context, boolean large) {
        long id = intent.getLongExtra(context.getPackageName() + ".id", 0);
        boolean isExpress = intent.getBooleanExtra(context.getPackageName() + ".express", false);
        if (WWApplication.getImageManager().hasImage(id)) {
            view.setImageBitmap(WWApplication.getImageManager().getImage(id));
        } else {
            int size = large ? LARGE_SIZE : THUMBNAIL_SIZE;
            new ImageServiceSaveCall(context).setMealImage(isExpress, id, size, size, view);
        }
    }

    /**
     * How far the drawing position lies from the text's left edge for the alignment: 0 for LEFT,
     * half the width for CENTER, the width for RIGHT.
     */
    public static float getTextXOffset(String text, Paint paint, Paint.Align align) {
        float width = paint.measureText(text);
        if (align == Paint.Align.CENTER) {
            return width / 2;
        }
        return align == Paint.Align.RIGHT ? width : 0;
    }

    /**
     * Draws the text with its left edge at x, whatever the alignment.
     */
    public static void drawText(Canvas canvas, String text, float x, float y, Paint paint, Paint.Align align) {
        paint.setTextAlign(align);
        canvas.drawText(text, x + getTextXOffset(text, paint, align), y, paint);
    }

    /**
     * The time of the last update relative to now, e.g. "5 minutes ago".
     */
    public static CharSequence getLastUpdatedText(Context context, Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * A serving with its amount first, e.g. "1/2 cup, chopped (120 g)".
     */
    public static String getServingsStringWithNumber(Context context, String portionSize, String portionName,
            String preparationStyle, double weight, String weightType, int showWeight, boolean isSetPoints) {
        String serving = getServingsString(context, portionName, preparationStyle, weight, weightType, showWeight,
                isSetPoints);
        return StringUtil.isEmpty(portionSize) ? serving : portionSize + " " + serving;
    }

    /**
     * A serving without its amount: the portion name, the preparation style after a comma and the
     * weight in brackets when the portion asks to show it (not for set points).
     */
    public static String getServingsString(Context context, String portionName, String preparationStyle,
            double weight, String weightType, int showWeight, boolean isSetPoints) {
        StringBuilder sb = new StringBuilder(portionName == null ? "" : portionName.trim());
        if (!StringUtil.isEmpty(preparationStyle)) {
            sb.append(", ").append(preparationStyle.trim());
        }
        if (showWeight != 0 && weight > 0 && !isSetPoints) {
            sb.append(" (").append(WEIGHT_FORMAT.format(weight));
            if (!StringUtil.isEmpty(weightType)) {
                sb.append(' ').append(weightType.trim());
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
