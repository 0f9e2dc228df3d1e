/*
 * Customizes one app flavor by overriding FlavorBase with its own login, about and event-detail
 * layouts, main fragment and WSS detail fragment, plus fixed feature switches. Two hooks style
 * air-quality (AQS) device views: each maps the string level to a green, orange or red indicator
 * image and attaches a click handler that opens the AQS chart dialog. The list-item hook respects
 * a permission flag, while the detail hook always makes the view open the dialog.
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
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.mainfragment.Secom4SecureMainFragment;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4SecureSecomFlavor extends FlavorBase {

    @Override
    public int loginFragmentLayoutResourceID() {
        return R.layout.fragment_login_secom;
    }

    @Override
    public int aboutFragmentLayoutResourceID() {
        return R.layout.fragment_about_secom;
    }

    @Override
    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail_secom;
    }

    // *************************************************************
    //                     Force Restrict
    // *************************************************************
    public boolean isShowShutterControlWarning() {
        return true;
    }

    @Override
    public boolean isShowingLuxForLuxMeter() {
        return false;
    }


    @Override
    public boolean isShowingAreaByLearned() {
        return true;
    }

    @Override
    public boolean hasCallButtonOnLoginFragment() {
        return true;
    }

    @Override
    public boolean doGetTagGroupData() {
        return false;
    }

    @Override
    public boolean isShowWifiWizard() {
        return false;
    }

    @Override
    public boolean shouldShowAlarmEventSegment() {
        return true;
    }

    @Override
    public boolean isShowLoginSettingButton() {
        return true;
    }

    @Override
    public boolean isShowScheduleHourly() {
        return true;
    }

    public boolean showEditingExtraEmail() {
        return false;
    }


    @Override
    public boolean hideFaultAccordingToServicePlan() {
        return true;
    }

    @Override
    public boolean shouldShowLanScanFragment() {
        return true;
    }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public MainFragment getMainFragment() {
        // Each call creates a new main fragment instance rather than reusing one.
        return Secom4SecureMainFragment.Companion.newInstance();
    }

    @Override
    public Fragment getWSSDetailFragment(String key) {
        // The key is passed through to the new detail fragment unchanged.
        return SecomWssDetailFragment.Companion.newInstance(key);
    }

    @Override
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View itemView, String value, Context context, boolean hasPermission) {

        // Clickability follows hasPermission before any listener is attached, so a view without
        // permission does not react to taps.
        itemView.setClickable(hasPermission);
        ImageView aqsImage = itemView.findViewById(R.id.aqs_img2);
        aqsImage.setVisibility(View.VISIBLE);

        int selection;
        // Switching on a String calls its hashCode, so value must not be null. For example, "2"
        // maps to selection 1 and an orange indicator, and "4" maps to 3 and red. Any other text
        // gives -1, which sets no image, while the view stays visible with whatever drawable it
        // already had.
        switch (value) {
            case "1":
                selection = 0;
                break;
            case "2":
                selection = 1;
                break;
            case "3":
                selection = 2;
                break;
            case "4":
                selection = 3;
                break;
            case "5":
                selection = 4;
                break;
            case "6":
                selection = 5;
                break;
            default:
                selection = -1;
                break;
        }
        switch (selection) {
            case 0:
                aqsImage.setImageResource(R.drawable.indicator_co_2_green_l);
                break;
            case 1:
                aqsImage.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                aqsImage.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }

        if (hasPermission) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built from the context passed to this hook, so that context
                    // must be able to host a dialog, such as an activity.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.CustomDialog);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    // The chart comes from the layout resource given to setView; no view is
                    // inflated here by hand.
                    alert.setView(R.layout.dialog_aqs_chart);
                    AlertDialog dialog = alert.create();
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onPost_AQSDetailFragment_updateViews(View itemView, String value, Context context) {
        // Uses the same value-to-indicator mapping as the list-item hook: "1" is green, "2"
        // orange, "3" to "6" red, and anything else leaves the image unchanged.
        ImageView aqsImage = itemView.findViewById(R.id.aqs_img2);
        aqsImage.setVisibility(View.VISIBLE);

        int selection;
        switch (value) {
            case "1":
                selection = 0;
                break;
            case "2":
                selection = 1;
                break;
            case "3":
                selection = 2;
                break;
            case "4":
                selection = 3;
                break;
            case "5":
                selection = 4;
                break;
            case "6":
                selection = 5;
                break;
            default:
                selection = -1;
                break;
        }
        switch (selection) {
            case 0:
                aqsImage.setImageResource(R.drawable.indicator_co_2_green_l);
                break;
            case 1:
                aqsImage.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                aqsImage.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }

        // Unlike the list-item hook, no permission is checked here, so the view always opens the
        // chart dialog when tapped.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.CustomDialog);

                LayoutInflater inflater = LayoutInflater.from(context);
                alert.setView(R.layout.dialog_aqs_chart);
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView textView, Context context) {
        // Sets the IP camera fragment title from the v2_de_type_ipcam string in the context's
        // resources.
        textView.setText(context.getResources().getString(R.string.v2_de_type_ipcam));
    }
}
