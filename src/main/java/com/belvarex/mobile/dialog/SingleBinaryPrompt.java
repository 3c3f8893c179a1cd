/*
 * Asks the user to open a Google Play store listing, in one of two forms chosen by the Feature
 * passed to newInstance. onCreate reads that feature and sets one of two flags. onCreateDialog
 * then builds either a prompt with Google Play and Later buttons or a forced dialog with only
 * Google Play. Each button stores the click time under "last_prompt" in a private preferences
 * file. Any other feature leaves both flags false, and the base fragment's dialog is used instead.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belvarex.featureconfig.Feature;
import com.belvarex.mobile.nlnl.R;

public class SingleBinaryPrompt extends DialogFragment {

    /**
     * Opened in onCreate, so the button listeners must only run after that.
     */
    private SharedPreferences singleBinaryPreferences;
    private boolean hasMigratePrompt;
    private boolean hasForcePrompt;

    private DialogInterface.OnClickListener googlePlayLauncher= new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvarex.mobile"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            //añade en el sharedPreference la hora de la ultima interaccion del usuario con el dialogo.
            singleBinaryPreferences.edit().putLong("last_prompt", System.currentTimeMillis()).apply();
        }
    };

    /**
     * Closes the prompt and records the time, so a later check can space out reminders.
     */
    private DialogInterface.OnClickListener dialogCancel= new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
            singleBinaryPreferences.edit().putLong("last_prompt", System.currentTimeMillis()).apply();
        }
    };

    /**
     * The feature goes into the fragment arguments, so it survives when the system recreates the
     * fragment.
     */
    public static SingleBinaryPrompt newInstance(Feature feature) {
        SingleBinaryPrompt singleBinaryPrompt = new SingleBinaryPrompt();
        Bundle bundle = new Bundle();
        bundle.putSerializable("feature", feature);
        singleBinaryPrompt.setArguments(bundle);
        return singleBinaryPrompt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleBinaryPreferences = getActivity().getSharedPreferences("single_binary_prompt_prefs", Context.MODE_PRIVATE);

        Feature feature = (Feature) getArguments().getSerializable("feature");
        // Only these two features set a flag; the forced dialog is chosen only when the migrate
        // flag is false.
        if (feature == Feature.APP_MIGRATE_PROMPT) {
            hasMigratePrompt = true;
        } else if (feature == Feature.APP_MIGRATE_FORCE) {
            hasForcePrompt = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (hasMigratePrompt) {
            return createMigrateDialog();
        } else if (hasForcePrompt) {
            return createForceDialog();
        }

        // Neither flag is set, so the default DialogFragment dialog is returned.
        return super.onCreateDialog(savedInstanceState);
    }

    private Dialog createMigrateDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.single_binary_conversion_daily_reminders_title)
                .setMessage(R.string.single_binary_conversion_daily_reminders_body)
                .setPositiveButton(R.string.google_play, googlePlayLauncher)
                .setNegativeButton(R.string.later, dialogCancel)
                .create();

        // As for the forced dialog, the fragment's own flag keeps back from closing it: only a button can.
        setCancelable(false);
        // A touch outside the dialog does not close it either.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private Dialog createForceDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.single_binary_conversion_deprecated_title)
                .setMessage(R.string.single_binary_conversion_deprecated_body)
                .setPositiveButton(R.string.google_play, googlePlayLauncher)
                .create();

        // The fragment sets its own cancelable flag on its dialog, so it is set here, not on the builder.
        setCancelable(false);
        // Taps outside the dialog are ignored as well, so the Google Play button is the only way
        // on.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

}
