/*
 * Lists the feature keys a configuration name can resolve to, matched without regard to case.
 */
package com.belvarex.featureconfig;

import java.util.Locale;

public enum Feature {
    SETTINGS_ABOUT_LABEL,
    HOLISTIC_DASHBOARD,
    TRACKING,
    MEAL_BUILDER,
    HOLISTIC_ASSESSMENT,
    RECIPE_BUILDER,
    APP_MIGRATE_PROMPT,
    APP_MIGRATE_FORCE;

    public static Feature find(String name) {
        if (name != null) {
            // Locale.ROOT keeps case folding the same on every device locale; a null or unmatched
            // name returns null.
            String upperName = name.toUpperCase(Locale.ROOT);
            for (Feature feature : values()) {
                if (feature.name().equals(upperName)) {
                    return feature;
                }
            }
        }
        return null;
    }
}
