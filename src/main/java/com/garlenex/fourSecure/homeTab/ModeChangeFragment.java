/*
 * Shows one panel area's security mode as three buttons, with the current mode in the centre, plus
 * area tabs and a GSM icon. Panel updates build the tabs once; then updateModeUI reads the area's
 * mode from the shared Panel model, and updateModeButtons tags, draws and wires the buttons.
 * Tapping a side button gets a typed or stored fingerprint PIN, and doVerifyingPincode posts the
 * new mode. On success the buttons slide one slot, either at once or after afterLoading ends the
 * exit delay. The animation's end rotates the button fields and writes the mode back. onCreateView
 * creates the views and listeners the rest uses, so it must run first.
 */
package com.garlenex.fourSecure.homeTab;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ByPassActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;
import com.garlenex.fourSecure.models.PanelStatusCenter;
import com.garlenex.fourSecure.websocket.WebsocketReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeChangeFragment extends PollingCommandFragment {
    /**
     * Request code for ByPassActivity. onActivityResult matches it to resend the last faulted mode
     * change with the bypass flag set.
     */
    public static int ONE_TIME_BYPASS_REQUEST = 1;
    /**
     * Prefix tested against the version string from GlobalInfo.getSFMVersion. It decides whether
     * m_HomeFragment is cast to Z1HomeFragment or HomeFragment when an exit delay starts.
     */
    private String Z1_FW_PREFIX = "Z1 ";
    /**
     * TAG_ARM, TAG_DISARM and TAG_HOME hold localized display texts, filled in onCreateView. They
     * serve as the view tags of the three buttons and as the text of the mode label, so every mode
     * comparison in this class compares these strings.
     */
    private String TAG_ARM = "";
    private String TAG_DISARM = "";
    private String TAG_HOME = "";
    /**
     * Suffixes added to the localized area word to label the five tabs. For example, a word "Area"
     * with AREA3 gives "Area 3".
     */
    private String AREA1 = "1";
    private String AREA2 = "2";
    private String AREA3 = "3";
    private String AREA4 = "4";
    private String AREA5 = "5";
    /**
     * One-based number of the area whose mode is shown and changed. onCreateView resets it to 1,
     * and a tab click or the learned-area build replaces it. Most lookups use it minus one as an
     * index.
     */
    private int mCurrentAreaShown;

    /**
     * The button and PIN of a request that failed with code 996 and bypassable faults. They are
     * kept so that onActivityResult can resend the same change once ByPassActivity returns OK.
     */
    private View mModeButton;
    private String mFaultPinCode;

    private TextView mArea1Textview;
    private TextView mArea2Textview;
    private TextView mArea3Textview;
    private TextView mArea4Textview;
    private TextView mArea5Textview;

    /**
     * Tabs in display order, each with its area number. Null means the tabs are not built yet, so
     * updateAreaUI and updateAreaUIByLearned run their building code only while it is null.
     */
    private ArrayList<AreaTextview> mAreas = null;

    private ImageView mCenterButton;
    private ImageView mLeftButton;
    private ImageView mRightButton;
    private ImageView mGSMDisplay;

    private View.OnClickListener mModeButtonClickListener;
    private RelativeLayout.LayoutParams mCenterParams;
    private RelativeLayout.LayoutParams mLeftParams;
    private RelativeLayout.LayoutParams mRightParams;
    /**
     * The k in the parabola y = cy + k(x - cx)^2 through the centre and right button centres; see
     * calculateCurveCoeff.
     */
    private float mCurveCoeff;
    private TextView mCurrentModeTextview;
    /**
     * Screen rectangles of the three button slots. They are measured on the first updateModeUI
     * call and reused by both shift animations as fixed start and end points.
     */
    private Rect mCenterButtonRect;
    private Rect mLeftButtonRect;
    private Rect mRightButtonRect;
    /**
     * Called with the new one-based area after each tab click. addOnAreaChangedListener keeps out
     * duplicates.
     */
    private ArrayList<AreaChangedListener> mAreaChangedListeners;
    private LinearLayout mAreasBlock;
    /**
     * Whether fingerprint use is switched on for the current area. getBioAreaPincode sets it as a
     * side effect, so it is only current right after that method runs.
     */
    private Boolean mBioActived = false;

    /**
     * Parent screen that shows the exit-delay loading. It is package-visible and not assigned in
     * this class, and it is cast to Z1HomeFragment or HomeFragment depending on the firmware
     * prefix.
     */
    CommandFragment m_HomeFragment = null;

    /**
     * Set when a server-accepted change waits for its exit delay: true for the left button, false
     * for the right. afterLoading reads it to choose which shift to run.
     */
    private Boolean bShiftLeft = true;
    /**
     * True while the parent shows the exit-delay loading. updateModeUI returns early in the
     * meantime, so polling cannot redraw the buttons before afterLoading runs the shift.
     */
    private Boolean bLoading = false;

    /**
     * Posts VerifyingPincodeTimerTask from both PIN keypads. Handler() binds it to the Looper of
     * the thread that constructs the fragment.
     */
    private Handler loadingTimerHandler = new Handler();

    /**
     * Callback for other components that follow the selected area tab.
     */
    public interface AreaChangedListener {
        void onAreaChanged(int area);
    }

    /**
     * Pairs a tab view with its one-based area number. The learned-area layout skips areas without
     * devices, so a tab's list index need not equal its area number minus one.
     */
    static class AreaTextview {
        public TextView mTextview;
        public int mArea;

        public AreaTextview(int area, TextView textview) {
            mTextview = textview;
            mArea = area;
        }
    }

    /**
     * Factory with no arguments; all setup happens in onCreateView.
     */
    public static ModeChangeFragment newInstance() {
        return new ModeChangeFragment();
    }

    /**
     * Resets per-view state, labels the tabs, picks the panel listener by flavor and draws a
     * disarmed button set until real data arrives. mAreas is cleared so the tabs are rebuilt for
     * the new view hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCurrentAreaShown = 1;
        mAreas = null;
        mAreaChangedListeners = new ArrayList<>();

        TAG_ARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_away);
        TAG_DISARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_disarm);
        TAG_HOME = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_home);

        View rootView = inflater.inflate(R.layout.fragment_home_mode_change, container, false);
        mCurrentModeTextview = rootView.findViewById(R.id.current_mode_textview);

        mArea1Textview = rootView.findViewById(R.id.area1_text_view);
        mArea2Textview = rootView.findViewById(R.id.area2_text_view);
        mArea3Textview = rootView.findViewById(R.id.area3_text_view);
        mArea4Textview = rootView.findViewById(R.id.area4_text_view);
        mArea5Textview = rootView.findViewById(R.id.area5_text_view);

        mAreasBlock = rootView.findViewById(R.id.areas);

        String areaText = getResources().getString(R.string.v2_area);
        String areaString1 = areaText + " " + AREA1;
        String areaString2 = areaText + " " + AREA2;
        String areaString3 = areaText + " " + AREA3;
        String areaString4 = areaText + " " + AREA4;
        String areaString5 = areaText + " " + AREA5;

        mArea1Textview.setText(areaString1);
        mArea2Textview.setText(areaString2);
        mArea3Textview.setText(areaString3);
        mArea4Textview.setText(areaString4);
        mArea5Textview.setText(areaString5);

        // The GSM display exists only for flavors that ask for it. The listener refreshes the icon
        // on success, and also on failure when the base URL resource contains "v2". Periodic
        // status polling is started only in this case.
        if (FlavorFactory.getFlavorInstance().isShowGSMInfoInHomeTab()) {
            setMPanelGSMListener(new DataCenter.OnDataCenterUpdatedListener() {
                @Override
                public void onDataUpdatedSuccessful() {
                    LogUtils.INSTANCE.d("climax.4secure", "GSM level = " + PanelStatusCenter.Companion.getInstace().getPanel().getMPanelGSM());
                    updateGSMIcon();
                }

                @Override
                public void onDataUpdatedFailed() {
                    if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                        updateGSMIcon();
                    }
                }

                @Override
                public void onDataUpdatedSuccessfulForControl() {

                }
            });
            startPollingPanelStatusCenterPeriodically(null);
        }

        mCenterButton = rootView.findViewById(R.id.center_button);
        mRightButton = rootView.findViewById(R.id.right_button);
        mLeftButton = rootView.findViewById(R.id.left_button);
        mGSMDisplay = rootView.findViewById(R.id.gsm_display);
        // Hidden up front for other flavors, because updateGSMIcon is only reached through the
        // listener set above.
        if (!FlavorFactory.getFlavorInstance().isShowGSMInfoInHomeTab()) {
            mGSMDisplay.setVisibility(View.GONE);
        }
        // Layout params are held per slot, not per button. After a shift, the animation's end
        // hands these objects to whichever view now fills each slot.
        mLeftParams = (RelativeLayout.LayoutParams) mLeftButton.getLayoutParams();
        mCenterParams = (RelativeLayout.LayoutParams) mCenterButton.getLayoutParams();
        mRightParams = (RelativeLayout.LayoutParams) mRightButton.getLayoutParams();

        // Shared click handler of the mode buttons; the tapped view's tag names the target mode.
        mModeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks going straight from away to home when the flavor forbids it. The current
                // mode is judged by the mode label's text, not by the panel model.
                if (mCurrentModeTextview.getText().toString().equals(TAG_ARM) && view.getTag().equals(TAG_HOME) && !FlavorFactory.getFlavorInstance().isAllowArmToHome()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);
                    Dialog armHome = builder.create();
                    armHome.setCancelable(true);
                    armHome.setCanceledOnTouchOutside(true);
                    getMDialogs().add(armHome);
                    armHome.show();
                } else if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                    HashMap<String, String> bioJson = getBioAreaPincode();
                    String bioPincode = valueToStringOrEmpty(bioJson, String.valueOf(mCurrentAreaShown - 1));
                    if (!bioPincode.equals("") && mBioActived) {
                        doVerifyingPincode(String.valueOf(mCurrentAreaShown), view, bioPincode, false);
                    } else {
                        showPinCodeUI(view);
                    }
                } else {
                    showPinCodeUI(view);
                }
            }
        };

        // Initial disarmed layout, so the buttons have tags and listeners before the first panel
        // update.
        updateModeButtons(TAG_DISARM);

        // The learned variant shows only areas that have devices, so it needs a device update
        // before it builds the tabs.
        if (FlavorFactory.getFlavorInstance().isShowingAreaByLearned()) {
            setMPanelStatusListener(new PanelStatusListenerShowAreaByLearned(this));
        } else {
            setMPanelStatusListener(new PanelStatusListener(this));
        }

        return rootView;
    }

    /**
     * One-based, as in mCurrentAreaShown.
     */
    public int getCurrentAreaShown() {
        return this.mCurrentAreaShown;
    }

    public void addOnAreaChangedListener(AreaChangedListener listener) {
        if (!mAreaChangedListeners.contains(listener)) {
            mAreaChangedListeners.add(listener);
        }
    }

    public void removeAllOnAreaChangedListener() {
        mAreaChangedListeners.clear();
    }

    /**
     * Builds the area tabs once from the panel's area count. Nothing happens if the count is zero
     * or larger than the number of tab views in the layout; mAreas then stays null, so a later
     * update tries again.
     */
    private void updateAreaUI() {
        Panel panel = PanelCenter.Companion.getInstace().getPanel();
        if (mAreasBlock != null && mAreas == null) {
            int totalNumberOfAreas = panel.getMNumberOfAreas();
            int maxNumberOfAreas = mAreasBlock.getChildCount();
            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= maxNumberOfAreas) {
                mAreas = new ArrayList<>();
                for (int i = 0; i < totalNumberOfAreas; i++) {
                    mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                    mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    // The last tab gets the right-end background, except when there is only one
                    // tab.
                    if (i == totalNumberOfAreas - 1 && totalNumberOfAreas != 1) {
                        mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                    }
                }

                // With one area, the only tab is hidden and the selection stays on area 1.
                if (totalNumberOfAreas == 1) {
                    mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_center));
                    mAreas.get(0).mTextview.setVisibility(View.GONE);
                }

                for (int i = 0; i < totalNumberOfAreas; i++) {
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clears every tab, selects this one, updates mCurrentAreaShown,
                            // redraws the buttons for the new area and then notifies listeners.
                            // This order means listeners see the new area already in place.
                            for (int j = 0; j < totalNumberOfAreas; j++) {
                                mAreas.get(j).mTextview.setSelected(false);
                            }
                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                            updateModeUI();
                            for (AreaChangedListener listener : mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }
                // The first tab is selected to match mCurrentAreaShown, which onCreateView set to
                // 1.
                mAreas.get(0).mTextview.setSelected(true);
            }
        }
    }

    /**
     * Like updateAreaUI, but a tab is shown only when DevicesCenter has devices in that area.
     * Example: three areas with devices only in areas 2 and 3 give two tabs. Area 3 gets the
     * right-end background, and area 2 is selected and shown.
     */
    private void updateAreaUIByLearned() {
        Panel panel = PanelCenter.Companion.getInstace().getPanel();
        DevicesCenter devicesCenter = DevicesCenter.getInstace();
        if (mAreasBlock != null && mAreas == null) {
            int totalNumberOfAreas = panel.getMNumberOfAreas();
            int maxNumberOfAreas = mAreasBlock.getChildCount();
            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= maxNumberOfAreas) {
                mAreas = new ArrayList<>();
                for (int i = 0; i < totalNumberOfAreas; i++) {
                    // Areas are looked up by their one-based number as a string, e.g. "2" for the
                    // second tab view.
                    if (devicesCenter.getDevicesByArea(String.valueOf(i + 1)).size() > 0) {
                        mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                        mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    } else {
                        mAreasBlock.getChildAt(i).setVisibility(View.GONE);
                    }
                }

                // If no area has devices, mAreas goes back to null so the next device update tries
                // again. A single tab gets the single-tab background; with more tabs, the last one
                // gets the right-end background.
                if (mAreas.isEmpty()) {
                    mAreas = null;
                } else if (mAreas.size() == 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_only_one));
                } else {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                }

                for (int i = 0; mAreas != null && i < mAreas.size(); i++) {
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int j = 0; j < mAreas.size(); j++) {
                                mAreas.get(j).mTextview.setSelected(false);
                            }
                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                            updateModeUI();
                            for (AreaChangedListener listener : mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }
                // Unlike updateAreaUI, this moves the shown area to the first visible tab, because
                // area 1 may have no tab.
                if (mAreas != null) {
                    mAreas.get(0).mTextview.setSelected(true);
                    mCurrentAreaShown = mAreas.get(0).mArea;
                }
            }
        }

        // The left button has a click listener except during a shift, when changeModeForLeftButton
        // and changeModeForRightButton remove it until updateModeButtons restores it. Refreshing
        // only in that state keeps the buttons from being rewired mid-animation.
        if (mLeftButton.hasOnClickListeners()) {
            updateModeUI();
        }
    }

    /**
     * Starts the shift that moves the left button to the centre. It then removes every button
     * listener, hides the mode label and disables the tabs, so nothing can be tapped during the
     * one-second animation. The animation's end calls updateModeButtons, which restores them.
     */
    private void changeModeForLeftButton() {
        shiftRight(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);
        mCurrentModeTextview.setVisibility(View.INVISIBLE);
        setAreasEnabled(false);
    }

    /**
     * Mirror of changeModeForLeftButton for the right button, using shiftLeft.
     */
    private void changeModeForRightButton() {
        shiftLeft(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);
        mCurrentModeTextview.setVisibility(View.INVISIBLE);
        setAreasEnabled(false);
    }

    /**
     * Shows the PIN entry dialog chosen by the flavor's layout resource. Only the two known
     * layouts get a dialog; any other resource ID is inflated but nothing is shown.
     */
    private void showPinCodeUI(View modeButton) {
        View pinCodeLayout = null;
        Dialog dialog = null;
        int pinCodeLayoutResourceID = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID();

        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        pinCodeLayout = layoutInflater.inflate(pinCodeLayoutResourceID, null);

        switch (pinCodeLayoutResourceID) {
            case R.layout.fragment_pin_code: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(pinCodeLayout);
                dialog = builder.create();
                initPinCodeUI(pinCodeLayout, dialog, modeButton);
                break;
            }
            case R.layout.fragment_pin_code_2: {
                dialog = new Dialog(this.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(pinCodeLayout);
                Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                initPinCodeUI2(pinCodeLayout, dialog, modeButton);
                break;
            }
        }

        // Back cancels the dialog but touches outside do not, so a stray tap does not discard a
        // partly typed PIN.
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            getMDialogs().add(dialog);
            dialog.show();
        }
    }

    /**
     * Fixed four-digit keypad. Each digit fills one bullet image, and the fourth digit sends the
     * PIN without an OK key.
     */
    private void initPinCodeUI(View pinCodeLayout, Dialog pinCodeDialog, View modeButton) {
        ImageView pinCodeBullet1 = pinCodeLayout.findViewById(R.id.bullet1);
        ImageView pinCodeBullet2 = pinCodeLayout.findViewById(R.id.bullet2);
        ImageView pinCodeBullet3 = pinCodeLayout.findViewById(R.id.bullet3);
        ImageView pinCodeBullet4 = pinCodeLayout.findViewById(R.id.bullet4);
        ImageView[] bullets = {pinCodeBullet1, pinCodeBullet2, pinCodeBullet3, pinCodeBullet4};

        TextView b1 = pinCodeLayout.findViewById(R.id.button1);
        TextView b2 = pinCodeLayout.findViewById(R.id.button2);
        TextView b3 = pinCodeLayout.findViewById(R.id.button3);
        TextView b4 = pinCodeLayout.findViewById(R.id.button4);
        TextView b5 = pinCodeLayout.findViewById(R.id.button5);
        TextView b6 = pinCodeLayout.findViewById(R.id.button6);
        TextView b7 = pinCodeLayout.findViewById(R.id.button7);
        TextView b8 = pinCodeLayout.findViewById(R.id.button8);
        TextView b9 = pinCodeLayout.findViewById(R.id.button9);
        TextView b0 = pinCodeLayout.findViewById(R.id.button0);
        TextView cancel = pinCodeLayout.findViewById(R.id.buttonC);
        ImageView clear = pinCodeLayout.findViewById(R.id.buttonB);

        // currentBullet points at the next bullet to fill while fewer than four digits are
        // entered. Trace: typing 1 and 2 fills bullets 0 and 1 and points at bullet 2. Clear then
        // points back at bullet 1, empties it and cuts the code to "1". Typing 5 refills bullet 1
        // and moves on to bullet 2.
        View.OnClickListener pinCodeClickListener = new View.OnClickListener() {
            private String code = "";
            // Field initializers run in order, so code is already "" here and this starts at
            // bullets[0].
            private ImageView currentBullet = bullets[code.length()];

            @Override
            public void onClick(View view) {
                // Digits are ignored once four are entered.
                if (view == b1 && code.length() < bullets.length) {
                    code += "1";
                } else if (view == b2 && code.length() < bullets.length) {
                    code += "2";
                } else if (view == b3 && code.length() < bullets.length) {
                    code += "3";
                } else if (view == b4 && code.length() < bullets.length) {
                    code += "4";
                } else if (view == b5 && code.length() < bullets.length) {
                    code += "5";
                } else if (view == b6 && code.length() < bullets.length) {
                    code += "6";
                } else if (view == b7 && code.length() < bullets.length) {
                    code += "7";
                } else if (view == b8 && code.length() < bullets.length) {
                    code += "8";
                } else if (view == b9 && code.length() < bullets.length) {
                    code += "9";
                } else if (view == b0 && code.length() < bullets.length) {
                    code += "0";
                } else if (view == cancel) {
                    pinCodeDialog.dismiss();
                } else if (view == clear && code.length() > 0) {
                    currentBullet = bullets[code.length() - 1];
                    code = code.substring(0, code.length() - 1);
                    currentBullet.setImageResource(R.drawable.pw_input);
                }

                // Marks the bullet just typed, then advances currentBullet unless the code is
                // full. Cancel and clear are excluded because they draw nothing or have already
                // emptied their bullet.
                if (code.length() <= bullets.length && view != cancel && view != clear) {
                    currentBullet.setImageResource(R.drawable.pw_inputted);
                    if (code.length() < bullets.length) {
                        currentBullet = bullets[code.length()];
                    }
                }
                // The request is posted with a 1 ms delay on the UI handler through
                // VerifyingPincodeTimerTask.
                if (code.length() == bullets.length) {
                    loadingTimerHandler.postDelayed(new VerifyingPincodeTimerTask(ModeChangeFragment.this, pinCodeDialog, modeButton, code), 1);
                }
                LogUtils.INSTANCE.v("climax.4secure", "[PINCODE] code length = " + code.length());
            }
        };
        b1.setOnClickListener(pinCodeClickListener);
        b2.setOnClickListener(pinCodeClickListener);
        b3.setOnClickListener(pinCodeClickListener);
        b4.setOnClickListener(pinCodeClickListener);
        b5.setOnClickListener(pinCodeClickListener);
        b6.setOnClickListener(pinCodeClickListener);
        b7.setOnClickListener(pinCodeClickListener);
        b8.setOnClickListener(pinCodeClickListener);
        b9.setOnClickListener(pinCodeClickListener);
        b0.setOnClickListener(pinCodeClickListener);
        cancel.setOnClickListener(pinCodeClickListener);
        clear.setOnClickListener(pinCodeClickListener);
    }

    /**
     * Variable-length keypad. The code shows in an EditText, and an OK key sends it once it has
     * between 4 and the flavor's pincodeDigits digits. If pincodeDigits is below 4, OK never
     * becomes enabled.
     */
    private void initPinCodeUI2(View pinCodeLayout, Dialog pinCodeDialog, View modeButton) {
        EditText etPinCode = pinCodeLayout.findViewById(R.id.pin_code_edit_text);
        // Keeps the system keyboard from opening, so input comes only from the on-screen digit
        // keys.
        etPinCode.setShowSoftInputOnFocus(false);
        ImageView ivClear = pinCodeLayout.findViewById(R.id.pin_code_clear_image_view);

        TextView b1 = pinCodeLayout.findViewById(R.id.button1);
        TextView b2 = pinCodeLayout.findViewById(R.id.button2);
        TextView b3 = pinCodeLayout.findViewById(R.id.button3);
        TextView b4 = pinCodeLayout.findViewById(R.id.button4);
        TextView b5 = pinCodeLayout.findViewById(R.id.button5);
        TextView b6 = pinCodeLayout.findViewById(R.id.button6);
        TextView b7 = pinCodeLayout.findViewById(R.id.button7);
        TextView b8 = pinCodeLayout.findViewById(R.id.button8);
        TextView b9 = pinCodeLayout.findViewById(R.id.button9);
        TextView b0 = pinCodeLayout.findViewById(R.id.button0);
        TextView cancel = pinCodeLayout.findViewById(R.id.buttonC);
        TextView ok = pinCodeLayout.findViewById(R.id.buttonB);
        // OK starts disabled and is enabled once the code reaches four digits; the clear icon
        // disables it again.
        ok.setEnabled(false);

        View.OnClickListener pinCodeClickListener = new View.OnClickListener() {
            private final int pinCodeDigitsMin = 4;
            private final int pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits();
            private String code = "";

            @Override
            public void onClick(View view) {
                if (view == b1 && code.length() < pinCodeDigits) {
                    code += "1";
                } else if (view == b2 && code.length() < pinCodeDigits) {
                    code += "2";
                } else if (view == b3 && code.length() < pinCodeDigits) {
                    code += "3";
                } else if (view == b4 && code.length() < pinCodeDigits) {
                    code += "4";
                } else if (view == b5 && code.length() < pinCodeDigits) {
                    code += "5";
                } else if (view == b6 && code.length() < pinCodeDigits) {
                    code += "6";
                } else if (view == b7 && code.length() < pinCodeDigits) {
                    code += "7";
                } else if (view == b8 && code.length() < pinCodeDigits) {
                    code += "8";
                } else if (view == b9 && code.length() < pinCodeDigits) {
                    code += "9";
                } else if (view == b0 && code.length() < pinCodeDigits) {
                    code += "0";
                } else if (view == cancel) {
                    pinCodeDialog.dismiss();
                } else if (view == ok && code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    loadingTimerHandler.postDelayed(new VerifyingPincodeTimerTask(ModeChangeFragment.this, pinCodeDialog, modeButton, code), 1);
                } else if (view == ivClear) {
                    etPinCode.getText().clear();
                    code = "";
                    ok.setEnabled(false);
                }

                // Digit and clear presses copy code into the EditText; cancel and OK leave it
                // unchanged.
                if (view != cancel && view != ok) {
                    etPinCode.setText(code);
                }

                // Example with pincodeDigits 6: the fourth digit enables OK, the fifth and sixth
                // keep it on, and a seventh is ignored.
                if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    ok.setEnabled(true);
                }
            }
        };
        b1.setOnClickListener(pinCodeClickListener);
        b2.setOnClickListener(pinCodeClickListener);
        b3.setOnClickListener(pinCodeClickListener);
        b4.setOnClickListener(pinCodeClickListener);
        b5.setOnClickListener(pinCodeClickListener);
        b6.setOnClickListener(pinCodeClickListener);
        b7.setOnClickListener(pinCodeClickListener);
        b8.setOnClickListener(pinCodeClickListener);
        b9.setOnClickListener(pinCodeClickListener);
        b0.setOnClickListener(pinCodeClickListener);
        cancel.setOnClickListener(pinCodeClickListener);
        ok.setOnClickListener(pinCodeClickListener);
        ivClear.setOnClickListener(pinCodeClickListener);
    }

    /**
     * Loads the stored fingerprint PINs of the current fingerprint user on this panel, keyed by
     * zero-based area index as a string. The preference keys join the decrypted user name, the
     * panel MAC and, for the on/off flag, the area index. An empty stored string gives an empty
     * map.
     */
    private HashMap<String, String> getBioAreaPincode() {
        SharedPreferences pref = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        // Objects.toString turns a null decrypt result into "", so the keys then begin with the
        // MAC alone.
        String fingerprintUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getFingerprintBindingUser("")), "");
        String sMacID = GlobalInfo.INSTANCE.getSMacID();
        String areaName = String.valueOf(mCurrentAreaShown - 1);
        // Flag key example: user "u", MAC "m" and mCurrentAreaShown 2 give key "um1". A missing
        // key reads as false.
        mBioActived = pref.getBoolean(fingerprintUserName + sMacID + areaName, false);

        String json = pref.getString(fingerprintUserName + sMacID, "");
        if (json.equals("")) {
            return new HashMap<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Gson reads the stored JSON object into a map of area index to PIN.
        return gson.fromJson(json, type);
    }

    /**
     * Example: a map without key "2" gives "", so callers test for an empty string instead of
     * null.
     */
    private String valueToStringOrEmpty(Map<String, ?> map, String key) {
        Object value = map.get(key);

        return value == null ? "" : value.toString();
    }

    /**
     * Posts the mode change for one area, using either the passed PIN or, after fingerprint login,
     * the stored one. The success handler starts the shift, possibly after the exit delay;
     * failures and HTTP errors end in dialogs. A bypassable fault can lead through ByPassActivity
     * back here with isBypass true.
     */
    private void doVerifyingPincode(String areaNumber, View modeButton, String pinCode, Boolean isBypass) {
        // The tag is captured now, so the response is applied only if the button still names the
        // same mode when the response arrives.
        String targetMode = modeButton.getTag().toString();
        String panelMode;
        if (modeButton.getTag().equals(TAG_HOME)) {
            panelMode = Panel.Companion.getHOME();
        } else {
            if (modeButton.getTag().equals(TAG_ARM)) {
                panelMode = Panel.Companion.getARM();
            } else {
                panelMode = Panel.Companion.getDISARM();
            }
        }
        JSONObject params = new JSONObject();

        // This call also refreshes mBioActived, which the PIN choice below reads. An areaNumber of
        // "3" looks up key "2".
        HashMap<String, String> bioAreaPincodes = getBioAreaPincode();
        String bioPincode = valueToStringOrEmpty(bioAreaPincodes, String.valueOf(Integer.valueOf(areaNumber) - 1));

        try {
            params.put("area", areaNumber);
            params.put("mode", panelMode);
            // After a fingerprint login, a stored fingerprint PIN replaces the passed one only when
            // it exists and fingerprint use is on for the area. Otherwise the typed PIN is sent.
            if(!GlobalInfo.INSTANCE.getSIsFingerprintLogin() || bioPincode.equals("") || !mBioActived) {
                params.put("pincode", pinCode);
            } else {
                params.put("pincode", bioPincode);
            }

            // format is "1" when the flavor supports one-time bypass and "0" otherwise. bypass "1"
            // is sent only on the retry from onActivityResult.
            if (FlavorFactory.getFlavorInstance().isSupportOneTimeBypass()) {
                params.put("format", "1");
            }
            else {
                params.put("format", "0");
            }

            if(isBypass) {
                params.put("bypass", "1");
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_MODE_POST(), GlobalInfo.INSTANCE.getSToken(), params,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        // Success needs an accepted response and an unchanged tag on the button.
                        // Any other response goes to the else branch, which shows a dialog only
                        // for code 996.
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response) && (modeButton.getTag().equals(targetMode))) {
                            ModeChangeFragment frag = (ModeChangeFragment) fragment;
                            int delayTime = 0;
                            // The left button moves to the centre with shiftRight, and the right
                            // button with shiftLeft. bShiftLeft records which one, so afterLoading
                            // can make the same choice later.
                            if (modeButton == frag.mLeftButton) {
                                bShiftLeft = true;
                                JSONArray jsonArray_areas = GlobalInfo.INSTANCE.getSAreaInfo();
                                JSONObject modeInfo;
                                try {
                                    // The exit delay comes from the area info entry at
                                    // mCurrentAreaShown - 1, read when the response arrives:
                                    // away_exit_delay for arm, home_exit_delay for home, and 0 for
                                    // disarm. Example: arming area 2 with away_exit_delay 30 in
                                    // entry 1 passes 30 to startLoading and defers the shift.
                                    modeInfo = jsonArray_areas.getJSONObject(mCurrentAreaShown - 1);
                                    if (!modeButton.getTag().equals(TAG_DISARM)) {
                                        if (modeButton.getTag().equals(TAG_ARM))
                                            delayTime = modeInfo.getInt("away_exit_delay");
                                        else
                                            delayTime = modeInfo.getInt("home_exit_delay");
                                    }

                                    // With a positive delay, bLoading blocks updateModeUI while
                                    // the parent's loading runs, and the shift waits for
                                    // afterLoading. A zero delay shifts at once.
                                    if (delayTime > 0) {
                                        if (m_HomeFragment != null) {
                                            // A firmware version starting with Z1_FW_PREFIX means
                                            // the parent is cast to Z1HomeFragment; any other
                                            // version is cast to HomeFragment.
                                            if (GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX)) {
                                                bLoading = true;
                                                ((Z1HomeFragment)m_HomeFragment).startLoading(delayTime);
                                            } else {
                                                bLoading = true;
                                                ((HomeFragment)m_HomeFragment).startLoading(delayTime);
                                            }
                                        }
                                    } else
                                        frag.changeModeForLeftButton();
                                } catch (JSONException e) {
                                    // A missing area entry or delay key falls back to an immediate
                                    // shift.
                                    frag.changeModeForLeftButton();
                                    e.printStackTrace();
                                }
                            } else if (modeButton == frag.mRightButton) {
                                bShiftLeft = false;
                                JSONArray jsonArray_areas = GlobalInfo.INSTANCE.getSAreaInfo();
                                JSONObject modeInfo;
                                try {
                                    modeInfo = jsonArray_areas.getJSONObject(mCurrentAreaShown - 1);
                                    if (!modeButton.getTag().equals(TAG_DISARM)) {
                                        if (modeButton.getTag().equals(TAG_ARM))
                                            delayTime = modeInfo.getInt("away_exit_delay");
                                        else
                                            delayTime = modeInfo.getInt("home_exit_delay");
                                    }

                                    if (delayTime > 0) {
                                        if (m_HomeFragment != null) {
                                            if (GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX)) {
                                                bLoading = true;
                                                ((Z1HomeFragment)m_HomeFragment).startLoading(delayTime);
                                            } else {
                                                bLoading = true;
                                                ((HomeFragment)m_HomeFragment).startLoading(delayTime);
                                            }
                                        }
                                    } else
                                        frag.changeModeForRightButton();
                                } catch (JSONException e) {
                                    frag.changeModeForRightButton();
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Server refusal inside a normal response. Code and message default to
                            // "" if absent, and only code 996 shows its message.
                            String code = "";
                            String message = "";
                            try {
                                code = response.getString("code");
                                message = response.getString("message");
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            if (code.equals("996")) {
                                // Breaks the message at each ": " and "; " for the dialog.
                                // Example: "Zone 3: open; Zone 5: open" becomes the four lines
                                // "Zone 3:", "open;", "Zone 5:" and "open".
                                if (message.contains(": ")) {
                                    message = message.replace(": ", ":\n");
                                }
                                if (message.contains("; ")) {
                                    message = message.replace("; ", ";\n");
                                }
                                DialogUtils.INSTANCE.showCommonDialog(getContext(), message);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {
                    // HTTP errors are handled here only when the base URL resource contains "v2".
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment frag) {
                        if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                            String dialogMessage = "";
                            ModeChangeFragment fragment = (ModeChangeFragment) frag;
                            // A 400 carries a JSON body whose code picks the dialog, and a 400
                            // without body data shows nothing. Any other error, including one with
                            // no response at all, shows the action-timeout message.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                                if (error.networkResponse.data != null) {
                                    try {
                                        String body = new String(error.networkResponse.data,StandardCharsets.UTF_8);
                                        // Gson parses into Map<String, Object>. The String casts
                                        // below throw if code or message is not a JSON string, and
                                        // the catch at the end only logs that, with no dialog.
                                        Map<String, Object> map = new Gson().fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());

                                        if (map != null) {
                                            LogUtils.INSTANCE.d("climax.4secure", "[ModeChangeFragment][doVerifyingPincode] body json = " + map);
                                            if (map.containsKey("code")) {
                                                String code = (String) map.get("code");
                                                String message = (String) map.get("message");
                                                if (code.equals("996")) {
                                                    ArrayList<HashMap<String, String>> array = new ArrayList<>();

                                                    // data is the list of faults for ByPassActivity. If
                                                    // it is absent or not a list, array stays empty and
                                                    // the plain message is shown instead.
                                                    if (map.containsKey("data")) {
                                                        try {
                                                            array = (ArrayList<HashMap<String, String>>) map.get("data");
                                                        } catch (ClassCastException e) {
                                                            Helper.logExecptionStackTrace(e);
                                                        }
                                                    }

                                                    // When one-time bypass is supported and faults are
                                                    // listed, a warning offers the bypass screen. The
                                                    // PIN and button are saved first, so
                                                    // onActivityResult can resend the same request.
                                                    if (FlavorFactory.getFlavorInstance().isSupportOneTimeBypass() && !array.isEmpty()) {
                                                        String dialogText = UIHelper.INSTANCE.getResString(R.string.v2_mg_security_mode_change_fault_one_time_bypass);
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                                                        View warningView = getLayoutInflater().inflate(R.layout.dialog_warning_message, null);
                                                        builder.setView(warningView);
                                                        Button cancelButton = warningView.findViewById(R.id.ok_button);
                                                        TextView title = warningView.findViewById(R.id.title);
                                                        View separatorTitle = warningView.findViewById(R.id.separator_title);
                                                        TextView text2 = warningView.findViewById(R.id.text2);
                                                        title.setVisibility(View.GONE);
                                                        separatorTitle.setVisibility(View.GONE);
                                                        text2.setText(dialogText);

                                                        mFaultPinCode = pinCode;
                                                        mModeButton = modeButton;
                                                        Dialog warningDialog = builder.create();
                                                        warningDialog.setCancelable(true);
                                                        warningDialog.setCanceledOnTouchOutside(false);
                                                        fragment.getMDialogs().add(warningDialog);

                                                        // The dialog's only button, found as ok_button,
                                                        // opens ByPassActivity with the fault list and
                                                        // closes the warning. The result returns to
                                                        // onActivityResult as ONE_TIME_BYPASS_REQUEST.
                                                        ArrayList<HashMap<String, String>> finalArray = array;
                                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                Intent intent = new Intent();
                                                                intent.setClass(getContext(), ByPassActivity.class);
                                                                intent.putExtra("fault_array", finalArray);
                                                                startActivityForResult(intent, ONE_TIME_BYPASS_REQUEST);
                                                                warningDialog.dismiss();
                                                            }
                                                        });

                                                        warningDialog.show();
                                                    }
                                                    else {
                                                        // Same line breaking as in the success handler's
                                                        // code 996 path.
                                                        if (message.contains(": ")) {
                                                            message = message.replace(": ", ":\n");
                                                        }
                                                        if (message.contains("; ")) {
                                                            message = message.replace("; ", ";\n");
                                                        }
                                                        DialogUtils.INSTANCE.showCommonDialog(getContext(), message);
                                                    }
                                                } else if (code.equals("995")) {
                                                    dialogMessage = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_change_fault);
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), dialogMessage);
                                                } else if (code.equals("992")) {  //Wrong passcode
                                                    dialogMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_pin_wrong);
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), dialogMessage);
                                                } else if (code.equals("997")) {
                                                    dialogMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), dialogMessage);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else {
                                dialogMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);
                                DialogUtils.INSTANCE.showCommonDialog(getContext(), dialogMessage);
                            }
                        }
                    }
                },
                true, null);
    }

    /**
     * Redraws the buttons for mCurrentAreaShown from the shared Panel model. It does nothing
     * during the exit-delay loading. Its first call measures the three button slots, so it needs
     * to run after layout has placed the buttons.
     */
    private void updateModeUI() {
        if (bLoading) {
            return;
        }

        // Measured only once. The rectangles stay the fixed slot positions for every later
        // animation while the views themselves trade places.
        if (mCenterButtonRect == null) {
            mCenterButtonRect = new Rect();
            mLeftButtonRect = new Rect();
            mRightButtonRect = new Rect();
            mCenterButton.getGlobalVisibleRect(mCenterButtonRect);
            mLeftButton.getGlobalVisibleRect(mLeftButtonRect);
            mRightButton.getGlobalVisibleRect(mRightButtonRect);
            calculateCurveCoeff();
        }
        Panel panel = PanelCenter.Companion.getInstace().getPanel();
        int areaIndex = mCurrentAreaShown - 1;
        String panelMode = "";
        // An area number outside the panel's area count leaves panelMode as "", which
        // updateModeButtons treats as home.
        if (areaIndex >= 0 && areaIndex < panel.getMNumberOfAreas()) {
            Panel.PanelStatus part = panel.getMAreaModes().get(areaIndex);
            panelMode = mapModeToResourceString(part.getMMode());
        }
        mCurrentModeTextview.setText(panelMode);
        LogUtils.INSTANCE.v("climax.4secure", "[MODECHANGE] read panel.area1Mode is " + panelMode);
        updateModeButtons(panelMode);
    }

    /**
     * Converts a server mode to display text; any value other than ARM or DISARM becomes home.
     */
    private String mapModeToResourceString(String mode) {
        if (mode.equals(Panel.Companion.getARM()))
            return TAG_ARM;
        if (mode.equals(Panel.Companion.getDISARM()))
            return TAG_DISARM;
        return TAG_HOME;
    }

    /**
     * The panel model keeps the server's mode values, not the display texts of the buttons.
     */
    private String mapResourceStringToMode(String tag) {
        if (tag.equals(TAG_ARM))
            return Panel.Companion.getARM();
        if (tag.equals(TAG_DISARM))
            return Panel.Companion.getDISARM();
        return Panel.Companion.getHOME();
    }

    /**
     * Sets tags, images and listeners for the three slots from the current mode's text. The modes
     * keep a fixed cycle read left to right, with the current one in the centre: disarm gives
     * home-disarm-away, away gives disarm-away-home, and home gives away-home-disarm. Any other
     * text, including "", takes the home layout.
     */
    private void updateModeButtons(String mode) {
        if (mode.equals(TAG_DISARM)) {
            mLeftButton.setTag(TAG_HOME);
            mCenterButton.setTag(TAG_DISARM);
            mRightButton.setTag(TAG_ARM);
            mLeftButton.setImageResource(R.drawable.mode_home_off);
            mCenterButton.setImageResource(R.drawable.mode_disarm_on);
            mRightButton.setImageResource(R.drawable.mode_arm_off);
            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_disarm));
            mCurrentModeTextview.setText(TAG_DISARM);
        } else if (mode.equals(TAG_ARM)) {
            mLeftButton.setTag(TAG_DISARM);
            mCenterButton.setTag(TAG_ARM);
            mRightButton.setTag(TAG_HOME);
            mLeftButton.setImageResource(R.drawable.mode_disarm_off);
            mCenterButton.setImageResource(R.drawable.mode_arm_on);
            mRightButton.setImageResource(R.drawable.mode_home_off);
            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_arm));
            mCurrentModeTextview.setText(TAG_ARM);
        } else {    //  mode == TAG_HOME
            mLeftButton.setTag(TAG_ARM);
            mCenterButton.setTag(TAG_HOME);
            mRightButton.setTag(TAG_DISARM);
            mLeftButton.setImageResource(R.drawable.mode_arm_off);
            mCenterButton.setImageResource(R.drawable.mode_home_on);
            mRightButton.setImageResource(R.drawable.mode_disarm_off);
            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_home));
            mCurrentModeTextview.setText(TAG_HOME);
        }

        // Shows the pressed image while a side button is held and the released image on lift. It
        // returns false so the click still fires. Only the side buttons get this listener.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ImageView btn = (ImageView) view;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (btn.getTag().equals(TAG_ARM)) {
                        btn.setImageResource(R.drawable.mode_arm_on);
                    } else if (btn.getTag().equals(TAG_HOME)) {
                        btn.setImageResource(R.drawable.mode_home_on);
                    } else if (btn.getTag().equals(TAG_DISARM)) {
                        btn.setImageResource(R.drawable.mode_disarm_on);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (btn.getTag().equals(TAG_ARM)) {
                        btn.setImageResource(R.drawable.mode_arm_off);
                    } else if (btn.getTag().equals(TAG_HOME)) {
                        btn.setImageResource(R.drawable.mode_home_off);
                    } else if (btn.getTag().equals(TAG_DISARM)) {
                        btn.setImageResource(R.drawable.mode_disarm_off);
                    }
                }
                return false;
            }
        };

        mLeftButton.setOnTouchListener(touchListener);
        mCenterButton.setOnTouchListener(null);
        mRightButton.setOnTouchListener(touchListener);
        mLeftButton.setOnClickListener(mModeButtonClickListener);
        mRightButton.setOnClickListener(mModeButtonClickListener);
        // The centre button is clickable only when disarmed, so disarm can be sent again while
        // already disarmed; in other modes tapping the centre does nothing.
        if (mode.equals(TAG_DISARM)) {
            mCenterButton.setOnClickListener(mModeButtonClickListener);
        } else {
            mCenterButton.setOnClickListener(null);
        }
        // Re-enables the tabs that changeModeForLeftButton and changeModeForRightButton disabled.
        setAreasEnabled(true);
    }

    /**
     * Fits y = cy + k(x - cx)^2 through the centre and right button centres. Example: centre (540,
     * 800) and right (840, 700) give dx 300, dy -100 and k = -100 / 90000, about -0.00111. A point
     * at x 240 then lies at y 700, level with the right button.
     */
    private void calculateCurveCoeff() {
        float dx = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        float dy = mRightButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();
        mCurveCoeff = dy / (dx * dx);
    }

    /**
     * Animates a left-button change over 1000 ms. The left button slides and grows into the centre
     * slot, the centre one moves to the right slot, and the right one runs off the right edge and
     * wraps in from the left into the left slot. Each frame sets x linearly by progress and y from
     * the parabola at the view's current x.
     */
    private void shiftRight(final View left, final View center, final View right) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final float screenWidth = dm.widthPixels;
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
        animator.setDuration(1000);

        // Offsets and scales that bring each view exactly onto the neighbouring slot's centre and
        // width at progress 1.
        final float finalTranslationXForLeft = mCenterButtonRect.exactCenterX() - mLeftButtonRect.exactCenterX();
        final float finalScaleForLeft = (float) mCenterButtonRect.width() / (float) mLeftButtonRect.width();
        final float finalTranslationXForCenter = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        final float finalScaleForCenter = (float) mRightButtonRect.width() / (float) mCenterButtonRect.width();
        // Total travel of the wrapping button. Example: screen width 1080, right slot left 800,
        // button width 200 and left slot left 80 give 1080 - 800 + 200 + 80 = 560.
        final float outscreenTranslationForRight = screenWidth - mRightButtonRect.left + (right.getWidth() + mLeftButtonRect.left);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                // animating left
                float translationX = finalTranslationXForLeft * progress;
                float leftCenterX = left.getX() + left.getWidth() / 2f;
                // Vertical offset that puts the view's current centre on the parabola, measured
                // from the centre y of the view's own slot.
                float translationY = mCenterButtonRect.exactCenterY() + mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()) - mLeftButtonRect.exactCenterY();
                float scale = 1 + (finalScaleForLeft - 1) * progress;
                left.setTranslationX(translationX);
                left.setTranslationY(translationY);
                left.setScaleX(scale);
                left.setScaleY(scale);

                // animating center
                translationX = finalTranslationXForCenter * progress;
                float centerCenterX = center.getX() + center.getWidth() / 2f;
                translationY = mCurveCoeff * (centerCenterX - mCenterButtonRect.exactCenterX()) * (centerCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();
                scale = 1 + (finalScaleForCenter - 1) * progress;
                center.setTranslationX(translationX);
                center.setTranslationY(translationY);
                center.setScaleX(scale);
                center.setScaleY(scale);

                // animating right
                if (!outScreen) {
                    translationX = outscreenTranslationForRight * progress;
                    float rightCenterX = right.getX() + right.getWidth() / 2f;
                    translationY = mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mRightButtonRect.exactCenterY();
                    right.setTranslationX(translationX);
                    right.setTranslationY(translationY);
                    // Once the button's x passes the screen width, the rest of the move is shifted
                    // back by screen width plus button width. Continuing the example, x = 800 +
                    // 560p passes 1080 just after p 0.5. At p 1 the offset 560 - 1280 = -720 puts
                    // x at 80, the left slot.
                    if (!outScreen && screenWidth < right.getX()) {
                        outScreen = true;
                        firstPartTranslationX = translationX;
                    }
                } else {
                    translationX = outscreenTranslationForRight * progress - screenWidth - right.getWidth();
                    float rightCenterX = right.getX() + right.getWidth() / 2f;
                    translationY = mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mRightButtonRect.exactCenterY();
                    right.setTranslationX(translationX);
                    right.setTranslationY(translationY);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Transforms are cleared because the views are re-anchored instead: the moved
                // buttons now sit in their new slots through the swapped layout params.
                left.setScaleX(1);
                left.setScaleY(1);
                left.setTranslationX(0);
                left.setTranslationY(0);
                center.setScaleX(1);
                center.setScaleY(1);
                center.setTranslationX(0);
                center.setTranslationY(0);
                right.setScaleX(1);
                right.setScaleY(1);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Rotates the button fields to match the screen: old right becomes left, old left
                // becomes centre, and old centre becomes right. The RIGHT_OF and LEFT_OF rules are
                // re-pointed at the new centre's ID, and the slot params go to the views now in
                // each slot.
                mLeftButton = (ImageView) right;
                mCenterButton = (ImageView) left;
                mRightButton = (ImageView) center;
                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());
                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());
                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                // Rebuilds tags, images and listeners from the new centre's tag. This also
                // restores the listeners, label and tabs that were removed when the change
                // started.
                updateModeButtons((String) mCenterButton.getTag());
                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;
                // Records the centre tag's mode as this area's mode in the shared panel model, which
                // updateModeUI reads on the next refresh. Area numbers outside the panel's area
                // count are skipped.
                if (areaIndex >= 0 && areaIndex < panel.getMNumberOfAreas()) {
                    Panel.PanelStatus part = panel.getMAreaModes().get(areaIndex);
                    part.setMMode(mapResourceStringToMode((String) mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Mirror of shiftRight for a right-button change. The right button moves into the centre, the
     * centre one to the left slot, and the left one leaves past the left edge and wraps in from
     * the right.
     */
    private void shiftLeft(final View left, final View center, final View right) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final float screenWidth = dm.widthPixels;
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
        animator.setDuration(1000);

        final float finalTranslationXForRight = mCenterButtonRect.exactCenterX() - mRightButtonRect.exactCenterX();
        final float finalScaleForRight = (float) mCenterButtonRect.width() / (float) mRightButtonRect.width();
        final float finalTranslationXForCenter = mLeftButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        final float finalScaleForCenter = (float) mLeftButtonRect.width() / (float) mCenterButtonRect.width();
        // Same travel total as in shiftRight, using the left button's width, applied in the
        // negative direction.
        final float outscreenTranslationForLeft = screenWidth - mRightButtonRect.left + (left.getWidth() + mLeftButtonRect.left);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                // animating right
                float translationX = finalTranslationXForRight * progress;
                float rightCenterX = right.getX() + right.getWidth() / 2f;
                float translationY = mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mRightButtonRect.exactCenterY();
                float scale = 1 + (finalScaleForRight - 1) * progress;
                right.setTranslationX(translationX);
                right.setTranslationY(translationY);
                right.setScaleX(scale);
                right.setScaleY(scale);

                // animating center
                translationX = finalTranslationXForCenter * progress;
                float centerCenterX = center.getX() + center.getWidth() / 2f;
                translationY = mCurveCoeff * (centerCenterX - mCenterButtonRect.exactCenterX()) * (centerCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();
                scale = 1 + (finalScaleForCenter - 1) * progress;
                center.setTranslationX(translationX);
                center.setTranslationY(translationY);
                center.setScaleX(scale);
                center.setScaleY(scale);

                // animating left
                if (!outScreen) {
                    translationX = -outscreenTranslationForLeft * progress;
                    float leftCenterX = left.getX() + left.getWidth() / 2f;
                    translationY = mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mLeftButtonRect.exactCenterY();
                    left.setTranslationX(translationX);
                    left.setTranslationY(translationY);
                    // Once the button is fully past the left edge, screen width plus button width
                    // is added back. With the numbers from shiftRight, x = 80 - 560p drops below
                    // -200 just after p 0.5. At p 1 the offset -560 + 1280 = 720 puts x at 800,
                    // the right slot.
                    if (!outScreen && left.getX() + left.getWidth() < 0) {
                        outScreen = true;
                        firstPartTranslationX = translationX;
                    }
                } else {
                    translationX = -outscreenTranslationForLeft * progress + screenWidth + left.getWidth();
                    float leftCenterX = left.getX() + left.getWidth() / 2f;
                    translationY = mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY() - mLeftButtonRect.exactCenterY();
                    left.setTranslationX(translationX);
                    left.setTranslationY(translationY);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                left.setScaleX(1);
                left.setScaleY(1);
                left.setTranslationX(0);
                left.setTranslationY(0);
                center.setScaleX(1);
                center.setScaleY(1);
                center.setTranslationX(0);
                center.setTranslationY(0);
                right.setScaleX(1);
                right.setScaleY(1);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Old centre becomes left, old right becomes centre, and old left becomes right;
                // re-anchoring then proceeds as in shiftRight.
                mLeftButton = (ImageView) center;
                mCenterButton = (ImageView) right;
                mRightButton = (ImageView) left;
                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());
                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());
                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                updateModeButtons((String) mCenterButton.getTag());
                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;
                // Same panel-model write as at the end of shiftRight, here for the right-button
                // change.
                if (areaIndex >= 0 && areaIndex < panel.getMNumberOfAreas()) {
                    Panel.PanelStatus part = panel.getMAreaModes().get(areaIndex);
                    part.setMMode(mapResourceStringToMode((String) mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Panel update handler for the plain tab layout. It holds the fragment weakly and ignores
     * updates once the fragment is gone or detached. Otherwise it builds the tabs if needed and
     * refreshes the buttons unless a shift is in progress.
     */
    private static class PanelStatusListener implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListener(ModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ModeChangeFragment fragment = mFragmentWeakReference.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            fragment.updateAreaUI();
            if (fragment.mLeftButton.hasOnClickListeners()) {
                fragment.updateModeUI();
            }
        }

        @Override
        public void onDataUpdatedFailed() {

        }

        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }
    }

    /**
     * Panel update handler for the learned-area layout. Each panel update triggers a device
     * update, and the device listener builds the tabs, because tab visibility depends on the
     * devices in each area.
     */
    private static class PanelStatusListenerShowAreaByLearned implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListenerShowAreaByLearned(ModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ModeChangeFragment fragment = mFragmentWeakReference.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            // The device listener is created only once and stored in the fragment, so repeated
            // panel updates reuse it.
            if (fragment.getMDevicesCenterListener() == null) {
                fragment.setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
                    @Override
                    public void onDataUpdatedSuccessful() {
                        ModeChangeFragment fragment = mFragmentWeakReference.get();
                        if (fragment == null || !fragment.isAdded()) {
                            return;
                        }

                        fragment.updateAreaUIByLearned();
                    }

                    @Override
                    public void onDataUpdatedFailed() {

                    }

                    @Override
                    public void onDataUpdatedSuccessfulForControl() {

                    }
                });
            }

            // A device update is requested on every panel update; updateAreaUIByLearned then
            // refreshes the buttons when no shift is running.
            DevicesCenter.getInstace().requestDataUpdate(null, fragment, fragment.getMDevicesCenterListener(), false);
        }

        @Override
        public void onDataUpdatedFailed() {

        }

        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }
    }

    /**
     * Requests fresh panel data at once and subscribes to MODE_CHANGE pushes with the same
     * listener, keyed by this class name. onPause removes the subscription under the same key, so
     * the two calls must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        PanelCenter.Companion.getInstace().requestDataUpdate(null, this, getMPanelStatusListener(), true);
        WebsocketReceiver.getInstance().setOnDataChangeListener("MODE_CHANGE", this.getClass().toString(), getMPanelStatusListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        WebsocketReceiver.getInstance().removeOnDataChangeListener("MODE_CHANGE", this.getClass().toString());
    }

    /**
     * Maps the panel's GSM level string to an icon. "" hides the icon, "-1" shows the
     * removed-dongle icon and "0" the empty one. "1"-"3", "4"-"5", "6"-"7" and "8"-"9" show levels
     * one to four, so "5" gives icon_gsm_2. Any other string shows the icon with its previous
     * image.
     */
    private void updateGSMIcon() {
        final Panel panel = PanelStatusCenter.Companion.getInstace().getPanel();
        String strGSM = panel.getMPanelGSM();
        if (strGSM.equals("")) {
            mGSMDisplay.setVisibility(View.GONE);
        } else {
            mGSMDisplay.setVisibility(View.VISIBLE);
        }

        switch (strGSM) {
            case "-1":
                mGSMDisplay.setImageResource(R.drawable.icon_dongle_removed);
                break;
            case "0":
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_0);
                break;
            case "1":
            case "2":
            case "3":
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_1);
                break;
            case "4":
            case "5":
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_2);
                break;
            case "6":
            case "7":
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_3);
                break;
            case "8":
            case "9":
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_4);
                break;
        }
    }

    /**
     * Ends the exit-delay wait that began in doVerifyingPincode's success handler. It clears
     * bLoading so panel updates redraw again, then runs the shift for the button recorded in
     * bShiftLeft.
     */
    public void afterLoading() {
        bLoading = false;

        if (bShiftLeft) {
            changeModeForLeftButton();
        } else {
            changeModeForRightButton();
        }
    }

    /**
     * After ByPassActivity returns OK, resends the saved faulted change with bypass set, for the
     * area shown at that moment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ONE_TIME_BYPASS_REQUEST && resultCode == Activity.RESULT_OK) {
            doVerifyingPincode(String.valueOf(mCurrentAreaShown), mModeButton, mFaultPinCode, true);
        }
    }

    /**
     * Enables or disables the tab row and every child in it, hidden ones included.
     */
    private void setAreasEnabled(boolean enabled) {
        mAreasBlock.setEnabled(enabled);
        for (int i = 0; i < mAreasBlock.getChildCount(); i++) {
            mAreasBlock.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Runs the PIN check when posted. It hops to the UI thread, dismisses the PIN dialog,
     * then sends the request. Everything is held weakly and skipped if it has gone, and the area
     * is read when the task runs.
     */
    private static class VerifyingPincodeTimerTask extends TimerTask {
        private final WeakReference<ModeChangeFragment> mFragmentWeakReference;
        private final WeakReference<Dialog> mDialogWeakReference;
        private final WeakReference<View> mModeButtonWeakReference;
        private String mCode = "";

        public VerifyingPincodeTimerTask(ModeChangeFragment fragment, Dialog pinCodeDialog, View modeButton, String code) {
            mFragmentWeakReference = new WeakReference<>(fragment);
            mDialogWeakReference = new WeakReference<>(pinCodeDialog);
            mModeButtonWeakReference = new WeakReference<>(modeButton);
            mCode = code;
        }

        @Override
        public void run() {
            UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Dialog pinCodeDialog = mDialogWeakReference.get();
                    if (pinCodeDialog != null) {
                        pinCodeDialog.dismiss();
                    }

                    ModeChangeFragment fragment = mFragmentWeakReference.get();
                    View modeButton = mModeButtonWeakReference.get();
                    if (fragment != null && fragment.isAdded() && modeButton != null) {
                        fragment.doVerifyingPincode(String.valueOf(fragment.mCurrentAreaShown), modeButton, mCode, false);
                    }
                }
            });
        }
    }
}
