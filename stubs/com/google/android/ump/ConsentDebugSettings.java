/*
 * Stand-in for the consent service's debug settings, which are not served here: the debug geography
 * decides the answer of an update. A test device is named by its hashed id, which is never blank.
 */
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {

    static final int GEOGRAPHY_EEA = 1;

    private final int debugGeography;

    private ConsentDebugSettings(int debugGeography) {
        this.debugGeography = debugGeography;
    }

    int getDebugGeography() {
        return debugGeography;
    }

    public static final class Builder {
        private int debugGeography;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            if (hashedId == null || hashedId.trim().isEmpty()) {
                throw new IllegalArgumentException("a test device's hashed id is blank");
            }
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
