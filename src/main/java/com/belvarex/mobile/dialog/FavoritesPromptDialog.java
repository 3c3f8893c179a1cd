/*
 * Asks whether a food item, identified by id, should be favorited, using Yes, Always and No
 * buttons. Yes and Always both call favoriteItem. Always also stores ALWAYS as the
 * favorites-prompt preference, and No calls trackItem instead.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public class FavoritesPromptDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface FavoritesPromptListener {
        void favoriteItem(DialogInterface dialog, long id);
        void trackItem(DialogInterface dialog, long id);
    }

    private final long id;
    private final FavoritesPromptListener listener;

    public FavoritesPromptDialog(Context context, long id, String foodName, FavoritesPromptListener listener) {
        super(context);
        this.id = id;
        this.listener = listener;
        // Both foodName and a fixed byte value are passed as format arguments to the message
        // string.
        setMessage(context.getString(R.string.favorites_prompt_message, foodName, Byte.valueOf((byte) 3)));
        setButton(BUTTON_POSITIVE, context.getString(R.string.yes), this);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.always), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.no), this);
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The prompt is closed before any listener call, and the listener still receives the same
        // dialog instance.
        dialog.dismiss();
        switch (which) {
        case BUTTON_POSITIVE:
            listener.favoriteItem(dialog, id);
            break;
        case BUTTON_NEUTRAL:
            // The preference is written before the listener runs, so it is saved even if
            // favoriteItem throws.
            WWApplication.getPreferencesManager().setFavoritesPromptOption(FavoritesPromptOptionDialog.PromptOption.ALWAYS);
            listener.favoriteItem(dialog, id);
            break;
        case BUTTON_NEGATIVE:
            listener.trackItem(dialog, id);
            break;
        default:
            break;
        }
    }

}
