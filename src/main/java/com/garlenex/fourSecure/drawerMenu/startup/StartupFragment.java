/*
 * Lets the user choose which page the app opens on at startup. onCreateView fills two parallel
 * arrays, display labels in startupPage and STARTUP_PAGE_* codes in startPageIndex. It picks the
 * offered pages from the app type, flavor flags, service plan level, XML version and panel type,
 * then shows the label of the saved code. Tapping the startup button opens a single-choice dialog
 * built from the same arrays, which saves the tapped code through SharedPreferencesHelper and
 * updates the label at once. View setup also registers a token-expiry listener that logs the user
 * out.
 */
package com.garlenex.fourSecure.drawerMenu.startup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.flavor.Flavor4SecureEUFlavor;
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor;
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.flavor.FlavorSecu24Flavor;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Panel;

public class StartupFragment extends CommandFragment {

    /**
     * Codes stored in preferences as the startup page and compared against the saved value, so
     * renumbering one would make an earlier saved choice resolve to a different page or to none.
     */
    public final static int STARTUP_PAGE_SECURITY = 0;
    public final static int STARTUP_PAGE_AUTOMATION = 1;
    public final static int STARTUP_PAGE_AUTO_SCENE = 2;
    public final static int STARTUP_PAGE_AUTO_ROOM = 3;
    public final static int STARTUP_PAGE_AUTO_GROUP = 4;
    public final static int STARTUP_PAGE_AUTO_DEVICE = 5;
    public final static int STARTUP_PAGE_AUTO_RULE = 6;
    public final static int STARTUP_PAGE_CAM = 7;
    public final static int STARTUP_PAGE_EVENT = 8;
    public final static int STARTUP_PAGE_ALLDEVICDE = 9;
    public static final int STARTUP_PAGE_HEALTHCARE = 10;
    public static final int STARTUP_PAGE_ANNOUNCEMENT = 11;

    /**
     * Label showing the chosen startup page; set here from the saved code and again by the
     * dialog's selection handler.
     */
    private TextView currentPage;
    /**
     * Display labels; entry i describes the code at startPageIndex[i], so both arrays must keep
     * the same length and order in every branch.
     */
    private String[] startupPage;
    /**
     * Codes parallel to startupPage; the value at the tapped position is what gets saved.
     */
    private int[] startPageIndex;

