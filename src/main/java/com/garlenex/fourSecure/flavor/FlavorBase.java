/*
 * Holds the default feature switches, layout choices, limits and screen factories that the app
 * asks the active build variant for. A subclass overrides single methods to change one behaviour
 * and inherits the rest. Most methods return constants. A few read shared state from GlobalInfo at
 * call time: the XML version, the firmware version string and the master-user flag. The
 * camera-settings builders gate entries on both GlobalInfo and the instance returned by
 * FlavorFactory. They return a new array on each call, ordered as the entries are added. A small
 * numeric-aware comparer decides whether the firmware is recent enough for tag groups.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicDefaultFragment;
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumDefaultFragment;
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusDefaultFragment;
import com.garlenex.fourSecure.haTab.device.deviceDetail.WssDetailFragment;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.homeTab.ModeChangeFragment;
import com.garlenex.fourSecure.mainfragment.FourDoorClimaxMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.models.EncodeType;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.CountryCode;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class has no fields, so each answer is computed fresh on every call, and a subclass changes
 * only the methods it overrides.
 */
public class FlavorBase {

    // Login
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    public boolean isEnableIncomingCalltoggle() {return true;};

    /**
     * The pin layout, pinCodeCheckType and pincodeDigits go together; FlavorDeFlavor overrides all
     * three at once, switching to the second layout, type 0 and six digits.
     */
    public int pinCodeLayoutResourceID() {return R.layout.fragment_pin_code;};

    public int pinCodeCheckType() {return 1;};

    public int pincodeDigits() {return 4;};

    public boolean isShowServiceAndPayment(){return false;};

    public boolean isShowChangePlanButton(){return false;};

    public boolean isStopNotifyInForeground() {return false;};

    public boolean isShowPanelNameAtSettings() {return false;};

    public boolean isShowTimeZone() {return false;};

    public boolean isShowNewUser() {return true;};

    public int newUserDigits() {return 0;};

    public boolean isEnableServicePlanLevel() {return false;};

    public boolean isRuleTriggerAlarm_Secom() {return false;};

    public boolean isShowInstallerLogin_Secom() {return false;};

    public boolean isRuleTriggerAlarm_SSAM() {return false;};

    public boolean isShowCCTV_Sp() {return false;};

    public boolean isHideLockinAutomation() {return false;};

    public boolean isShowAnnouncement_Secom() {return false;};

    public boolean isShowPhoneNumber_ntact() {return false;};

    public boolean isEnableUserAccountLimit() {return true;};

    public boolean isEnableSingleAccountMultiplePanels() {return false;};

    public boolean isHideAccountList() {return false;};

    public boolean isHideIPCamAddButton_el() {return false;};

    public boolean isDafaultIPCamTab() {return true;};

    public boolean isShowInstallerPasscode() {return false;};

    public boolean isCam_Full_View_CheckR1R3() {
        return false;
    }

    public boolean isEnableMotionDetected() {return false;};

    public boolean isEnableR3SDRecord() { return false; };

    public boolean isCheckContainsSpecialCharException() {return false;};

    public boolean isShowGSMInfoInHomeTab() {return false;};

    public boolean isEnableZSeriesSDRecord() {return false;};

    public boolean isUsingDefaultMacPrefix() {return true;};

    public Fragment getWSSDetailFragment(String deviceid) {

        return WssDetailFragment.Companion.newInstance(deviceid);
    }

    public ModeChangeFragment getModeChangeFragment() {
        return ModeChangeFragment.newInstance();
    }

    public boolean isReplaceP2PtoRelay() {return true;};

    public boolean isReplaceIPtoDomain() { return false; };

    public boolean isEnableEditDevice() {return false;};

    public boolean isEnableAddDevice() {return false;};

    public boolean isEnableDeleteEvents() {return false;};

    public boolean isEnableExcludeDevice() {return false;};

    public int loginFragmentLayoutResourceID() {return R.layout.fragment_login;};

    public int aboutFragmentLayoutResourceID() {return R.layout.fragment_about;};

    public int eventDetailFragmentLayoutResourceID() {return R.layout.fragment_event_detail;};

    public boolean isSupportFCM() {return true;};

    public boolean isReplacePasscodeToMasterCode() {return true;};

