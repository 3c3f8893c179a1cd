package com.belvarex.featureconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.dratanex.util.DeviceUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FeatureManager periodically downloads a configuration file that contains feature roll out
 * percentages and is responsible for determining if a feature is active for a user given a certain
 * user identifier.
 * The implementing app is responsible for creating an instance of this class, setting the user
 * identifier and querying for features.
 */
public class FeatureManager {

    private static final String TAG = FeatureManager.class.getSimpleName();

    /**
     * The map containing the feature configurations, the key being the feature and the value being
     * the feature configuration.
     */
    private Map<Feature, FeatureConfig> configMap;

    /**
     * The unique user identifier used to roll out a feature for a certain subset of users.
     */
    private String userIdentifier;

    private Context context;

    public FeatureManager(Context context) {
        this.context = context;
    }

    private SharedPreferences getConfigPrefs() {
        return context.getSharedPreferences(FeatureManager.class.getName() + "-config", Context.MODE_PRIVATE);
    }

    private SharedPreferences getOverridePrefs() {
        return context.getSharedPreferences(FeatureManager.class.getName() + "-override", Context.MODE_PRIVATE);
    }

    public boolean shouldUpdate() {
        long lastUpdate = getConfigPrefs().getLong("lastUpdate", 0);
        return System.currentTimeMillis() - lastUpdate >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Downloads an updated configuration file, ensures that this does not occur more than once every
     * 24 hours.
     */
    public void updateConfiguration() {
        long lastUpdate = getConfigPrefs().getLong("lastUpdate", 0);
        if (System.currentTimeMillis() - lastUpdate >= DateUtils.DAY_IN_MILLIS) {
            getConfigPrefs().edit().putLong("lastUpdate", System.currentTimeMillis()).commit();
            OkHttpClient client = new OkHttpClient();
            String serviceUrl = getConfigServiceUrl();
            Request request = new Request.Builder().url(serviceUrl).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    getConfigPrefs().edit().putString("config", response.body().string()).commit();
                    // Force a reload of the config.
                    synchronized (this) {
                        configMap = null;
                    }
                } else {
                    response.body().close();
                    Log.e(FeatureManager.class.getSimpleName(), "Could not update configuration, bad response from server: " + response);
                }
            } catch (IOException e) {
                Log.e(FeatureManager.class.getSimpleName(), "Could not download new configuration", e);
            }
        }
    }

    /**
     * Ensures that the feature configuration has been loaded.
     */
    protected synchronized void ensureConfigMap() {
        if (configMap == null) {
            // Load the configuration
            String json = getConfigPrefs().getString("config", null);
            if (json == null) {
                json = getDefaultConfiguration();
            }
            configMap = new HashMap<Feature, FeatureConfig>();
            try {
                JSONArray config = new JSONObject(json).optJSONArray("config");
                for (int i = 0; i < config.length(); i++) {
                    JSONObject node = config.getJSONObject(i);
                    String featureName = node.optString("key");

                    LogIt.d(this, "Finding featureName = " + featureName);
                    Feature feature = Feature.find(featureName);

                    if (feature != null) {
                        int rollout = node.optInt("value", 0);
                        FeatureConfig featureConfig = new FeatureConfig(feature, rollout);
                        configMap.put(feature, featureConfig);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not load feature config", e);
            }
        }
    }

    /**
     * Set the unique user identifier used to roll out a feature for a certain subset of users.
     *
     * @param userIdentifier the unique user identifier
     */
    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
        if (userIdentifier != null) {
            getConfigPrefs().edit().putString("identifier", userIdentifier).commit();
        } else {
            getConfigPrefs().edit().remove("identifier").commit();
        }
        getOverridePrefs().edit().clear().commit();
    }

    public String getUserIdentifier() {
        if (userIdentifier == null) {
            userIdentifier = getConfigPrefs().getString("identifier", getDefaultIdentifier());
        }
        return userIdentifier;
    }

    protected String getDefaultIdentifier() {
        return DeviceUtil.getUDID(context);
    }

    protected String getDefaultConfiguration() {
        String defaultConfiguration = "";
        try {
            defaultConfiguration = IOUtil.readAsString(context.getAssets().open("featureconfig/defaultconfiguration.json"));
        } catch (IOException e) {
            Log.e(FeatureManager.class.getSimpleName(), "Could not load default configuration", e);
        }
        return defaultConfiguration;
    }

    /**
     * Determines if a feature is active for a user.
     *
     * @param feature the feature for wich it should be determined if it is active for the user
     * @return true if the feature is active, otherwise false
     */
    public boolean hasFeature(Feature feature) {
        ensureConfigMap();
        if (getOverridePrefs().contains(feature.name())) {
            return getOverridePrefs().getBoolean(feature.name(), false);
        } else {
            FeatureConfig config;
            synchronized (this) {
                ensureConfigMap();
                config = configMap.get(feature);
            }
            return config != null && config.hasFeature(getUserIdentifier());
        }
    }

    private String getConfigServiceUrl() {
        return context.getString(R.string.config_url);
    }
}
