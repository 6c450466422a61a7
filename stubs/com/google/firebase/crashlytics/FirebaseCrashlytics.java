/*
 * Stand-in for Firebase Crashlytics, whose library is not served here and whose service cannot
 * be reached. Nothing is collected and no report is sent anywhere.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * The body is empty in this stub; Firebase Crashlytics turns crash report collection on or
     * off.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
