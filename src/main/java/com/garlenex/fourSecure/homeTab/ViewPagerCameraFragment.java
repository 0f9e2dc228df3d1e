/*
 * Shows the IP cameras of the selected area as swipeable pages, at most six, with a row of dots
 * marking the current page. Updates from DevicesCenter and the DEVICE_STATUS websocket both reach
 * one listener. Before the pager exists, that listener may first ask once for the record-audio
 * permission and then builds the adapter; after that, it only tells the adapter the data changed.
 * The adapter reuses a fixed array of six camera fragments matched by device sid. An area change
 * reloads the pages and dots for the new filter.
 */
package com.garlenex.fourSecure.homeTab;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.websocket.WebsocketReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewPagerCameraFragment extends PollingCommandFragment implements ModeChangeFragment.AreaChangedListener{
    private ViewPager mPager;
    private View mListEmptyView;
    /**
     * Area 0 means no filtering; any other number is compared, as a string, with each device's
     * area field.
     */
    private final int ALL_AREA = 0;
    private final int AREA_1 = 1;
    private final int AREA_2 = 2;
    private final int AREA_3 = 3;
    private final int AREA_4 = 4;
    private final int AREA_5 = 5;
    /**
     * Caps the pages, dots, cached camera fragments and offscreen page limit alike; the layout
     * supplies exactly six dot views.
     */
    private final int MAX_IPCAM_SIZE = 6;

    /**
     * Slots shared with the adapter. A slot keeps its fragment until getItem needs room and finds
     * that the slot's camera is no longer among the pages shown.
     */
    private final P2PCameraDeviceFragment[] mFragments = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];
    private int mArea = ALL_AREA;
    private Dialog mDialog;
    private ImageView[] mDots = new ImageView[MAX_IPCAM_SIZE];
    /**
     * Null until loadVideoFragments runs, so it also tells the update listener whether the pager
     * has been built; the pager itself holds the adapter strongly through setAdapter.
     */
    private WeakReference<IPCamPagerAdapter> mIPCamPagerAdapterWeakReference;

    public static ViewPagerCameraFragment newInstance() {
        return new ViewPagerCameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getWindow().setBackgroundDrawable(null);
        View view = inflater.inflate(R.layout.fragment_view_pager_ipcam, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mDots[0] = (ImageView) view.findViewById(R.id.dot1);
        mDots[1] = (ImageView) view.findViewById(R.id.dot2);
        mDots[2] = (ImageView) view.findViewById(R.id.dot3);
        mDots[3] = (ImageView) view.findViewById(R.id.dot4);
        mDots[4] = (ImageView) view.findViewById(R.id.dot5);
        mDots[5] = (ImageView) view.findViewById(R.id.dot6);

        mListEmptyView = view.findViewById(R.id.list_empty);

        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                // With no adapter yet and at least one camera in the area, the pager is built,
                // perhaps after the permission prompt; with no cameras, nothing is built and a
                // later update tries again.
                if (mIPCamPagerAdapterWeakReference == null) {
                    if (getIPCamsByArea(mArea).size() > 0) {
                        // The GlobalInfo flag is set before asking, so the prompt appears at most
                        // once while that flag stays set, even across fragment instances.
                        if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission()) {
                            GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);

                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.v2_mg_android_permission_request);
                                builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                                // The dialog has only a positive button and cannot be cancelled,
                                // so the user always reaches requestPermissions, and its result
                                // then builds the pager.
                                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                                Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                                    }
                                });
                                mDialog = builder.create();
                                mDialog.setCancelable(false);
                                getMDialogs().add(mDialog);
                                mDialog.show();
                            } else {
                                loadVideoFragments();
                            }
                        } else if (mDialog == null || (mDialog != null && !mDialog.isShowing())) {
                            loadVideoFragments();
                        }
                    }
                } else {
                    // Later updates only refresh the existing adapter; if it has already been
                    // collected, the update changes nothing.
                    IPCamPagerAdapter ipCamPagerAdapter = mIPCamPagerAdapterWeakReference.get();
                    if (ipCamPagerAdapter != null) {
                        ipCamPagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onDataUpdatedFailed() {

            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }
        });

        // Starts the first data update; its success returns through the listener set above.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);

        // The class name serves as the listener key, so onPause removes exactly this registration
        // and onResume restores it.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", getClass().toString(), getMDevicesCenterListener());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", getClass().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", getClass().toString(), getMDevicesCenterListener());
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LogUtils.INSTANCE.i(Helper.TAG, "[Z1HomeFragment][onRequestPermissionsResult] requescode = " + requestCode);

        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_RECORD_AUDIO: {
                // The pager is built whether the permission is granted or refused; only the log
                // level differs.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted,
                    LogUtils.INSTANCE.i(Helper.TAG, "[Z1HomeFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                    loadVideoFragments();
                } else {
                    LogUtils.INSTANCE.w(Helper.TAG,  "[Z1HomeFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                    loadVideoFragments();
                }
                return;
            }
        }
    }

    private void loadVideoFragments() {
        // The guard lets the update listener, the dialog path and the permission result all call
        // this while the adapter is still created only once.
        if (mIPCamPagerAdapterWeakReference == null) {
            IPCamPagerAdapter ipCamPagerAdapter = new IPCamPagerAdapter(getChildFragmentManager(), this);
            mIPCamPagerAdapterWeakReference = new WeakReference<IPCamPagerAdapter>(ipCamPagerAdapter);
            mPager.setAdapter(ipCamPagerAdapter);
            // The limit keeps six pages alive on each side of the current one, so with at most six
            // pages none are destroyed while swiping.
            mPager.setOffscreenPageLimit(MAX_IPCAM_SIZE);
            DevicesCenter.getInstace().registerDatasetChangedForViewPagerStateAdapter(ipCamPagerAdapter);

            setDots();
        }
    }

    private void setDots() {

        // With three cameras, dots 0 to 2 are shown and dot 0 is highlighted, while dots 3 to 5
        // are hidden.
        ArrayList<IPCamDevice> ipCamDevices = getIPCamsByArea(mArea);
        for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
            if (i < ipCamDevices.size()) {
                mDots[i].setImageResource(R.drawable.icon_step_2);
                mDots[i].setVisibility(View.VISIBLE);
            } else {
                mDots[i].setImageResource(R.drawable.icon_step_2);
                mDots[i].setVisibility(View.GONE);

            }
        }

        if (ipCamDevices.size() > 0) {
            mDots[0].setImageResource(R.drawable.icon_step_1);
        }

        // Cleared first because setDots runs again on each area change, and without this the
        // listeners would pile up.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets every visible dot, then highlights the selected one; the position stays
                // below six because getCount caps the pages at six.
                ArrayList<IPCamDevice> ipCamDevices = getIPCamsByArea(mArea);
                for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
                    if (i < ipCamDevices.size()) {
                        mDots[i].setImageResource(R.drawable.icon_step_2);
                    }
                }

                mDots[position].setImageResource(R.drawable.icon_step_1);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private static class IPCamPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Held weakly so the adapter does not keep the host fragment reachable.
         */
        WeakReference<ViewPagerCameraFragment> mFragmentRef;


        public IPCamPagerAdapter(FragmentManager fm, ViewPagerCameraFragment fragment) {
            super(fm);
            mFragmentRef = new WeakReference<ViewPagerCameraFragment>(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            ViewPagerCameraFragment fragment = mFragmentRef.get();
            // A detached or collected host gives no page.
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }

            ArrayList<IPCamDevice> ipCamDevices = fragment.getIPCamsByArea(fragment.mArea);
            if (ipCamDevices == null || ipCamDevices.size() <= position) {
                return null;
            }

            IPCamDevice ipCamDevice = ipCamDevices.get(position);
            LogUtils.INSTANCE.d(Helper.TAG, "[Z1HomeFragment][IPCamPagerAdapter] getItem index = " + position);

            int emptySlotIndex = -1;
            P2PCameraDeviceFragment existingFragment = null;
            // Find out which occupied slot has the same sid with pager position first.
            for (int i = 0; i < fragment.mFragments.length; i++) {
                if (fragment.mFragments[i] == null) {
                    continue;
                }

                if (fragment.mFragments[i].mDevice.getDeviceData().getSid().equals(ipCamDevice.getDeviceData().getSid())) {
                    existingFragment = fragment.mFragments[i];
                }
            }

            if (existingFragment != null) { // slot already occupied
                return existingFragment;
            }

            // Find out first empty slot, freeing slots whose camera is no longer on a page.
            for (int i = 0; i < fragment.mFragments.length; i++) {
                if (fragment.mFragments[i] != null && !fragment.isShown(ipCamDevices, fragment.mFragments[i])) {
                    fragment.mFragments[i] = null;
                }

                if (fragment.mFragments[i] == null) {
                    emptySlotIndex = i;
                    break;
                }
            }

            // All six slots hold cameras that are still on a page.
            if (emptySlotIndex == -1) {
                return null;
            }

            LogUtils.INSTANCE.w(Helper.TAG, "[Z1HomeFragment][IPCamPagerAdapter] P2PCameraDeviceFragment.newInstance for emptySlotIndex = " + emptySlotIndex);
            fragment.mFragments[emptySlotIndex] = P2PCameraDeviceFragment.newInstance(ipCamDevice);

            return fragment.mFragments[emptySlotIndex];
        }

        @Override
        public int getCount() {
            ViewPagerCameraFragment fragment = mFragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return 0;
            }

            ArrayList<IPCamDevice> ipCamDevices = fragment.getIPCamsByArea(fragment.mArea);
            // Eight cameras in the area still give six pages.
            if (ipCamDevices.size() > fragment.MAX_IPCAM_SIZE) {
                return fragment.MAX_IPCAM_SIZE;
            }
            return ipCamDevices.size();
        }
    }

    private ArrayList<IPCamDevice> getIPCamsByArea(int area) {
        // For all areas, the DevicesCenter list is returned as is. Any other area gets a new list
        // of the matches in their original order; for example, area 2 keeps the devices whose area
        // reads 2.
        ArrayList<IPCamDevice> origIpcamList = DevicesCenter.getInstace().getIPCamDevices();
        String strArea = String.valueOf(area);
        if (area == ALL_AREA) {
            return origIpcamList;
        } else {
            ArrayList<IPCamDevice> ipcamDevicesByArea = new ArrayList<>();
            // filter
            for (IPCamDevice ipCam : origIpcamList) {
                if (ipCam.getDeviceData().getArea().equals(strArea)) {
                    ipcamDevicesByArea.add(ipCam);
                }
            }
            return ipcamDevicesByArea;
        }
    }

    private boolean isShown(ArrayList<IPCamDevice> ipCamDevices, P2PCameraDeviceFragment cameraFragment) {
        String sid = cameraFragment.mDevice.getDeviceData().getSid();
        // Only the first six positions count, because later devices never get a page.
        for (int i = 0; i < ipCamDevices.size() && i < MAX_IPCAM_SIZE; i++) {
            if (ipCamDevices.get(i).getDeviceData().getSid().equals(sid)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only stores the area; unlike onAreaChanged, it refreshes neither the pager nor the dots.
     */
    public void setArea (int area) {
        mArea = area;
    }

    @Override
    public void onAreaChanged(int areaId) {
        mArea = areaId;

        // Before the pager is built, only mArea changes, and loadVideoFragments reads it later.
        // After that, the empty view is toggled and the adapter is set again, so the pager reads
        // the count and pages for the new area anew.
        if (mIPCamPagerAdapterWeakReference != null && mIPCamPagerAdapterWeakReference.get() != null) {
            if (getIPCamsByArea(mArea).size() == 0) {
                mListEmptyView.setVisibility(View.VISIBLE);
            } else {
                mListEmptyView.setVisibility(View.GONE);
            }

            mPager.setAdapter(mIPCamPagerAdapterWeakReference.get());
            setDots();
        }
    }
}
