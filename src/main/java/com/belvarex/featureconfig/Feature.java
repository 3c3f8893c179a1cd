package com.belvarex.featureconfig;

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
            String upperName = name.toUpperCase();
            for (Feature feature : values()) {
                if (feature.name().equals(upperName)) {
                    return feature;
                }
            }
        }
        return null;
    }
}
