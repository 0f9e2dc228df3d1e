/*
 * Holds one health reading parsed from a JSON object, with the device class string deciding which
 * keys are read. User and name are optional. Each device-specific key is read with getString, so a
 * missing key throws, and the catch then ends parsing with the remaining fields left null. The
 * class device_type.bgpm fills both the blood-pressure fields and the glucose fields.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Measurement {
    private String mUser;
    private String mName;

    private String mSystolic;
    private String mDiastolic;
    private String mPulse;
    private String mBp_Data;

    private String mGlucose_type;
    private String mGlucose;
    private String mBg_Data;

    private String mTemperature;
    private String mTemperatureLatestDate;

    private String mWeight;
    private String mBMI;
    private String mWeightLatestDate;

    private String mRp_date;

    private String mTakenLatestDate;


    /**
     * The raw JSON object is kept as received.
     */
    private JSONObject mJsonData;

    public String mDebugString = "";

    private Timer mWaitForCommandFinishTimer;
    public int mUserInteractedTimesLeft = 0;
    public boolean mShouldUpdate = true;

    /**
     * For example, a bpm reading that lacks pulse keeps systolic and diastolic but leaves mPulse
     * and mBp_Data null. Only JSONException is caught, so a null deviceClass throws
     * NullPointerException to the caller.
     */
    public Measurement(JSONObject jsonObject, String deviceClass) {
        mJsonData = jsonObject;
        try {
            if(mJsonData.has("user"))
                mUser = mJsonData.getString("user");
            if(mJsonData.has("name"))
                mName = mJsonData.getString("name");
            // The BP and BG checks are independent, so a device_type.bgpm reading goes through
            // both blocks.
            if(isBPDevice(deviceClass)) {
                mSystolic= mJsonData.getString("systolic");
                mDiastolic = mJsonData.getString("diastolic");
                mPulse = mJsonData.getString("pulse");
                mBp_Data = mJsonData.getString("bp_datetime");
            }
            if(isBGDevice(deviceClass)) {
                mGlucose_type = mJsonData.getString("glucose_ty");
                mGlucose = mJsonData.getString("glucose");
                mBg_Data = mJsonData.getString("bs_datetime");
            }
            // Uses case-sensitive equals, unlike the case-insensitive checks in isBPDevice and
            // isBGDevice.
            if(deviceClass.equals("device_type.ear_thermometer")) {
                mTemperature = mJsonData.getString("body_temperature");
                mTemperatureLatestDate = mJsonData.getString("tp_datetime");
            }

            if(deviceClass.equals("device_type.weight_scale")) {
                mWeight = mJsonData.getString("weight");
                mBMI = mJsonData.getString("bmi");
                mWeightLatestDate = mJsonData.getString("wh_datetime");
            }

            if(deviceClass.equals("device_type.pvt")) {
                mTakenLatestDate = mJsonData.getString("pvt_datetime");
            }

        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }
    }

    /**
     * True for bpm and bgpm in any letter case; for example, DEVICE_TYPE.BPM also matches.
     */
    boolean isBPDevice(String psDeviceClass) {
        if((psDeviceClass.compareToIgnoreCase("device_type.bpm") == 0) ||
                (psDeviceClass.compareToIgnoreCase("device_type.bgpm") == 0))
            return true;
        else
            return false;
    }

    /**
     * True for bgm and bgpm in any letter case.
     */
    boolean isBGDevice(String psDeviceClass) {
        if((psDeviceClass.compareToIgnoreCase("device_type.bgm") == 0) ||
                (psDeviceClass.compareToIgnoreCase("device_type.bgpm") == 0))
            return true;
        else
            return false;
    }





    /**
     * Only user and name can be changed after construction.
     */
    public void setmUser(String mUser) {
        this.mUser = mUser;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getmUser() {
        return mUser;
    }

    public String getmName() {
        return mName;
    }

    /**
     * Each reading getter returns null when the device class did not include that value or parsing
     * stopped before reaching it.
     */
    public String getmSystolic() {
        return mSystolic;
    }

    public String getmDiastolic() {
        return mDiastolic;
    }

    public String getmPulse() {
        return mPulse;
    }

    public String getmBp_Data() {
        return mBp_Data;
    }

    public String getmGlucose_type() {
        return mGlucose_type;
    }

    public String getmGlucose() {
        return mGlucose;
    }

    public String getmBg_Data() {
        return mBg_Data;
    }

    public String getmTemperature() {
        return mTemperature;
    }

    public String getmTemperatureLatestDate() {
        return mTemperatureLatestDate;
    }


    public String getmWeight() {
        return mWeight;
    }

    public String getmWeightLatestDate() {
        return mWeightLatestDate;
    }


    public String getmBMI() {
        return mBMI;
    }


    public String getmTakenLatestDate() {
        return mTakenLatestDate;
    }
}
