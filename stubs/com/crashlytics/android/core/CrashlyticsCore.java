package com.crashlytics.android.core;

/**
 * Stand-in for Crashlytics' CrashlyticsCore (a crash-reporting service, served by no registry):
 * the builder the app configures; nothing is reported anywhere.
 */
public final class CrashlyticsCore {

    public static final class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
