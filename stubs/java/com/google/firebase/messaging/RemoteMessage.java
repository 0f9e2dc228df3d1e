/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): served only in
 * AndroidX-era versions, which do not fit android.support 28. Written from the app's caller
 * (fcm/MyFirebaseMessagingService).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message, made from the extras of the intent that delivers it: "google.message_id",
 * "google.sent_time", "google.ttl", "google.priority" ("high" or "normal") and "from" describe
 * the message; every other key is a data entry.
 */
public class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle mBundle;
    private Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public Map<String, String> getData() {
        if (mData == null) {
            mData = new HashMap<>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.equals("from")
                        && !key.equals("collapse_key")) {
                    mData.put(key, (String) value);
                }
            }
        }
        return mData;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public long getSentTime() {
        try {
            return Long.parseLong(String.valueOf(mBundle.get("google.sent_time")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getTtl() {
        try {
            return Integer.parseInt(String.valueOf(mBundle.get("google.ttl")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getPriority() {
        String priority = mBundle.getString("google.priority");
        if ("high".equals(priority)) {
            return PRIORITY_HIGH;
        } else if ("normal".equals(priority)) {
            return PRIORITY_NORMAL;
        }
        return PRIORITY_UNKNOWN;
    }
}
