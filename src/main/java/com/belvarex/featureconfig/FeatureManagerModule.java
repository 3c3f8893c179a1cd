/*
 * Hands out one FeatureManager per module instance, created from the stored context on the first
 * call and reused after that.
 */
package com.belvarex.featureconfig;

import android.content.Context;

public class FeatureManagerModule {
    private FeatureManager featureManager;

    private Context context;

    public FeatureManagerModule(Context context) {
        this.context = context;
    }

    public FeatureManager provideFeatureManager() {
        if(featureManager == null) {
            featureManager = new FeatureManager(context);
        }
        return featureManager;
    }
}
