/*
 * Shows up to six IP cameras as swipeable pages with a row of page dots, and hosts a mode-change
 * child fragment plus a loading overlay with a rotating image and a seconds countdown. Each resume
 * sends a panel area request and asks DevicesCenter for fresh device data, and the listener set in
 * onCreateView receives the result. The first successful update that lists cameras builds the
 * pager adapter, possibly after asking once for audio recording permission. Later updates only
 * refresh camera names and the adapter. startLoading and stopLoading share the overlay views and
 * the GlobalInfo arm loading flag, and LoadingProcess ticks on loadingTimerHandler until the
 * countdown ends.
 */
package com.garlenex.fourSecure.homeTab;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Z1HomeFragment extends PollingCommandFragment {
    /**
     * One cap shared by the page count, the cached camera fragments, the dot views and the
     * offscreen page limit.
     */
    private final int MAX_IPCAM_SIZE = 6;
    /**
     * Added to the remaining milliseconds before whole-second division, so the shown count is
     * rounded to the nearest second instead of down.
     */
    private final static int ANIMATION_MOVING = 500;
    public static Z1HomeFragment newInstance() {
        return new Z1HomeFragment();
    }
    private ViewPager mPager;
    private IPCamPagerAdapter mPagerAdapter;
    /**
     * Caches one camera fragment per page index so getItem and updateDeviceName use the same
     * instance.
     */
    private final P2PCameraDeviceFragment[] mFragments = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];
    private ModeChangeFragment modeChangeFragment=null;

    private RelativeLayout loadingBlock;
    private ImageView loadingImage;
    private static RotateAnimation loadingAnimation=null;
    final private Handler loadingTimerHandler = new Handler();
    private TextView loadingCountText;

    private Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the window background, so only this layout draws behind the content.
        getActivity().getWindow().setBackgroundDrawable(null);

        View v = inflater.inflate(R.layout.fragment_home_z1, container, false);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mDots[0] = (ImageView) v.findViewById(R.id.dot1);
        mDots[1] = (ImageView) v.findViewById(R.id.dot2);
        mDots[2] = (ImageView) v.findViewById(R.id.dot3);
        mDots[3] = (ImageView) v.findViewById(R.id.dot4);
        mDots[4] = (ImageView) v.findViewById(R.id.dot5);
        mDots[5] = (ImageView) v.findViewById(R.id.dot6);

        // The adapter is an instance field, so it outlives a destroyed view, and a newly inflated
        // pager is bound to it again here.
        if (mPagerAdapter != null) {
            mPager.setAdapter(mPagerAdapter);
            mPager.setOffscreenPageLimit(MAX_IPCAM_SIZE);
            setDots();
        }

        FragmentManager fragmentManager=getChildFragmentManager();
        // Reuses a ModeChangeFragment the child manager already holds, so a recreated view does
        // not add a second copy to the container.
        Fragment existingModeChange = fragmentManager.findFragmentById(R.id.mode_change_container);
        modeChangeFragment=existingModeChange instanceof ModeChangeFragment
                ? (ModeChangeFragment) existingModeChange
                : FlavorFactory.getFlavorInstance().getModeChangeFragment();
        // Gives the mode change fragment a reference back to this fragment.
        modeChangeFragment.m_HomeFragment=this;

        if (modeChangeFragment != existingModeChange) {
            fragmentManager.beginTransaction().add(R.id.mode_change_container, modeChangeFragment).commit();
        }

        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                // The adapter is built only once, on the first update that reports at least one
                // camera; an empty list leaves the pager without an adapter.
                if (mPagerAdapter == null) {
                    int ipcameraSize = DevicesCenter.getInstace().getIPCamDevices().size();
                    if (ipcameraSize > 0) {
                        // The permission prompt is shown at most once, because the flag in
                        // GlobalInfo is set before the check.
                        if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission()) {
                            GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                                // REQUEST PERMISSION
                                int result = ContextCompat.checkSelfPermission(getActivity(), Manifest
                                        .permission.RECORD_AUDIO);
                                // When permission is missing, the pager is not built here;
                                // onRequestPermissionsResult builds it after the user answers.
                                if (result != PackageManager.PERMISSION_GRANTED) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(R.string.v2_mg_android_permission_request);
                                    builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                                    builder.setPositiveButton(R.string.v2_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    requestPermissions(new
                                                            String[]{Manifest.permission.RECORD_AUDIO}, Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                                                }
                                            });
                                    mDialog = builder.create();
                                    // Not cancelable, so the only way out is OK, which always
                                    // starts the permission request and so always leads to
                                    // loadVideoFragments.
                                    mDialog.setCancelable(false);
                                    getMDialogs().add(mDialog);
                                    mDialog.show();

                                } else {
                                    loadVideoFragments();
                                }

                        }else{
                            // While the permission dialog is still up, loading is left to the
                            // permission result, so the pager is not built ahead of the answer.
                            if (mDialog != null) {
                                if (!mDialog.isShowing()){
                                    loadVideoFragments();
                                }
                            }else {
                                loadVideoFragments();
                            }
                        }
                    }
                } else {
                    // Once pages exist, an update only pushes new names into created fragments and
                    // lets the pager recheck its count.
                    updateDeviceName();
                    mPagerAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }
            @Override
            public void onDataUpdatedFailed() {
            }
        });

        loadingBlock = (RelativeLayout) v.findViewById(R.id.loding_block);
        loadingBlock.setOnClickListener(null);
        loadingImage = (ImageView)  v.findViewById(R.id.countdown_img);
        loadingCountText=(TextView) v.findViewById(R.id.countdown_text);
        // The animation field is static, so each new view replaces the instance all fragments
        // share.
        loadingAnimation= getRotateAnimation();

        // Having a click listener makes the block clickable, so taps on the overlay are consumed
        // instead of reaching the views under it.
        loadingBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Z1HomeFragment", "onClick: ");
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The area request is sent with an empty JSON body.
        JSONObject postParam = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_AREA(), GlobalInfo.INSTANCE.getSToken(),
                postParam,
                new VolleyResponseListener(this, false) {
                    @Override
                    public void onResponseExecute(JSONObject response,CommandFragment commandFragment) {
                        // Area info is stored only when the response passes the server check; a
                        // "data" array that is missing or malformed is only logged.
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            try {
                                JSONArray j_data_array = response.getJSONArray("data");
                                GlobalInfo.INSTANCE.setSAreaInfo(j_data_array);
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, false, HomePortalCommands.INSTANCE.getPANEL_AREA()) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment commandFragment) {
                        Log.d("Z1HomeFragment", "onErrorExecute: ");
                    }
                }, false, null);


        // This update is what calls the listener set in onCreateView, so the pager is built or
        // refreshed after every resume.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the pager ask getCount again, so its page count matches the current camera list.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] requescode = " + requestCode);

        if (requestCode == Constants.PERMISSION_REQUEST_RECORD_AUDIO) {
            // Granted or rejected, the pager is still built; only the log line differs.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                LogUtils.INSTANCE.i("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
            } else {
                LogUtils.INSTANCE.w("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
            }
            loadVideoFragments();
        }
    }

    private void loadVideoFragments() {
        // Guard keeps a single adapter, so the pager is bound, registered with DevicesCenter and
        // given dots only once.
        if (mPagerAdapter == null) {
            mPagerAdapter = new IPCamPagerAdapter(getChildFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Keeping every page offscreen (up to six) keeps all camera fragments alive while the
            // user swipes.
            mPager.setOffscreenPageLimit(MAX_IPCAM_SIZE);
            DevicesCenter.getInstace().registerDatasetChangedForViewPagerAdapter(mPagerAdapter);
            setDots();
        }
    }

    private void setDots() {
        int ipcameraSize = DevicesCenter.getInstace().getIPCamDevices().size();
        for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
            // Shows one dot per camera up to six; for example, three cameras leave dots 0 to 2
            // visible and hide 3 to 5.
            mDots[i].setVisibility((i < ipcameraSize) ? View.VISIBLE : View.GONE);
        }
        if (ipcameraSize > 0) {
            // The first page is selected on start, so dot 0 gets the selected image.
            mDots[0].setImageResource(R.drawable.icon_step_1);
        }
        // Added once per pager, because setDots runs only under the adapter guard in
        // loadVideoFragments or when a new view reuses the existing adapter.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Resets every visible dot to the unselected image, then marks the chosen one;
                // with three cameras and position 2, dots 0 and 1 get icon_step_2 and dot 2 gets
                // icon_step_1.
                int size = DevicesCenter.getInstace().getIPCamDevices().size();
                for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
                    if (i < size) {
                        mDots[i].setImageResource(R.drawable.icon_step_2);
                    }
                }
                mDots[position].setImageResource(R.drawable.icon_step_1);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void updateDeviceName() {
        // Capped at six so the index stays inside mFragments even when more cameras are listed.
        int size = Math.min(DevicesCenter.getInstace().getIPCamDevices().size(), MAX_IPCAM_SIZE);
        ArrayList<IPCamDevice> list = DevicesCenter.getInstace().getIPCamDevices();
        for (int i = 0; i < size; i++) {
            // Pages not created yet have no fragment; they get the current name when getItem
            // creates them.
            if (mFragments[i] != null) {
                mFragments[i].updateDeviceName(list.get(i).getDeviceData().getName());
            }
        }
    }

    private final ImageView[] mDots = new ImageView[MAX_IPCAM_SIZE];


    class IPCamPagerAdapter extends FragmentPagerAdapter {
        public IPCamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            ArrayList<IPCamDevice> list = DevicesCenter.getInstace().getIPCamDevices();
            // For example, eight cameras give six pages; the extra devices get no page.
            if (list.size() > MAX_IPCAM_SIZE) {
                return MAX_IPCAM_SIZE;
            }
            return list.size();
        }

        @Override
        public Fragment getItem(final int i) {
            ArrayList<IPCamDevice> list = DevicesCenter.getInstace().getIPCamDevices();
            LogUtils.INSTANCE.d("climax.4secure", "[Z1HomeFragment][IPCamPagerAdapter] getItem i = " + i);
            // Creates a page fragment only once per index and returns the cached one afterwards,
            // so mFragments always holds what the pager shows.
            if (mFragments[i] == null) {
                LogUtils.INSTANCE.w("climax.4secure", "[Z1HomeFragment][IPCamPagerAdapter] P2PCameraDeviceFragment.newInstance for i = " + i);
                mFragments[i] = P2PCameraDeviceFragment.newInstance(list.get(i));
            }
            return mFragments[i];
        }

    }

    /////////////////////////////////////
    ///////////START LOADING/////////////
    //////////RELATIVE FUNCTION/////////
    //////////////////////////////////////

        //###### a loading delay trigger ##########
        //shows the loading block, starts the rotate animation
        //and the countdown of the given seconds
        public void startLoading(int continueSec)
        {
            // Needs the views from onCreateView, so it must not be called before the view exists.
            loadingBlock.setVisibility(View.VISIBLE);
            loadingImage.setImageResource(R.drawable.icon_countdown);
            loadingImage.setAnimation(loadingAnimation);
            loadingAnimation.start();
            // A zero delay makes the first tick run on the next pass of the handler's loop, not
            // inside this call.
            loadingTimerHandler.postDelayed(new LoadingProcess(continueSec), 0);
            GlobalInfo.INSTANCE.setSArmLoading(true);
        }
        public void stopLoading(){
            loadingBlock.setVisibility(View.GONE);
            // Tells the mode change fragment that loading ended; that fragment is set up in
            // onCreateView.
            modeChangeFragment.afterLoading();
            GlobalInfo.INSTANCE.setSArmLoading(false);
        }

        public class LoadingProcess implements Runnable {
            /**
             * Starts above zero, so the first run never stops at once and always computes a real
             * value first.
             */
            private long countdown = 100;
            private String nowStatus;
            private long tmStart=0;
            private int delayMS=1000;

            public LoadingProcess(int delaySec) {
                delayMS=delaySec*1000;
                // A zero or negative length is raised to one second, so the overlay is always
                // shown briefly.
                if(delayMS<1000){
                    delayMS=1000;
                }
                tmStart=System.currentTimeMillis();
                loadingCountText.setText("");
            }

            @Override
            public void run() {
                // Stops on the tick after the count reaches zero; removeCallbacks clears any
                // pending post of this runnable.
                if(countdown <=0){
                    stopLoading();
                    loadingTimerHandler.removeCallbacks(this);
                }else {
                    // With a 3 second delay, 400 ms in gives (3000 - 400 + 500) / 1000 = 3, and
                    // 2600 ms in gives 900 / 1000 = 0, so "0" shows from 2.5 seconds and loading
                    // stops about 100 ms later.
                    countdown = (delayMS - (System.currentTimeMillis() - tmStart)+ANIMATION_MOVING)/1000;
                    // Late ticks can make the value negative; the text then keeps the last shown
                    // number and the next tick stops loading.
                    if(countdown>=0){
                        loadingCountText.setText(String.format("%d",countdown));
                    }

                    // Ticks every 100 ms, so the shown second changes within about a tenth of a
                    // second of its boundary.
                    loadingTimerHandler.postDelayed(this, 100);
                }
            }
        }
    public static RotateAnimation getRotateAnimation(){
        // Makes one full turn every 3000 ms at constant speed and repeats without end until the
        // view is hidden.
        RotateAnimation anim=new RotateAnimation(0.0f, 360.0f, Animation.RESTART,0.5f, Animation.RESTART,0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(3000);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }
    /////////////////////////////////////
    //////////////////////////////////////
    //////////////////////////////////////
    //////////////////////////////////////
    //////////////END LOADING///////////////
    //////////////////////////////////////
    //////////////////////////////////////
    //////////////////////////////////////


}