    public boolean isHideR3QRcode() { return false; };
    public boolean isShowByPassColor() { return false; };

    // Startup Page
    public boolean isShowStartUpPage() {return true;};
    public boolean isShowWifiWizard() {return false;};
    public boolean isHideIPIRCamSelectType() {return false;};
    public boolean isShowAutomationTab() {return true;};
    public boolean isShowVDP() {return false;};
    public boolean isSupportVDPTrigger(){return false;};
    public boolean isEnableNightModeForVDP() {return false;};
    public boolean isShowPanelManagement() {return true;};
    public boolean isShowFullName() {return false;};

    // Status
    public boolean isSupportModeChange(){return true;};

    // Settings

    public boolean isShowPanelLocation() {
        return false;
    }

    public boolean isShowQRcodeSetup() {
        return false;
    }

    public boolean isShowLogoutToast() {
        return true;
    }

    /**
     * Null is the base answer, so callers get no locked country code unless a flavor overrides
     * this.
     */
    public CountryCode getLockCountryCode(){ return null;};

    public boolean isShowToolbarSubLogo(){return false;};

    public boolean isShowDateFormat(){return true;}

    public boolean isShowTabText(){return false;};

    public boolean isAllowArmToHome(){return false;};

    /**
     * Voucher level 1 becomes customize level 2; every other value falls to 1, so 0 gives 1, 2
     * gives 1 and -3 gives 1.
     */
    public int mapVoucherLevelToCustomizeLevel(int voucherLevel){
        switch(voucherLevel){
            case 1:
                return 2;
            case 0:
            default:
                return 1;
        }
    };

    public boolean isCheckNonClimaxCam(){
        return false;
    };

    /**
     * Returns null rather than an empty list, so any caller must treat null as the base result.
     */
    public ArrayList<Integer> getRequireCheckingResId() {
        return null;
    };

    public boolean isShowLoginAppTitle() {
        return false;
    };

    public boolean isShowLoginSettingButton() {
        return false;
    };

    public boolean hasCallButtonOnLoginFragment() {
        return false;
    };

    public boolean isShowSMS() {
        return false;
    }

    public boolean isFilterBlaupunktMotionDevice() {
        return false;
    };

    public boolean isSendingUserInformationToCrashlytics() {
        return true;
    };

    public boolean isShowFingerprint() {
        return false;
    };

    public boolean isSecomUPIC() {
        return false;
    };

    public boolean isCachingEnabledInPrivateSettingWebView() {return true;};

    public boolean isShowBlaupunktFirstTimeRegistration() {
        return false;
    };

    public boolean isShowBlaupunktMasterCode() {
        return false;
    };

    public boolean shouldShowLanScanFragment() {
        return false;
    };

    public boolean isShowReportingSetting() {
        return false;
    }

    public boolean isShowDeviceSelectedMode() { return false; };

    public boolean isHideModeChangeText() {
        return false;
    }

    public boolean doGetTagGroupData() {
        return true;
    }

    public boolean showRadiatorAndThermostat() {
        return true;
    }

    public boolean hideFaultAccordingToServicePlan() {
        return false;
    }

    public boolean isVDPShowOtherSSID_Secom() {
        return false;
    }

    public boolean isShowAllModeChangeText() {
        return false;
    }

    public boolean isShowRollerControl() { return false; }

    public boolean isShowShutterControlWarning() { return false; }

    /**
     * True only when the XML version is exactly 3; versions 2 and 4 both give false.
     */
    public boolean isShowAreaType(){
        return GlobalInfo.INSTANCE.getSXML_Version() == 3;
    }

    // Compares the firmware version part between the first '.' and the first ','
    public boolean isShowTagGroup() {
        String sfmVersion = GlobalInfo.INSTANCE.getSFMVersion();
        // The version string must contain a comma; with none, commaIndex is -1 and substring
        // throws. With no '.' the part starts at index 0.
        int commaIndex = sfmVersion.indexOf(',');
        // Each dot-separated part is compared by its leading number, then by any trailing text.
        // "A.0.3.2,x" gives "0.3.2", which is at least "0.3.1H", so true. "0.3.1" has no suffix
        // and gives false. "0.10.0" gives true because 10 is above 3.
        return compareVersions(sfmVersion.substring(sfmVersion.indexOf('.') + 1, commaIndex), "0.3.1H") >= 0;
    }

