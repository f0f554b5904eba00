// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not on Maven Central).
// Nothing is reported.
package com.crashlytics.android;

public class Crashlytics {
    public static void logException(Throwable throwable) {
    }
}
