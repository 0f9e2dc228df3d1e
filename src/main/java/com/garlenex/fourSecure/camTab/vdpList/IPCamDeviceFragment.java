/*
 * Shows the camera tab: IR cameras in a RecyclerView list, and up to eight IP camera video panes
 * held as child fragments in the layout slots cam1 to cam8, each with a divider line1 to line8.
 * The views are built in onCreateView, and onCreateOptionsMenu then wires two text views as tab
 * switches, so it relies on those views already existing. Each onResume asks DevicesCenter for a
 * data update. The success callback refreshes the IR list, hides every pane, and, when IP cameras
 * exist, either shows a one-time record-audio explanation dialog or fills the panes at once. After
 * that dialog, onRequestPermissionsResult fills the panes whether or not the permission was
 * granted.
 */
package com.garlenex.fourSecure.camTab.vdpList;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity;

import java.util.ArrayList;

/**
 * Both tabs share one empty-list view and one add button, and whichever tab was clicked last
 * decides their state.
 */
public class IPCamDeviceFragment extends PollingCommandFragment {
    private TextView mIRCamsTextview;
    private TextView mIPCamsTextview;
    private RecyclerView mIRCamsRecyclerView;
    private DeviceListAdapter mIRCamListAdapter;
    private View mRoot;
    private View mListEmptyView;
    private View mTypeView;
    private String AREA1="1",AREA2="2";

     private MenuItem mMenuItemAddButton;

