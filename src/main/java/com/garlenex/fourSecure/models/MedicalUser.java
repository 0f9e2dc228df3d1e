package com.garlenex.fourSecure.models;

import org.json.JSONObject;

/**
 * One healthcare user from an element of the MEDICAL_GET_USER "data" array; "name" is optional.
 */
public class MedicalUser {
    private String mName;

    public MedicalUser(JSONObject jsonObject) {
        mName = jsonObject.optString("name", "");
    }

    public String getmName() {
        return mName;
    }
}
