/*
 * Configures one build flavor of the app as a FlavorBase subclass. Most methods return fixed
 * switches, layout resources or values that the rest of the app reads to decide what to show. A
 * few methods build lists of camera-setting keys or Wi-Fi setup items, and three callbacks fill in
 * views after other screens have built them. The camera-setting lists ask
 * FlavorFactory.getFlavorInstance() for door lock and roller shutter support instead of asking
 * this object, so their contents depend on whichever flavor the factory returns. The class keeps
 * no fields, so every call builds a new list or array.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.haTab.device.deviceDetail.SecomWssDetailFragment;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.mainfragment.FourDoorSecomMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.mainfragment.Secom4SecureMainFragment;
import com.garlenex.fourSecure.models.EncodeType;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;
import java.util.List;

public class FlavorSecomMergeFlavor  extends FlavorBase{

    public boolean isShowAlldeviceInStartup() {
        return false;
    }

    public boolean hideFaultAccordingToServicePlan() {
        return true;
    }

    /**
     * Returns a new fragment from the companion factory on each call; getMainFragment_vdp below
     * supplies a different main screen the same way.
     */
    public MainFragment getMainFragment() {
        return Secom4SecureMainFragment.Companion.newInstance();
    }

    public MainFragment getMainFragment_vdp() {
        return FourDoorSecomMainFragment.Companion.newInstance();
    }

    public int loginFragmentLayoutResourceID() {
        return R.layout.fragment_login_secom;
    }

    public boolean isShowFingerprint() {
        return true;
    }

    public boolean isShowDeviceSelectedMode() {
        return true;
    }

    public boolean isShowAnnouncement_Secom(){
        return true;
    }

    public boolean isSecomUPIC() {
        return true;
    }

    /**
     * Builds the ordered settings keys for VDP cameras. Name, video adjustment and speaker volume
     * always come first. The door lock and roller shutter bindings are added only when the
     * factory's flavor reports them, and Wi-Fi setup is always last, so the array holds four to
     * six keys. Example: with door lock off and roller control on, the result has five entries,
     * ending in roller shutter binding and then Wi-Fi setup.
     */
    public String[] getVDPCamSettings() {
        List<String> camSettings = new ArrayList<>();
        camSettings.add(Constants.CAM_SETTING_DEVICE_NAME);
        camSettings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        camSettings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) camSettings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) camSettings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        camSettings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return camSettings.toArray(new String[]{});
    }

    public Fragment getWSSDetailFragment(String delegateIndex) {
        return SecomWssDetailFragment.Companion.newInstance(delegateIndex);
    }

    @Override
    public int disconnetTimeOut() {
        // 10 × 60 × 1000 gives 600000, which is ten minutes if the value is read as milliseconds.
        return 10 * 60 * 1000;
    }

    public boolean isCam_Full_View_CheckR1R3() {
        return true;
    }

    /**
     * Built the same way as the VDP list but without the speaker volume entry, so it holds three
     * to five keys.
     */
    @Override
    public String[] getR1CamSettings() {
        List<String> camSettings = new ArrayList<>();
        camSettings.add(Constants.CAM_SETTING_DEVICE_NAME);
        camSettings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) camSettings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) camSettings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        camSettings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return camSettings.toArray(new String[]{});
    }

    public boolean isShowDateFormat() {
        return false;
    }

    @Override
    public boolean isShowLoginSettingButton() {
        return true;
    }

    public EncodeType getEncodeType() {
        return EncodeType.MD5;
    }

    public boolean showEditingExtraEmail() {
        return false;
    }

    @Override
    public boolean isEnableR3SDRecord() {
        return false;
    }


    @Override
    public boolean isEnableZSeriesSDRecord() {
        return true;
    }

    /**
     * Built like the VDP list, with an SD card recording entry placed after speaker volume only
     * when Helper reports that this deviceId supports R3 SD recording. With every optional entry
     * present, the array has seven keys: name, video, speaker, SD card, door lock, roller shutter
     * and Wi-Fi setup.
     */
    @Override
    public String[] getR3CamSettings(String deviceId) {
        List<String> camSettings = new ArrayList<>();
        camSettings.add(Constants.CAM_SETTING_DEVICE_NAME);
        camSettings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        camSettings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (Helper.isSupportR3SDRecording(deviceId)) camSettings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) camSettings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) camSettings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        camSettings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return camSettings.toArray(new String[]{});
    }

    public boolean isEnableIncomingCalltoggle() {
        return false;
    }

    /**
     * Returns a fresh one-element list holding only the VDP setup item, so a caller can change it
     * without affecting what other calls return.
     */
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        ArrayList<wifi_setup_item> items = new ArrayList<>();
        wifi_setup_item item_setup_type = new wifi_setup_item();
        item_setup_type.setNType(Constants.WIFI_SETUP_ITEM_VDP);
        items.add(item_setup_type);
        return items;
    }

    /**
     * Holds three items in a fixed order, VDP then R1 then R3, each a new object on every call.
     */
    public ArrayList<wifi_setup_item> getIPCAMSetupItems() {
        ArrayList<wifi_setup_item> ipcamSetupItems = new ArrayList<>();
        wifi_setup_item item_setup_type = new wifi_setup_item();
        item_setup_type.setNType(Constants.WIFI_SETUP_ITEM_VDP);
        ipcamSetupItems.add(item_setup_type);

        wifi_setup_item item_r1 = new wifi_setup_item();
        item_r1.setNType(Constants.WIFI_SETUP_ITEM_R1);
        ipcamSetupItems.add(item_r1);

        wifi_setup_item item_r3 = new wifi_setup_item();
        item_r3.setNType(Constants.WIFI_SETUP_ITEM_R3);
        ipcamSetupItems.add(item_r3);
        return ipcamSetupItems;
    }


    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail_secom;
    }

    @Override
    public int aboutFragmentLayoutResourceID() {
        return R.layout.fragment_about_secom;
    }

    @Override
    public boolean doGetTagGroupData() {
        return true;
    }

    /**
     * Resolves four scene labels from the given context's string resources in a fixed order, so
     * index 0 is leisure, 1 away, 2 home and 3 sleep.
     */
    public String[] getSceneButtonPressedArray(Context mContext) {
        List<String> camSettings = new ArrayList<>();
        camSettings.add(mContext.getString(R.string.v2_de_wss_leisure));
        camSettings.add(mContext.getString(R.string.v2_de_wss_away));
        camSettings.add(mContext.getString(R.string.v2_de_wss_home));
        camSettings.add(mContext.getString(R.string.v2_de_wss_sleep));
        return camSettings.toArray(new String[]{});
    }

    public boolean isStopNotifyInForeground() {
        return true;
    }

    public boolean isShowVDP() {
        return true;
    }

    public boolean isRuleTriggerAlarm_Secom() {
        return true;
    }

    public boolean isVDPShowOtherSSID_Secom() {
        return true;
    }

    public boolean isShowWifiWizard() {
        return true;
    }

    public boolean isShowScheduleHourly() {
        return true;
    }

    public boolean hasCallButtonOnLoginFragment() {
        return true;
    }

    public boolean isUsingAlarmNotifySound() {
        return false;
    }

    public boolean isShowInstallerLogin_Secom(){ return false;}

    public boolean isShowingAreaByLearned(){
        return true;
    }

    public boolean isShowLogoutToast() {
        return false;
    }

    public boolean isShowingLuxForLuxMeter() {
        return false;
    }

    public boolean isShowQRcodeSetup() {
        return false;
    }

    @Override
    public boolean isCheckContainsSpecialCharException() {
        return true;
    }

    @Override
    public boolean showRadiatorAndThermostat() {
        return false;
    }

    @Override
    public boolean shouldShowAlarmEventSegment() {
        return true;
    }

    public boolean shouldShowLanScanFragment() {
        return true;
    }

    public boolean isShowShutterControlWarning(){
        return true;
    }
    @Override
    public boolean isSendingUserInformationToCrashlytics() {
        return false;
    }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin(){
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isUsingDefaultMacPrefix() {
        return false;
    }

    public boolean isCheckNonClimaxCam() {return true;};

    public boolean isSupportDCOpenForWhile(){
        return false;
    }
    public boolean isCachingEnabledInPrivateSettingWebView(){
        return false;
    }
    public boolean isSupportOneTimeBypass() {
        return false;
    }


    public boolean isSupportVDPTrigger() {
        return true;
    }

    public boolean isShowRollerControl() { return true; }



    /**
     * Replaces whatever title the fragment set with the generic IP camera label taken from the
     * context's resources, so it follows the app's current language.
     */
    @Override
    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView tvTitle, final Context context) {
        tvTitle.setText(context.getResources().getString(R.string.v2_de_type_ipcam));
    }

    /**
     * Makes the row clickable only when isResidecoSite is true, then shows the badge and picks its
     * image from the state code.
     */
    @Override
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View convertView, String state, final Context context, boolean isResidecoSite) {

        convertView.setClickable(isResidecoSite);
        ImageView imageBadge = convertView.findViewById(R.id.aqs_img2);
        imageBadge.setVisibility(View.VISIBLE);
        // "1" maps to green, "2" to orange, and "3" to "6" to red. Any other string matches no
        // case and leaves the badge visible with whatever image it already had. A null state
        // throws NullPointerException, because a switch on a String calls hashCode.
        switch (state) {
            case "1":
                imageBadge.setImageResource(R.drawable.indicator_co_2_green_l);
                break;
            case "2":
                imageBadge.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case "3":
            case "4":
            case "5":
            case "6":
                imageBadge.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }

        // The chart dialog can be opened from the row only on these sites; when the flag is false,
        // this method attaches no listener.
        if (isResidecoSite) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click builds and shows a new dialog themed with CustomDialog, whose
                    // content the builder inflates from the dialog_aqs_chart layout.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
                    LayoutInflater inflater = LayoutInflater.from(context);

                    builder.setView(R.layout.dialog_aqs_chart);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

    }

    /**
     * Uses the same state-to-image mapping as the list row above, so any change to the levels has
     * to be made in both methods to keep the row and the detail screen in step.
     */
    @Override
    public void onPost_AQSDetailFragment_updateViews(View mRootView, String currentIndex, final Context context) {
        ImageView imageBadge = mRootView.findViewById(R.id.aqs_img2);
        imageBadge.setVisibility(View.VISIBLE);
        switch (currentIndex) {
            case "1":
                imageBadge.setImageResource(R.drawable.indicator_co_2_green_l);
                break;
            case "2":
                imageBadge.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case "3":
            case "4":
            case "5":
            case "6":
                imageBadge.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }
        // Unlike the list row, the root view always gets the chart listener whatever the site
        // type, and setting it replaces any listener set on that view earlier.
        mRootView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
                LayoutInflater inflater = LayoutInflater.from(context);

                builder.setView(R.layout.dialog_aqs_chart);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