    /**
     * Sets the length of mFragments and the number of slot and line views that clearVideoFragment
     * hides; loadVideoFragments handles at most this many panes.
     */
    private final int MAX_IPCAM_SIZE = 8;
    /**
     * Slot entries start null and are filled in loadVideoFragments from the child fragment manager
     * when a pane is shown.
     */
    private final P2PCameraDeviceFragment mFragments[] = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];

    public static IPCamDeviceFragment newInstance() {
        return new IPCamDeviceFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With version 6 no click listeners are attached and the add button is not looked up, so
        // the tab clicks below change nothing; mTypeView is also hidden for that version in
        // onCreateView.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            setTextViewAccordingToListSizes();
        } else {
            this.mMenuItemAddButton = menu.findItem(R.id.add_button);
            if (null != this.mMenuItemAddButton)
                this.mMenuItemAddButton.setIcon(R.drawable.icon_add_group);
            // IR tab: shows the IR list, shows the empty view only when there are no IR cameras,
            // and always hides the add button.
            mIRCamsTextview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIRCamsTextview.setSelected(true);
                    mIPCamsTextview.setSelected(false);
                    mIRCamsRecyclerView.setVisibility(View.VISIBLE);

                    if (DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate).size() == 0)
                        mListEmptyView.setVisibility(View.VISIBLE);
                    else
                        mListEmptyView.setVisibility(View.GONE);
                    if (null != mMenuItemAddButton)
                        mMenuItemAddButton.setVisible(false);
                }
            });
            mIPCamsTextview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIRCamsTextview.setSelected(false);
                    mIPCamsTextview.setSelected(true);
                    // INVISIBLE rather than GONE keeps the list's space in the layout while the IP
                    // tab is active.
                    mIRCamsRecyclerView.setVisibility(View.INVISIBLE);

                    if (DevicesCenter.getInstace().getIPCamDevices().size() == 0)
                        mListEmptyView.setVisibility(View.VISIBLE);
                    else
                        mListEmptyView.setVisibility(View.GONE);

                    // The add button exists only after the menu is inflated, so a click made
                    // before then skips this step.
                    if (null != mMenuItemAddButton) {
                        if (FlavorFactory.getFlavorInstance().isHideIPCamAddButton_el())
                            mMenuItemAddButton.setVisible(false);
                        else
                            mMenuItemAddButton.setVisible(true);
                    }
                }
            });

            setTextViewAccordingToListSizes();
        }
    }

    /**
     * Chooses the active tab by simulated clicks, so its effect depends on the listeners set in
     * onCreateOptionsMenu. It is called from there and again after every successful data update.
     */
    private void setTextViewAccordingToListSizes() {
        ArrayList<Device> irCamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
        // First click: the IP tab if there are IP cameras, otherwise the IR tab if there are IR
        // cameras, otherwise neither.
        if(DevicesCenter.getInstace().getIPCamDevices().size()>0)
            mIPCamsTextview.performClick();
        else if(irCamDevices.size()>0)
            mIRCamsTextview.performClick();

        // This second click always follows the first. Both listeners set the same views, so the
        // flavor's default-tab setting decides the final tab. For example, with 2 IP cameras and
        // isDafaultIPCamTab() false, the IP tab is clicked first and then the IR tab, which ends
        // selected.
        if(!FlavorFactory.getFlavorInstance().isDafaultIPCamTab())
            mIRCamsTextview.performClick();
        else
            mIPCamsTextview.performClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add button opens Wi-Fi setup using the intent built for the camera tab; any other
        // item goes to the parent class.
        if (item.getItemId() == R.id.add_button) {
            startNewActivity(false, WifiSetupActivity.Companion.newIntentFromCamTab(getContext()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the host window's background, so only this fragment's layout is drawn behind the
        // panes.
        getActivity().getWindow().setBackgroundDrawable(null);
        // Needed so the system calls onCreateOptionsMenu, which sets up the tab listeners and the
        // add button.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_ipcam_list, container, false);
        this.mRoot = v;
        mIRCamsTextview = v.findViewById(R.id.ircams_text_view);
        mIPCamsTextview = v.findViewById(R.id.ipcams_text_view);
        mListEmptyView = v.findViewById(R.id.list_empty);

        // Flavor-specific adjustment of the IP camera tab title
        FlavorFactory.getFlavorInstance().onPost_IPCamDeviceFragment_onCreateView_setTitle(mIPCamsTextview, getContext());

        // The IR/IP type selector is hidden for SXML version 6 or when the flavor asks for it.
        mTypeView = v.findViewById(R.id.types);
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6 || FlavorFactory.getFlavorInstance().isHideIPIRCamSelectType())
            mTypeView.setVisibility(View.GONE);

        //Init frame area
        v.findViewById(R.id.cam1).setVisibility(View.GONE);
        v.findViewById(R.id.cam2).setVisibility(View.GONE);
        v.findViewById(R.id.cam3).setVisibility(View.GONE);
        v.findViewById(R.id.cam4).setVisibility(View.GONE);
        v.findViewById(R.id.cam5).setVisibility(View.GONE);
        v.findViewById(R.id.cam6).setVisibility(View.GONE);
        v.findViewById(R.id.cam7).setVisibility(View.GONE);
        v.findViewById(R.id.cam8).setVisibility(View.GONE);

        v.findViewById(R.id.line1).setVisibility(View.GONE);
        v.findViewById(R.id.line2).setVisibility(View.GONE);
        v.findViewById(R.id.line3).setVisibility(View.GONE);
        v.findViewById(R.id.line4).setVisibility(View.GONE);
        v.findViewById(R.id.line5).setVisibility(View.GONE);
        v.findViewById(R.id.line6).setVisibility(View.GONE);
        v.findViewById(R.id.line7).setVisibility(View.GONE);
        v.findViewById(R.id.line8).setVisibility(View.GONE);

        mIRCamsRecyclerView = v.findViewById(R.id.ircams_recycler_view);
        mIRCamsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the IR cameras known now; the update listener below replaces its
        // list on each successful refresh.
        mIRCamListAdapter = new DeviceListAdapter(DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate), false, false, false, this);
        mIRCamsRecyclerView.setAdapter(mIRCamListAdapter);

        // Stored through the parent class and passed to DevicesCenter.requestDataUpdate in
        // onResume, so this callback runs after every resume-triggered update.
        this.setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                final ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();

                final ArrayList<Device> irCamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);

                // The IR list is refreshed on every success, even when there are no IP cameras.
                mIRCamListAdapter.setDevices(irCamDevices);
                mIRCamListAdapter.notifyDataSetChanged();

                // Every pane is hidden first, so a camera removed since the last update leaves no
                // stale slot; loadVideoFragments then shows only the current ones.
                clearVideoFragment();
                if(ipCamDevices.size()>0){

                    // The global flag is set before the check, so the explanation dialog appears
                    // at most once while that flag stays set; after that the panes load straight
                    // away.
                    if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission()) {
                        GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                        // If the permission is already granted, the dialog is skipped and the
                        // panes load now.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.v2_mg_android_permission_request);
                            builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Loading waits for onRequestPermissionsResult, which loads
                                    // the panes whatever the user chooses.
                                    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                                }
                            });
                            final Dialog dialog = builder.create();
                            // Not cancelable, so OK is the only way out and the permission request
                            // is always made.
                            dialog.setCancelable(false);
                            // Tracked in the parent's dialog list as well as shown.
                            getMDialogs().add(dialog);
                            dialog.show();
                        } else {
                            loadVideoFragments();
                        }
                    }else {
                        loadVideoFragments();
                    }
                }
                // Runs after the panes are cleared or scheduled, so the tab choice and empty-view
                // state match the new device lists.
                setTextViewAccordingToListSizes();
            }

            @Override
            public void onDataUpdatedFailed() {
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {
            }
        });
        return v;
    }

    /**
     * Posts one UI-thread task per IP camera. Task i looks up the child fragment in slot cam(i+1),
     * shows that slot and its line, and hands it camera i. Each index from 0 to 6 has its own
     * branch, and every index of 7 or more falls into the last branch, which always uses slot cam8
     * and camera index 7. For 3 cameras, tasks for cam1, cam2 and cam3 are posted and cam4 to cam8
     * stay hidden.
     */
    private void loadVideoFragments(){
        // The list is read once here, and the posted tasks use this same list, not a later one.
        final ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        for(int i=0;i<ipCamDevices.size();i++){

            if(i==0) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tasks run later, so this check skips the work if the fragment is no
                        // longer attached, because getChildFragmentManager would not be usable
                        // then.
                        if (IPCamDeviceFragment.this.isAdded()) {
                            // The cast relies on the layout declaring a P2PCameraDeviceFragment
                            // under each camN id.
                            mFragments[0] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam1);
                            mRoot.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam1).setVisibility(View.VISIBLE);
                            mFragments[0].setDevice(ipCamDevices.get(0));
                        }
                    }
                });
            } else if(i==1) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[1] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam2);
                            mRoot.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam2).setVisibility(View.VISIBLE);
                            mFragments[1].setDevice(ipCamDevices.get(1));
                        }
                    }
                });
            } else if(i==2) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[2] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam3);
                            mRoot.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam3).setVisibility(View.VISIBLE);
                            mFragments[2].setDevice(ipCamDevices.get(2));
                        }
                    }
                });
            } else if(i==3) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[3] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam4);
                            mRoot.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam4).setVisibility(View.VISIBLE);
                            mFragments[3].setDevice(ipCamDevices.get(3));
                        }
                    }
                });
            }else if(i==4) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[4] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam5);
                            mRoot.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam5).setVisibility(View.VISIBLE);
                            mFragments[4].setDevice(ipCamDevices.get(4));
                        }
                    }
                });
            }else if(i==5) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[5] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam6);
                            mRoot.findViewById(R.id.line6).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam6).setVisibility(View.VISIBLE);
                            mFragments[5].setDevice(ipCamDevices.get(5));
                        }
                    }
                });
            }else if(i==6) {
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[6] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam7);
                            mRoot.findViewById(R.id.line7).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam7).setVisibility(View.VISIBLE);
                            mFragments[6].setDevice(ipCamDevices.get(6));
                        }
                    }
                });
            }else{
                UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(IPCamDeviceFragment.this.isAdded()) {
                            mFragments[7] = (P2PCameraDeviceFragment) getChildFragmentManager().
                                    findFragmentById(R.id.cam8);
                            mRoot.findViewById(R.id.line8).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam8).setVisibility(View.VISIBLE);
                            mFragments[7].setDevice(ipCamDevices.get(7));
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides all eight panes and dividers. The two id arrays are parallel, so index i hides the
     * divider and pane for camera slot i+1.
     */
    private void clearVideoFragment(){
        final ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        final int[] lines = {
            R.id.line1,
            R.id.line2,
            R.id.line3,
            R.id.line4,
            R.id.line5,
            R.id.line6,
            R.id.line7,
            R.id.line8
        };

        final int[] cams = {
                R.id.cam1,
                R.id.cam2,
                R.id.cam3,
                R.id.cam4,
                R.id.cam5,
                R.id.cam6,
                R.id.cam7,
                R.id.cam8
        };

        // Always loops over all MAX_IPCAM_SIZE slots, no matter how many cameras exist.
        for(int i=0;i<MAX_IPCAM_SIZE;i++){
            mRoot.findViewById(lines[i]).setVisibility(View.GONE);
            mRoot.findViewById(cams[i]).setVisibility(View.GONE);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] requescode = " + requestCode);
        switch (requestCode) {
            // Both outcomes load the panes, and only the log level differs. An empty grantResults
            // array, which Android may pass when the request is interrupted, takes the rejected
            // branch and still loads them.
            case Constants.PERMISSION_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                    loadVideoFragments();
                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                    loadVideoFragments();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onResume");
        // Starts a fresh device fetch on every resume. The stored listener then rebuilds the IR
        // list, the panes and the tab choice.
        DevicesCenter.getInstace().requestDataUpdate(null, this, this.getMDevicesCenterListener(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onPause");
    }
}
