/*
 * Decides from two feature flags whether to show a migration prompt or a forced-migration prompt
 * as a dialog fragment. Both prompts are added under one fragment tag. promptIsShowing looks up
 * that tag, so a second prompt is not stacked on one already shown.
 */
package com.belvarex.mobile.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;

import com.belvarex.featureconfig.Feature;
import com.belvarex.featureconfig.FeatureManager;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.SingleBinaryPrompt;

public class SingleBinaryManager {
    private FragmentManager fragmentManager;
    private SharedPreferences singleBinaryPreferences;

    public SingleBinaryManager(Context context, FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        singleBinaryPreferences = context.getSharedPreferences("single_binary_prompt_prefs", Context.MODE_PRIVATE);
    }

    public void showBinaryPrompt() {
        final FeatureManager featureManager = WWApplication.getFeatureManager();
        // The force prompt also shows when the migrate prompt is enabled but held back by
        // shouldShowPrompt, unless a prompt is already showing.
        if (featureManager.hasFeature(Feature.APP_MIGRATE_PROMPT) && shouldShowPrompt()) {
            showMigratePrompt();
        } else if (featureManager.hasFeature(Feature.APP_MIGRATE_FORCE) && !promptIsShowing()) {
            showForcePrompt();
        }
    }

    private void showMigratePrompt() {
        final SingleBinaryPrompt prompt = SingleBinaryPrompt.newInstance(Feature.APP_MIGRATE_PROMPT);
        showPromptAllowingStateLoss(prompt);
    }

    private void showForcePrompt() {
        final SingleBinaryPrompt forcePrompt = SingleBinaryPrompt.newInstance(Feature.APP_MIGRATE_FORCE);
        showPromptAllowingStateLoss(forcePrompt);
    }

    /**
     * commitAllowingStateLoss lets this run after the host has saved its state, instead of
     * throwing. The cost is that the added prompt may be lost when that state is restored.
     */
    private void showPromptAllowingStateLoss(Fragment forcePrompt) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(forcePrompt, "single_binary_prompt");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private boolean shouldShowPrompt() {
        // A missing timestamp reads as 0, so the first check passes. After that, the migrate
        // prompt waits until a full DAY_IN_MILLIS has passed since the stored time.
        final long lastPrompt = singleBinaryPreferences.getLong("last_prompt", 0l);
        return !promptIsShowing() && System.currentTimeMillis() - lastPrompt >= DateUtils.DAY_IN_MILLIS;
    }

    public boolean promptIsShowing() {
        return fragmentManager.findFragmentByTag("single_binary_prompt") != null;
    }
}
