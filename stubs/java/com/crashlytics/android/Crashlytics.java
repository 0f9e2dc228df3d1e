/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android): not served by Maven Central. No-op, with
 * only the member the app calls (MainActivity).
 */
package com.crashlytics.android;

public class Crashlytics {

    /** Crash reports are not sent anywhere here, so the user name is not kept. */
    public static void setUserName(String name) {
    }
}