    /**
     * Walks both dot-separated lists side by side and returns the sign of the first part that
     * differs, so "0.4" beats "0.3.9" at the second part. Split drops trailing empty parts, so
     * "0.3." reads as "0.3".
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = compareVersionPart(pa[i], pb[i]);
            if (c != 0) return c;
        }
        // When every shared part is equal, the longer list ranks higher: "0.3" against "0.3.1H"
        // returns 2 - 3 = -1.
        return pa.length - pb.length;
    }

    /**
     * Splits each part into a leading digit run and the text after it; da and db are the lengths
     * of those runs.
     */
    private static int compareVersionPart(String a, String b) {
        int da = 0;
        while (da < a.length() && Character.isDigit(a.charAt(da))) da++;
        int db = 0;
        while (db < b.length() && Character.isDigit(b.charAt(db))) db++;
        // If either part starts with a non-digit, plain string order decides. For example "x"
        // against "3" is positive because 'x' sorts after '3'. An empty part sorts before any
        // non-empty one.
        if (da == 0 || db == 0) return a.compareTo(b);
        // BigInteger keeps long digit runs from overflowing and compares by value, so "03" equals
        // "3" and "10" beats "9".
        int diff = new BigInteger(a.substring(0, da)).compareTo(new BigInteger(b.substring(0, db)));
        if (diff != 0) return diff;
        // Equal numbers fall back to the suffix text, so "1" against "1H" compares "" with "H" and
        // is negative.
        return a.substring(da).compareTo(b.substring(db));
    }

    public boolean shouldShowAlarmEventSegment(){
        return true;
    }

    public boolean isShowBRPDsetting() { return false; };

    public boolean isShowingLuxForLuxMeter() {
        return true;
    }

    public MainFragment getMainFragment() {
        return MainFragment.Companion.newInstance();
    }


    /**
     * Returns a FourDoorClimaxMainFragment typed as MainFragment, so callers use it through the
     * MainFragment type.
     */
    public MainFragment getMainFragment_vdp() {
        return FourDoorClimaxMainFragment.Companion.newInstance();
    }

