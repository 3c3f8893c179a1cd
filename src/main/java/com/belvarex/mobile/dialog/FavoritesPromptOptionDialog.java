/*
 * Lets the user pick one favorites-prompt mode from a single-choice list held in an inner
 * AlertDialog, which this Dialog forwards show and dismiss to. List rows are built from
 * PromptOption.values() in order, so a row index equals the enum ordinal: the ordinal preselects
 * the default row and values()[which] maps the tap back. Labels come from string resources through
 * the application instance.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public class FavoritesPromptOptionDialog extends Dialog implements DialogInterface.OnClickListener {
    
    public enum PromptOption {
        OFF, ASK, ALWAYS;

        /**
         * The label is resolved on every call, so it follows the current resources. The default
         * branch lets str be definitely assigned, since the switch covers all three constants.
         */
        @Override public String toString() {
            String str;
            switch (this) {
            case OFF: str = WWApplication.getInstance().getString(R.string.off); break;
            case ASK: str = WWApplication.getInstance().getString(R.string.ask); break;
            case ALWAYS: str = WWApplication.getInstance().getString(R.string.always); break;
            default: throw new EnumConstantNotPresentException(PromptOption.class, name());
            }
            return str;
        }
        
        /**
         * Maps a stored int back by ordinal; a value outside 0..2 throws
         * ArrayIndexOutOfBoundsException, and reordering the constants would change what stored
         * ints mean.
         */
        public static PromptOption from(int option) {
            return values()[option];
        }
        
        public static String[] toStringArray() {
            PromptOption[] options = values();
            String[] array = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                array[i] = options[i].toString();
            }
            return array;
        }
    }
    
    private final AlertDialog dialog;
    private final OnPromptOptionSetListener listener;
    
    public FavoritesPromptOptionDialog(Context context, OnPromptOptionSetListener listener, PromptOption defaultOption) {
        super(context);
        this.listener = listener;

        dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(PromptOption.toStringArray(), defaultOption.ordinal(), this)
                .create();
    }
    
    @Override public void dismiss() {
        dialog.dismiss();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The row index equals the ordinal because toStringArray walks values() in the same order.
        listener.onPromptOptionSet(PromptOption.values()[which]);
        dialog.dismiss();
    }

    @Override public void show() {
        dialog.show();
    }

    public interface OnPromptOptionSetListener {
        void onPromptOptionSet(PromptOption option);
    }
    
}
