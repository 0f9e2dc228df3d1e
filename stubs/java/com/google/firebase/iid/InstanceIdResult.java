/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): served only in AndroidX-era
 * versions, which do not fit android.support 28. Written from the app's caller
 * (fcm/CloudMessageManager).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
