package com.dratanex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.mobile.nlnl.R;

/**
 * Dialog, keyboard and view helpers shared by the activities.
 */
public class UIUtil {

    /**
     * The jump list strip: "#" stands for the titles that sort before "A".
     */
    private static final String JUMP_LIST_LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Shrinks the view's text size, from maxTextSize down, until the text fits the view's width.
     * Does nothing while the view has no width yet.
     */
    public static void refitText(String text, Paint paint, TextView view, float maxTextSize) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width <= 0 || paint == null) {
            return;
        }
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > 1 && paint.measureText(text) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Sets the typeface on every TextView in the view's tree.
     */
    public static void setFont(View view, Typeface font) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), font);
            }
        }
    }

    /**
     * The view that holds the activity's content.
     */
    public static View getContentPanel(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static ProgressDialog showProgressDialog(Context context, String message) {
        return ProgressDialog.show(context, null, message, true);
    }

    public static void confirm(Context context, String title, String message, String okLabel, String cancelLabel,
            DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, onOk)
                .setNegativeButton(cancelLabel, onCancel)
                .show();
    }

    /**
     * OK and Cancel buttons; Cancel just closes the dialog.
     */
    public static void confirm(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        confirm(context, title, message, context.getString(R.string.ok), context.getString(R.string.cancel), onOk, null);
    }

    public static void confirmYesNo(Context context, String title, String message,
            DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        confirmYesNo(context, title, message, onYes, onNo, context.getString(R.string.yes), context.getString(R.string.no));
    }

    public static void confirmYesNo(Context context, String title, String message,
            DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo, String yesLabel, String noLabel) {
        confirm(context, title, message, yesLabel, noLabel, onYes, onNo);
    }

    public static void alert(Context context, String message) {
        alert(context, null, message, null);
    }

    public static void alert(Context context, String message, DialogInterface.OnClickListener onDismiss) {
        alert(context, null, message, onDismiss);
    }

    public static void alert(Context context, String title, String message) {
        alert(context, title, message, null);
    }

    /**
     * A message with an OK button; onDismiss, when given, runs on OK.
     */
    public static void alert(Context context, String title, String message, DialogInterface.OnClickListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.ok, onDismiss);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Shows the error and closes the activity once it is dismissed.
     */
    public static void fail(final Activity activity, String message) {
        alert(activity, activity.getString(R.string.error), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
    }

    /**
     * Asks whether to delete; onDelete runs on Delete.
     */
    public static void deleteAlertDialog(Context context, DialogInterface.OnClickListener onDelete) {
        deleteAlertDialogWithMessage(context, context.getString(R.string.areYouSureDelete), onDelete);
    }

    public static void deleteAlertDialogWithMessage(Context context, String message, DialogInterface.OnClickListener onDelete) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, onDelete)
                .show();
    }

    /**
     * Makes the first occurrence of linkText in the text clickable, with the extra styles over the
     * same range. The text is returned unchanged when linkText is not in it.
     */
    public static SpannableString addTextLink(SpannableString text, String linkText, ClickableSpan link, CharacterStyle... styles) {
        int start = text.toString().indexOf(linkText);
        if (start >= 0) {
            int end = start + linkText.length();
            text.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            for (CharacterStyle style : styles) {
                text.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    public static SpannableString addTextLink(String text, String linkText, ClickableSpan link) {
        return addTextLink(new SpannableString(text), linkText, link);
    }

    public static void vibrate(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(millis);
        }
    }

    /**
     * Fills the layout with one letter view per jump list entry. Each letter is tagged with its
     * index, which is also its section, and gets the touch listener.
     */
    public static void inflateAlphabeticalJumpList(LinearLayout layout, View.OnTouchListener listener, Context context) {
        layout.removeAllViews();
        for (int i = 0; i < JUMP_LIST_LETTERS.length(); i++) {
            TextView letter = new TextView(context);
            letter.setText(String.valueOf(JUMP_LIST_LETTERS.charAt(i)));
            letter.setGravity(Gravity.CENTER);
            letter.setTextColor(context.getResources().getColor(R.color.letter_default));
            letter.setBackgroundColor(context.getResources().getColor(R.color.letter_background_default));
            letter.setTag(i);
            letter.setOnTouchListener(listener);
            layout.addView(letter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /**
     * While the keyboard is shown the strip is shorter, so every other letter is hidden (made
     * transparent); they come back when it goes.
     */
    public static void resizeAlphabet(boolean keyboardShown, LinearLayout layout) {
        int color = layout.getContext().getResources().getColor(R.color.letter_default);
        for (int i = 1; i < layout.getChildCount(); i += 2) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(keyboardShown ? Color.TRANSPARENT : color);
            }
        }
    }

    /**
     * A new background resource brings its own padding; this keeps the view's padding.
     */
    public static void setBackgroundResourceRetainPadding(View view, int resId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    public static float convertDPToPixels(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * True when no child of the group is visible.
     */
    public static boolean areAllChildrenHidden(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }
}
