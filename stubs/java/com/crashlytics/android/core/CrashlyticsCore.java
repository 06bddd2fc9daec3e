// Stand-in for Fabric's CrashlyticsCore (com.crashlytics.sdk.android:crashlytics-core, not served here): holds its settings only.
package com.crashlytics.android.core;

/**
 * Stores only the disabled flag and starts no crash reporting.
 */
public class CrashlyticsCore {

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
