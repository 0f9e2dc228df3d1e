/*
 * Holds app-wide integer codes, shared-preference key strings and camera-setting labels. Most
 * members are plain constants. The geo keys are built on each call from the MAC ID held in
 * GlobalInfo, so they differ per device. The CAM_SETTING labels are looked up through UIHelper
 * once, when the class is initialized. The nested Secure class groups the keys of sensitive
 * preferences and can list them together.
 */
package com.garlenex.fourSecure.helpers;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;

public class Constants {

    public static final int LOGIN_FROM_EDITTEXT = 0;
    public static final int LOGIN_FROM_FINGERPRINT = 1;

    /**
     * The item codes here and the setup-mode codes below reuse the values 0, 1 and 2, so an int
     * only has meaning once a caller knows which group it came from.
     */
    public static final int WIFI_SETUP_ITEM_HPGW = 0;
    public static final int WIFI_SETUP_ITEM_Z1 = 1;
    public static final int WIFI_SETUP_ITEM_VDP = 2;
    public static final int WIFI_SETUP_ITEM_R1 = 3;
    public static final int WIFI_SETUP_ITEM_R3 = 4;

    public static final int WIFI_SETUP_LOGIN = 0;
    public static final int WIFI_SETUP_ADD_CAM = 1;
    public static final int WIFI_SETUP_EDIT_CAM = 2;

    public static final int CAM_TYPE_Z_SERIES = 2;
    public static final int CAM_TYPE_VDP = 3;
    public static final int CAM_TYPE_R1 = 4;
    public static final int CAM_TYPE_R3 = 5;
    public static final int CAM_NOT_CLIMAX = 6;

    public static final int P2P_KEEP_ALIVE_TIMEOUT = 60;
    public static final int P2P_SESSION_KICK_PERIOD = 20 * 1000; // 20 second

    /**
     * Levels rise from 0 for suspended to 3 for the top tier, so levels can be compared by order.
     */
    public static final int VOUCHER_LEVEL_SUSPEND = 0;
    public static final int VOUCHER_LEVEL_BASIC = 1;
    public static final int VOUCHER_LEVEL_PREMIUM = 2;
    public static final int VOUCHER_LEVEL_PREMIUM_PLUS = 3;

    public static final String ISENCRYPTED = "_isEncrypted";

    /**
     * The key is the prefix plus the current MAC ID with every colon removed, so a MAC ID of
     * 00:11:22 gives the prefix followed by 001122. The key follows whatever GlobalInfo holds at
     * call time, so reads and writes must happen while the same device is current.
     */
    public static String getSharePreKeyGeoLatKey() {
        return ("com.sonisafe.nt_geo_lat_"+GlobalInfo.INSTANCE.getSMacID()).replace(":", "");
    }

    public static String getSharePreKeyGeoLongKey() {
        return ("com.sonisafe.nt_geo_long_"+GlobalInfo.INSTANCE.getSMacID()).replace(":", "");
    }

    public static String getSharePreKeyGeoRadiusKey() {
        return ("com.sonisafe.nt_geo_Radius_"+GlobalInfo.INSTANCE.getSMacID()).replace(":", "");
    }

    public static String getShareIsBioLoginActived() {
        return "com.sonisafe.nt_loginActive";
    }
    /**
     * Same string as Secure.getSharedPrefKeyUserName, so both name one preference entry.
     */
    public static String getSharedPrefKeyUserName() {
        return "com.sonisafe.nt_username";
    }
    public static String getSharedPrefKeySpinnerFragment() {
        return "com.sonisafe.nt_z1home_spinnerfragment";
    }
    public static String getSharedPrefKeyRememberUserCheckboxState() {
        return "com.sonisafe.nt_rememberme";
    }
    public static String getSharedPreKeyLoginType() { return "com.sonisafe.nt_logintype"; }
    public static String getSharedPrefKeyStartupPage() { return "com.sonisafe.nt_startuppage"; }

    /**
     * Keys of sensitive preferences; any key added here must also be added to
     * getAllSecureSharedPrefKeys to be included in the list.
     */
    public static class Secure {
        public static String getSharedPrefKeyUserID() {
            return "com.sonisafe.nt_userid";
        }
        public static String getSharedPrefKeyLastLoginUserName() { return "com.sonisafe.nt_lastloginusername"; }
        public static String getSharedPrefKeyPassword() {
            return "com.sonisafe.nt_password";
        }
        public static String getSharedPreKeyFingerprintBindingUserID() {
            return "com.sonisafe.nt_fingerprint_bindinguser";
        }
        public static String getSharePreKeyFingerprintBindingUserLoginInfo() {
            return "com.sonisafe.nt_fingerprint_bindinguser_logininfo";
        }
        public static String getSharePreKeyMacID() {
            return "com.sonisafe.nt_MacID";
        }

        public static String getSharedPrefKeyUserName() {
            return "com.sonisafe.nt_username";
        }

        /**
         * Builds a new array of the seven keys on each call, including the user-name key that the
         * outer class also returns.
         */
        public static String[] getAllSecureSharedPrefKeys() {
            String[] keys = {getSharedPrefKeyUserName(), getSharedPrefKeyUserID(),
                    getSharedPrefKeyPassword(), getSharedPreKeyFingerprintBindingUserID(),
                    getSharePreKeyFingerprintBindingUserLoginInfo(), getSharePreKeyMacID(),
                    getSharedPrefKeyLastLoginUserName()};
            return keys;
        }
    }

    /**
     * Callers switch on these request codes in onRequestPermissionsResult; each value differs, so
     * the requests can be told apart.
     */
    public static final int PERMISSION_REQUEST_CODE_AUDIO_RECORD = 100;
    public static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 200;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 300;
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 400;

    /**
     * These labels are fetched once, when Constants is first initialized, and keep the strings
     * UIHelper returned at that time. The int constants above are compile-time constants that Java
     * inlines, so reading only those does not trigger this lookup.
     */
    public static final String CAM_SETTING_DEVICE_NAME = UIHelper.INSTANCE.getResString(R.string.v2_de_name);
    public static final String CAM_SETTING_VIDEO_ADJUSTMENT = UIHelper.INSTANCE.getResString(R.string.v2_cm_hd_video_adjustment);
    public static final String CAM_SETTING_SPEAKER_VOLUME = UIHelper.INSTANCE.getResString(R.string.v2_hd_chime_volume);
    public static final String CAM_SETTING_MOTION_DETECTED = UIHelper.INSTANCE.getResString(R.string.v2_cm_motion_detection);
    public static final String CAM_SETTING_SD_CARD_RECORDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_setting_sdrecording);
    public static final String CAM_SETTING_DOORLOCK_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_doorlock_binding);
    public static final String CAM_SETTING_ROLLER_SHUTTER_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_roller_shutter_binding);
    public static final String CAM_SETTING_TIMEZONE = UIHelper.INSTANCE.getResString(R.string.v2_hd_timezone);
    public static final String CAM_SETTING_WIFI_SETUP = UIHelper.INSTANCE.getResString(R.string.v2_wifi_setup);

    public static final int Z1_PANIC_BEEP_DURATION_SECS = 180;
}