    public static StartupFragment newInstance() {
        return new StartupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Automation sub-page labels join the automation title and the sub-page title with " - ",
        // so they read as children of the automation entry.
        String sAutomationScene = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_scene);
        String sAutomationRoom = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_room);
        String sAutomationGroup = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_group);
        String sAutomationDevice = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_automation_device);
        String sAutomationRule = getResources().getString(R.string.v2_hd_automation) + " - " + getResources().getString(R.string.v2_hd_rule);
        String sSecurity = getString(R.string.v2_hd_security);
        String sAllDevice = getString(R.string.v2_hd_all_device);
        String sAutomation = getString(R.string.v2_hd_automation);
        String sHealthcare = getString(R.string.v2_hd_healthcare);
        String sCam = getString(R.string.v2_hd_cam);
        String sEvent = getString(R.string.v2_hd_event);
        String sAnnouncement = getString(R.string.v2_hd_accouncement);
        // Position handed to the dialog click handler; only the GX and ZX panel branches change it
        // from 0.
        int defaultPosition = 0;
        // The branches are tested in this order and the first match alone decides the list, so a
        // GX app never reaches the flavor checks below. The GX list starts with all devices, has
        // no security or group entries and includes healthcare.
        if (AppType.Companion.getCurrent() == AppType._GX) {
            startupPage = new String[]{
                    sAllDevice,
                    sAutomation,
                    sAutomationScene,
                    sAutomationRoom,
                    sAutomationDevice,
                    sAutomationRule,
                    sHealthcare,
                    sCam,
                    sEvent
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_ALLDEVICDE,
                    STARTUP_PAGE_AUTOMATION,
                    STARTUP_PAGE_AUTO_SCENE,
                    STARTUP_PAGE_AUTO_ROOM,
                    STARTUP_PAGE_AUTO_DEVICE,
                    STARTUP_PAGE_AUTO_RULE,
                    STARTUP_PAGE_HEALTHCARE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT
            };
            defaultPosition = 9;
        } else if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel()) {
            // These three flavors get the full ten-page list whatever the service plan level is,
            // so the level string is never parsed for them.
            if(FlavorFactory.getFlavorInstance() instanceof Flavor4SecureTWFlavor
                    || FlavorFactory.getFlavorInstance() instanceof Flavor4SecureEUFlavor
                    || FlavorFactory.getFlavorInstance() instanceof Flavor4SecureUSFlavor) {
                startupPage = new String[]{
                        sSecurity,
                        sAllDevice,
                        sAutomation,
                        sAutomationScene,
                        sAutomationRoom,
                        sAutomationGroup,
                        sAutomationDevice,
                        sAutomationRule,
                        sCam,
                        sEvent
                };
                startPageIndex = new int[]{
                        STARTUP_PAGE_SECURITY,
                        STARTUP_PAGE_ALLDEVICDE,
                        STARTUP_PAGE_AUTOMATION,
                        STARTUP_PAGE_AUTO_SCENE,
                        STARTUP_PAGE_AUTO_ROOM,
                        STARTUP_PAGE_AUTO_GROUP,
                        STARTUP_PAGE_AUTO_DEVICE,
                        STARTUP_PAGE_AUTO_RULE,
                        STARTUP_PAGE_CAM,
                        STARTUP_PAGE_EVENT
                };
            }
            else {
                // The level string from GlobalInfo must hold a decimal integer, otherwise parseInt
                // throws NumberFormatException. Levels 0 and 1 offer three pages and level 2 adds
                // cameras; for example "2" gives security, all devices, camera and event.
                int iServicePlanLevel = Integer.parseInt(GlobalInfo.INSTANCE.getSServicePlanLevel());
                switch (iServicePlanLevel) {
                    case 0:
                    case 1:
                        startupPage = new String[]{
                                sSecurity,
                                sAllDevice,
                                sEvent
                        };
                        startPageIndex = new int[]{
                                STARTUP_PAGE_SECURITY,
                                STARTUP_PAGE_ALLDEVICDE,
                                STARTUP_PAGE_EVENT
                        };
                        break;
                    case 2:
                        startupPage = new String[]{
                                sSecurity,
                                sAllDevice,
                                sCam,
                                sEvent
                        };
                        startPageIndex = new int[]{
                                STARTUP_PAGE_SECURITY,
                                STARTUP_PAGE_ALLDEVICDE,
                                STARTUP_PAGE_CAM,
                                STARTUP_PAGE_EVENT
                        };
                        break;
                // Any level above 2, or a negative one, gets the full ten-page list.
                default:
                    startupPage = new String[]{
                            sSecurity,
                            sAllDevice,
                            sAutomation,
                            sAutomationScene,
                            sAutomationRoom,
                            sAutomationGroup,
                            sAutomationDevice,
                            sAutomationRule,
                            sCam,
                            sEvent
                    };
                    startPageIndex = new int[]{
                            STARTUP_PAGE_SECURITY,
                            STARTUP_PAGE_ALLDEVICDE,
                            STARTUP_PAGE_AUTOMATION,
                            STARTUP_PAGE_AUTO_SCENE,
                            STARTUP_PAGE_AUTO_ROOM,
                            STARTUP_PAGE_AUTO_GROUP,
                            STARTUP_PAGE_AUTO_DEVICE,
                            STARTUP_PAGE_AUTO_RULE,
                            STARTUP_PAGE_CAM,
                            STARTUP_PAGE_EVENT
                    };
                    break;
                }
            }
        } else if(FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom()) {
            startupPage = new String[]{
                    sSecurity,
                    sAutomation,
                    sAutomationScene,
                    sAutomationRoom,
                    sAutomationGroup,
                    sAutomationDevice,
                    sAutomationRule,
                    sCam,
                    sEvent,
                    sAnnouncement
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_SECURITY,
                    STARTUP_PAGE_AUTOMATION,
                    STARTUP_PAGE_AUTO_SCENE,
                    STARTUP_PAGE_AUTO_ROOM,
                    STARTUP_PAGE_AUTO_GROUP,
                    STARTUP_PAGE_AUTO_DEVICE,
                    STARTUP_PAGE_AUTO_RULE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT,
                    STARTUP_PAGE_ANNOUNCEMENT
            };
        } else if(!FlavorFactory.getFlavorInstance().isShowAlldeviceInStartup()){
            startupPage = new String[]{
                    sSecurity,
                    sAutomation,
                    sAutomationScene,
                    sAutomationRoom,
                    sAutomationGroup,
                    sAutomationDevice,
                    sAutomationRule,
                    sCam,
                    sEvent
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_SECURITY,
                    STARTUP_PAGE_AUTOMATION,
                    STARTUP_PAGE_AUTO_SCENE,
                    STARTUP_PAGE_AUTO_ROOM,
                    STARTUP_PAGE_AUTO_GROUP,
                    STARTUP_PAGE_AUTO_DEVICE,
                    STARTUP_PAGE_AUTO_RULE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT
            };
        } else if (GlobalInfo.INSTANCE.getSXML_Version() == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup()) {
            startupPage = new String[]{
                    sSecurity,
                    sAllDevice,
                    sAutomation,
                    sAutomationScene,
                    sAutomationRoom,
                    sAutomationDevice,
                    sAutomationRule,
                    sCam,
                    sEvent
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_SECURITY,
                    STARTUP_PAGE_ALLDEVICDE,
                    STARTUP_PAGE_AUTOMATION,
                    STARTUP_PAGE_AUTO_SCENE,
                    STARTUP_PAGE_AUTO_ROOM,
                    STARTUP_PAGE_AUTO_DEVICE,
                    STARTUP_PAGE_AUTO_RULE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT
            };
        } else if (Panel.Companion.isZXPanel()) {
            startupPage = new String[]{
                    sAllDevice,
                    sAutomation,
                    sAutomationScene,
                    sAutomationRoom,
                    sAutomationGroup,
                    sAutomationDevice,
                    sAutomationRule,
                    sHealthcare,
                    sCam,
                    sEvent
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_ALLDEVICDE,
                    STARTUP_PAGE_AUTOMATION,
                    STARTUP_PAGE_AUTO_SCENE,
                    STARTUP_PAGE_AUTO_ROOM,
                    STARTUP_PAGE_AUTO_GROUP,
                    STARTUP_PAGE_AUTO_DEVICE,
                    STARTUP_PAGE_AUTO_RULE,
                    STARTUP_PAGE_HEALTHCARE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT
            };
            // Position 7 in this list is the healthcare entry.
            defaultPosition = 7;
        } else if(FlavorFactory.getFlavorInstance() instanceof FlavorSecu24Flavor){
            startupPage = new String[]{
                    sSecurity,
                    sAllDevice,
                    sCam,
                    sEvent
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_SECURITY,
                    STARTUP_PAGE_ALLDEVICDE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT
            };
        } else {
            startupPage = new String[]{
                    sSecurity,
                    sAllDevice,
                    sAutomation,
                    sAutomationScene,
                    sAutomationRoom,
                    sAutomationGroup,
                    sAutomationDevice,
                    sAutomationRule,
                    sCam,
                    sEvent
            };
            startPageIndex = new int[]{
                    STARTUP_PAGE_SECURITY,
                    STARTUP_PAGE_ALLDEVICDE,
                    STARTUP_PAGE_AUTOMATION,
                    STARTUP_PAGE_AUTO_SCENE,
                    STARTUP_PAGE_AUTO_ROOM,
                    STARTUP_PAGE_AUTO_GROUP,
                    STARTUP_PAGE_AUTO_DEVICE,
                    STARTUP_PAGE_AUTO_RULE,
                    STARTUP_PAGE_CAM,
                    STARTUP_PAGE_EVENT
            };
        }
        // Registered on every view creation; the callback casts the host activity to
        // SingleFragmentActivity, so this fragment must be hosted by one when a token expires.
        CommandFragment.Companion.addUniqueTokenExpirationListener(new TokenExpirationListener() {
            @Override
            public void onTokenExpired() {
                UIHelper.INSTANCE.logout((SingleFragmentActivity)getActivity(), null);
            }
        });

        View view = inflater.inflate(R.layout.fragment_settings_startuppage, container, false);

        // Copied to a final local so the anonymous click listener can capture it.
        final int index = defaultPosition;
        RelativeLayout btnStartupPage = (RelativeLayout) view.findViewById(R.id.startup_button);
        btnStartupPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPushSettingsAlertDialog(index);
            }
        });

        currentPage = (TextView) view.findViewById(R.id.startup_current);
        SharedPreferencesHelper pref = new SharedPreferencesHelper(getContext());
        // When nothing is saved yet the security code 0 is the fallback.
        int iStartPage = pref.getStartupIndex(STARTUP_PAGE_SECURITY);
        // Finds the array position whose code equals the saved one and shows its label. If the
        // saved code is not in this list, such as announcement after its flag is turned off, the
        // label keeps the layout's text. Example: in the GX list a saved 5 (AUTO_DEVICE) matches
        // position 4.
        if (null != currentPage) {
            for (int i = 0; i < startPageIndex.length; i++) {
                if (startPageIndex[i] == iStartPage) {
                    currentPage.setText(startupPage[i]);
                    break;
                }
            }
        }
        return view;
    }

    /**
     * Builds a single-choice dialog over startupPage with the saved page pre-checked.
     */
    private void showPushSettingsAlertDialog(int defaultPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The apply button's handler is empty, so pressing it only closes the dialog; the choice
        // is already saved when a row is tapped.
        builder.setPositiveButton(R.string.v2_apply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        // Element-by-element copy of the labels handed to the dialog.
        String[] items = new String[startupPage.length];
        for (int i = 0; i < startupPage.length; i++) {
            items[i] = startupPage[i];
        }
        // The checked row falls back to 0, the first entry, when the saved code is not in the
        // list.
        int position = STARTUP_PAGE_SECURITY;
        SharedPreferencesHelper pref = new SharedPreferencesHelper(getContext());
        int iStartPage = pref.getStartupIndex(STARTUP_PAGE_SECURITY);

        // Same lookup as in onCreateView; in the ten-page fallback list a saved CAM (7) gives
        // position 8.
        for (int i = 0; i < startPageIndex.length; i++) {
            if (startPageIndex[i] == iStartPage) {
                position = i;
                break;
            }
        }
        if(GlobalInfo.INSTANCE.getSXML_Version() ==2
                && !FlavorFactory.getFlavorInstance().isShowTagGroup()){
        }
        // Each tap saves immediately, so tapping several rows before closing leaves the last
        // tapped one stored.
        final AlertDialog dialog = builder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int indexSelected) {

                SharedPreferencesHelper pref = new SharedPreferencesHelper(getContext());
                // indexSelected is a row position, turned into a page code through the parallel
                // array before saving.
                pref.putStartupIndex(startPageIndex[indexSelected]);
                currentPage.setText(startupPage[indexSelected]);
            }
        }).create();

        // Adds the dialog to the list returned by getMDialogs, inherited from CommandFragment.
        getMDialogs().add(dialog);

        dialog.show();
    }
}
