package com.belvarex.featureconfig;

import java.util.Random;

public class FeatureConfig {

    private Feature feature;

    private int rolloutPercentage;

    public FeatureConfig(Feature feature, int rolloutPercentage) {
        this.rolloutPercentage = rolloutPercentage;
        this.feature = feature;
    }

    public boolean hasFeature(String userIdentifier) {
        return roll(feature.name(), userIdentifier);
    }

    private boolean roll(String... seeds) {
        // Combine all seeds into a single string.
        StringBuilder builder = new StringBuilder();
        for (String s : seeds) {
            builder.append(s);
        }
        // Seed the random generator with the hash of the seeds.
        Random random = new Random();
        random.setSeed(builder.toString().hashCode());

        // Roll and return.
        return random.nextInt(100) + 1 <= rolloutPercentage;
    }
}
