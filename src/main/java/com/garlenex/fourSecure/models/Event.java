/*
 * Plain data holder: string fields default to empty and the two media arrays to null. The helpers
 * derive media presence and counts from the arrays and split mTime at its first space.
 */
package com.garlenex.fourSecure.models;

import java.io.Serializable;

/**
 * One entry of the event list, passed between screens as a Serializable extra. mTime holds the
 * date and the time of day separated by a space.
 */
public class Event implements Serializable {

    /**
     * mMediaRequestType defaults to "0", the string form of MEDIA_REQUEST_TYPE_REQ_VIDEO.
     */
    public static final int MEDIA_REQUEST_TYPE_REQ_VIDEO = 0;
    public static final int MEDIA_REQUEST_TYPE_ALARM_VIDEO = 1;

    public String mEventType = "";
    public String mTime = "";
    public String mEventTime = "";
    public String mMediaType = "";
    public String mDeviceType = "";
    /**
     * Null unless set, unlike the string fields; hasImage, hasVideo and getImageCount treat null
     * as empty.
     */
    public String[] mJpg_list;
    public String[] mVideo_list;
    public String mArea = "";
    public String mZone = "";
    public String mName = "";
    public String mCIDSource = "";
    public String mMediaRequestType = "0";
    /**
     * Read state kept as text, "true" by default, not as a boolean.
     */
    public String mRead = "true";
    public String mID = "";
    public String mCaptureID = "";
    public boolean mIsCaptureID;
    public String mBaseID = "";
    public String mCidCode = "";
    public String mUser = "";
    public String mUserTrans = "";
    public String mCidTrans = "";
    public String mAreaTrans = "";
    public String mLatitude = "";
    public String mLongitude = "";
    public boolean mIsAlarm;

    public Event() {
    }

    /**
     * Stores each argument in its field as given, with no null checks; the arrays are kept by
     * reference, not copied.
     */
    public Event(String eventType, String time, String eventTime, String mediaType, String deviceType,
                 String[] jpgList, String[] videoList, String area, String zone, String name, String cidSource,
                 String mediaRequestType, String read, String id, String captureId, boolean isCaptureID,
                 String baseId, String cidCode, String user, String userTrans, String cidTrans, String areaTrans,
                 String latitude, String longitude, boolean isAlarm) {
        mEventType = eventType;
        mTime = time;
        mEventTime = eventTime;
        mMediaType = mediaType;
        mDeviceType = deviceType;
        mJpg_list = jpgList;
        mVideo_list = videoList;
        mArea = area;
        mZone = zone;
        mName = name;
        mCIDSource = cidSource;
        mMediaRequestType = mediaRequestType;
        mRead = read;
        mID = id;
        mCaptureID = captureId;
        mIsCaptureID = isCaptureID;
        mBaseID = baseId;
        mCidCode = cidCode;
        mUser = user;
        mUserTrans = userTrans;
        mCidTrans = cidTrans;
        mAreaTrans = areaTrans;
        mLatitude = latitude;
        mLongitude = longitude;
        mIsAlarm = isAlarm;
    }

    public boolean hasImage() {
        return mJpg_list != null && mJpg_list.length > 0;
    }

    public boolean hasVideo() {
        return mVideo_list != null && mVideo_list.length > 0;
    }

    /**
     * 0 for a null array as well as an empty one.
     */
    public int getImageCount() {
        return mJpg_list == null ? 0 : mJpg_list.length;
    }

    // The date part of mTime (before the space).
    public String date() {
        // For "A B" this gives "A". Only the first space splits, so "A B C" gives "A" here and "B
        // C" from time().
        int i = mTime.indexOf(' ');
        return i < 0 ? mTime : mTime.substring(0, i);
    }

    // The time-of-day part of mTime (after the space).
    public String time() {
        int i = mTime.indexOf(' ');
        // With no space in mTime, date() and time() both return the whole string.
        return i < 0 ? mTime : mTime.substring(i + 1);
    }
}
