package com.garlenex.fourSecure.drawerMenu.userinfo;

/**
 * The signed-in user's profile from USER_INFO; mDateFormat is the index of the chosen date format.
 */
public class UserInfo {
    public String mUserID;
    public String mDealerID;
    public String mMailAddress;
    public String mMobilePhone;
    public String mName;
    public int mDateFormat;

    public UserInfo(String userID, String dealerID, String mailAddress, String mobilePhone, String name, int dateFormat) {
        mUserID = userID;
        mDealerID = dealerID;
        mMailAddress = mailAddress;
        mMobilePhone = mobilePhone;
        mName = name;
        mDateFormat = dateFormat;
    }
}