    /**
     * Delegates to getMainFragment, so a flavor that overrides only getMainFragment changes this
     * result too.
     */
    public MainFragment getMainFragment_brpd() {

        return getMainFragment();
    }

    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView tvTitle, Context context) {
        // Builds the title from the two type strings joined by " / ", looked up in the passed
        // context's resources.
        tvTitle.setText(context.getResources().getString(R.string.v2_de_type_ipcam) + " / " + context.getResources().getString(R.string.v2_de_type_vdp));

    }

    /**
     * The view is made visible before the switch, so a status outside "1" to "6" leaves it shown
     * with whatever image it already had. A null status throws, as a String switch does.
     */
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View container, String status, Context context, boolean iconlight) {

        ImageView imageView = container.findViewById(R.id.aqs_img);
        imageView.setVisibility(View.VISIBLE);

        switch (status) {
            case "1":
                imageView.setImageResource(R.drawable.indicator_pm_25_1_l);
                break;
            case "2":
                imageView.setImageResource(R.drawable.indicator_pm_25_2_l);
                break;
            case "3":
                imageView.setImageResource(R.drawable.indicator_pm_25_3_l);
                break;
            case "4":
                imageView.setImageResource(R.drawable.indicator_pm_25_4_l);
                break;
            case "5":
                imageView.setImageResource(R.drawable.indicator_pm_25_5_l);
                break;
            case "6":
                imageView.setImageResource(R.drawable.indicator_pm_25_6_l);
                break;
        }
    };

    /**
     * Gives the same status-to-image result as the list version, but first turns the text into a
     * number.
     */
    public void onPost_AQSDetailFragment_updateViews(View imgageconainer, String aqsStatus, Context context){

        // -1 stays for any status outside "1" to "6", and the second switch then leaves the
        // visible image unchanged.
        int aqsCode = -1;

        ImageView imageView = imgageconainer.findViewById(R.id.aqs_img);
        imageView.setVisibility(View.VISIBLE);

        switch (aqsStatus) {
            case "1":
                aqsCode = 1;
                break;
            case "2":
                aqsCode = 2;
                break;
            case "3":
                aqsCode = 3;
                break;
            case "4":
                aqsCode = 4;
                break;
            case "5":
                aqsCode = 5;
                break;
            case "6":
                aqsCode = 6;
                break;
        }

        switch(aqsCode) {
            case 1:
                imageView.setImageResource(R.drawable.indicator_pm_25_1_l);
                break;
            case 2:
                imageView.setImageResource(R.drawable.indicator_pm_25_2_l);
                break;
            case 3:
                imageView.setImageResource(R.drawable.indicator_pm_25_3_l);
                break;
            case 4:
                imageView.setImageResource(R.drawable.indicator_pm_25_4_l);
                break;
            case 5:
                imageView.setImageResource(R.drawable.indicator_pm_25_5_l);
                break;
            case 6:
                imageView.setImageResource(R.drawable.indicator_pm_25_6_l);
                break;
            default:
                break;
        }
    }

    public boolean isShowDeviceBypass(){return true;};

    public boolean isShowDeviceStatusInSecurityTab(){return true;};

    public boolean isShowScheduleHourly(){return true;};

    public boolean isSupportFlipVideo() {return true;};

    public boolean isUsingAlarmNotifySound(){return true;};


    public EncodeType getEncodeType() {return EncodeType.None;};

    public boolean isSupportZXRegistration(){return false;};

    //wifi setup
    public boolean isShowCode() {return true;}

    public int getRoomMaxCount() {
        return 20;
    }

    public int getSceneMaxCount() {return 10;};

    public boolean isSupportOneTimeBypass() {
        return false;
    }

    public boolean isShowDoorLock() {
        return true;
    }

    public boolean isSupportGeofencing() {return false;};

    /**
     * Three minutes in milliseconds: 60 * 3 * 1000 = 180000.
     */
    public int disconnetTimeOut(){return  (60 * 3) * 1000;};

    /**
     * Device name and time zone are added only for the master user. In the base flavor, with no
     * time zone shown, a non-master user gets video adjustment, speaker volume and Wi-Fi setup in
     * that order.
     */
    public String[] getStandaloneCamSettings() {
        List<String> settings = new ArrayList<>();

        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);

        // The check goes through FlavorFactory's current instance rather than this object, so the
        // result follows whichever flavor the factory returns.
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_TIMEZONE);
        }

        settings.add(Constants.CAM_SETTING_WIFI_SETUP);

        // The list order is the array order, so moving an add moves that entry in the result.
        return settings.toArray(new String[0]);
    }

    /**
     * This list has no Wi-Fi setup entry. It always includes door lock binding, and it adds SD
     * card recording only when Helper reports Z-series support.
     */
    public String[] getZSeriesCamSettings() {
        List<String> settings = new ArrayList<>();

        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);

        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }

        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);

        if (Helper.isSupportZSeriesSDRecording()) {
            settings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        }
        settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);

        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_TIMEZONE);
        }

        return settings.toArray(new String[0]);
    }

    /**
     * Door lock binding here depends on isShowDoorLock of the factory's instance, unlike the
     * Z-series list, which always adds it.
     */
    public String[] getVDPCamSettings() {

        List<String> settings = new ArrayList<>();

        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);

        if (FlavorFactory.getFlavorInstance().isShowDoorLock())
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);

        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_TIMEZONE);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);

        return settings.toArray(new String[0]);
    }

    /**
     * Matches the video door phone list, plus motion detection for the master user when the
     * factory's flavor enables it.
     */
    public String[] getR1CamSettings() {
        List<String> settings = new ArrayList<>();

        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);

        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }

        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);

        if (FlavorFactory.getFlavorInstance().isShowDoorLock())
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);

        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_TIMEZONE);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return settings.toArray(new String[0]);
    }

    /**
     * Same as the R1 list, plus SD card recording, placed after speaker volume, when Helper
     * reports support for this model.
     */
    public String[] getR3CamSettings(String model) {
        List<String> settings = new ArrayList<>();

        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);

        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }

        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);

        if (Helper.isSupportR3SDRecording(model)) {
            settings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        }

        if (FlavorFactory.getFlavorInstance().isShowDoorLock())
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);

        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_TIMEZONE);
        }

        settings.add(Constants.CAM_SETTING_WIFI_SETUP);

        return settings.toArray(new String[0]);
    }

    /**
     * Fixed two-entry list with no master-user or flavor checks.
     */
    public String[] getNotClimaxCamSettings() {

        List<String> settings = new ArrayList<>();

        settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);

        return settings.toArray(new String[0]);
    }

    /**
     * Produces four labels, the button text followed by a space and 1 to 4.
     */
    public String[] getSceneButtonPressedArray(Context context){
        List<String> list = new ArrayList<>();

        list.add(context.getString(R.string.v2_ha_upic_button) + " " + 1);
        list.add(context.getString(R.string.v2_ha_upic_button) + " " + 2);
        list.add(context.getString(R.string.v2_ha_upic_button) + " " + 3);
        list.add(context.getString(R.string.v2_ha_upic_button) + " " + 4);

        return list.toArray(new String[0]);
    }

    /**
     * Maps "0", "1" and "2" to the disarm, away and home strings. A null mode throws, as a String
     * switch does.
     */
    public String toModeString(Context context, String mode){
        switch (mode) {
            case "0":
                return context.getString(R.string.v2_security_mode_disarm);
            case "1":
                return context.getString(R.string.v2_security_mode_away);
            case "2":
                return context.getString(R.string.v2_security_mode_home);

        }
        // Any other code, such as "3" or "", gives an empty string, not an error.
        return "";
    }

    /**
     * The first two entries are always HPGW and Z1. The VDP entry depends on isShowVDP of this
     * object, not of FlavorFactory's instance, so a subclass override applies directly.
     */
    public ArrayList<wifi_setup_item> getWifiSetupItems() {

        ArrayList<wifi_setup_item> assistantItems = new ArrayList<>();

        wifi_setup_item hpgwItem = new wifi_setup_item();
        hpgwItem.setNType(Constants.WIFI_SETUP_ITEM_HPGW);
        assistantItems.add(hpgwItem);

        wifi_setup_item z1Item = new wifi_setup_item();
        z1Item.setNType(Constants.WIFI_SETUP_ITEM_Z1);
        assistantItems.add(z1Item);

        if(isShowVDP()){
            wifi_setup_item vdpItem = new wifi_setup_item();
            vdpItem.setNType(Constants.WIFI_SETUP_ITEM_VDP);
            assistantItems.add(vdpItem);
        }

        return assistantItems;
    }

    /**
     * A fixed list in the order VDP, R1, R3, built new on each call.
     */
    public ArrayList<wifi_setup_item> getIPCAMSetupItems() {

        ArrayList<wifi_setup_item> assistantItems = new ArrayList<>();

        wifi_setup_item vdpItem = new wifi_setup_item();
        vdpItem.setNType(Constants.WIFI_SETUP_ITEM_VDP);
        assistantItems.add(vdpItem);

        wifi_setup_item r1Item = new wifi_setup_item();
        r1Item.setNType(Constants.WIFI_SETUP_ITEM_R1);
        assistantItems.add(r1Item);

        wifi_setup_item r3Item = new wifi_setup_item();
        r3Item.setNType(Constants.WIFI_SETUP_ITEM_R3);
        assistantItems.add(r3Item);

        return assistantItems;
    }

    public boolean isShowAlldeviceInStartup() {
        return true;
    }

    public Fragment getServiceBasicFragment() {
        return ServiceBasicDefaultFragment.Companion.newInstance();
    }

    public Fragment getServicePremiumFragment() {
        return ServicePremiumDefaultFragment.Companion.newInstance();
    }

    public Fragment getServicePremiumPlusFragment() {
        return ServicePremiumPlusDefaultFragment.Companion.newInstance();
    }

    /**
     * Returns a new mutable list [1, 2] on each call, so a caller's changes do not carry over to
     * later calls.
     */
    public ArrayList<Integer> getVoucherLevel() {
        return new ArrayList<>(Arrays.asList(1, 2));
    }

    public boolean isShowToolbarTitle() {
        return true;
    }

    public boolean isShowingAreaByLearned() {
        return false;
    }
}
