/*
 * Shows the security panel's current mode as three round buttons (home, disarm and arm) with
 * optional area tabs, and sends mode changes to the server. The status listeners set up in
 * onCreateView feed updateAreaUI or updateAreaUIByLearned and updateModeUI. These read the cached
 * Panel and lay out the buttons through updateModeButtons. A tap fills the getModeFromHome queue
 * with panel modes and asks for a PIN unless fingerprint login is active. doVerifyingPincode then
 * sends the queue one request per entry, head first. After the last success, shiftRight or
 * shiftLeft rotates the tapped button into the centre and writes the new mode into the cached
 * Panel.
 */
package com.garlenex.fourSecure.homeTab;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;
import com.garlenex.fourSecure.models.PanelOnlineCenter;
import com.garlenex.fourSecure.models.PanelStatusCenter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields mLeftButton, mCenterButton and mRightButton always name whichever view sits in each
 * slot. Each view's tag holds the localized label of the mode it stands for. The click, touch and
 * animation code all decide what to do from those tags. The selected home combination is a
 * three-bit mask, kept in bitHomeArm and persisted in shared preferences.
 */
@SuppressWarnings("CanBeFinal")
public class ElkronModeChangeFragment extends ModeChangeFragment {
    /**
     * Labels under the two side buttons. They are made visible only when the flavor shows all mode
     * texts, and are hidden again while a rotation plays.
     */
    private TextView mLeftButtonTextView;
    private TextView mRightButtonTextView;
    /**
     * Shows the label of the current mode in a per-mode color set by updateModeButtons. It is made
     * invisible during a rotation and restored when updateModeButtons runs after it.
     */
    private TextView mCurrentModeTextview;
    /**
     * Tab labels that onCreateView sets to the area word plus a number. The area builders reach
     * the tabs again as children of mAreasBlock, by position.
     */
    private TextView mArea1Textview;
    private TextView mArea2Textview;
    private TextView mArea3Textview;
    private TextView mArea4Textview;
    private TextView mArea5Textview;

    /**
     * These fields follow the slots, not the views. The rotation end handlers reassign them, so
     * after a shift the same field may point to a different ImageView.
     */
    private ImageView mLeftButton;
    private ImageView mCenterButton;
    private ImageView mRightButton;

    /**
     * Taken once per slot in onCreateView. Each object stays with its slot while the views rotate:
     * at the end of a rotation each view gets the params of the slot it moved into, so it snaps
     * there.
     */
    private RelativeLayout.LayoutParams mLeftParams;
    private RelativeLayout.LayoutParams mCenterParams;
    private RelativeLayout.LayoutParams mRightParams;

    /**
     * Global on-screen rectangles of the three slots, measured once on the first updateModeUI
     * call. They are the start and end points for every later rotation, and a null centre
     * rectangle means "not measured yet".
     */
    private Rect mLeftButtonRect;
    private Rect mCenterButtonRect;
    private Rect mRightButtonRect;

    /**
     * Parent of the area tabs. Its child count caps how many panel areas can be shown; a panel
     * reporting more areas than children gets no tabs at all.
     */
    private LinearLayout mAreasBlock;

    /**
     * One handler shared by all mode buttons. It reads the tapped view's tag to decide which mode
     * to queue, so it works whichever view currently sits in a slot.
     */
    private View.OnClickListener mModeButtonClickListener;

    /**
     * Localized labels loaded in onCreateView. They are used both as display text and as view
     * tags, so comparisons against tags only match labels from the same resources.
     */
    private String TAG_ARM = "";
    private String TAG_DISARM = "";
    private String TAG_HOME = "";
    private String TAG_HOME_A;
    private String TAG_HOME_AB;
    private String TAG_HOME_AC;
    private String TAG_HOME_B;
    private String TAG_HOME_BC;
    private String TAG_HOME_C;

    /**
     * Coefficient k of the parabola y = k * dx * dx that buttons follow while rotating, where dx
     * is the horizontal distance from the centre slot. It is computed once by calculateCurveCoeff.
     */
    private float mCurveCoeff;
    /**
     * Holds a Panel mode string from homeModeBitToStr, not one of the localized TAG_ labels.
     * mapTagToMode returns it for the home button, and mapModeToResourceString converts it to a
     * label for display.
     */
    private String mHomeButtonTAG;

    private ImageView mPanelStatusIcon;
    private ImageView mGSMDisplay;

    /**
     * Shared-preferences key and the bit values of the home mask: home 1 is bit 1, home 2 is bit
     * 2, home 3 is bit 4. FULL_ARM is all three bits, and homeModeBitToStr maps it to the ARM
     * mode.
     */
    private static final String HOME_ARM = "HomeArm";
    private static final int HOME_ARM_1 = 1;
    private static final int HOME_ARM_2 = 2;
    private static final int HOME_ARM_3 = 4;
    private static final int FULL_ARM = 7;
    /**
     * Saved home mask in the range 1 to 7, loaded by initPanelMode and changed only by the home
     * select dialog. Example: boxes 2 and 3 checked give 2 | 4 = 6, which maps to HOME_BC.
     */
    private int bitHomeArm;
    /**
     * Created on the first showHomeSelectDialog call and reused afterwards. onPause only dismisses
     * it, so its checkbox state survives between showings.
     */
    private AlertDialog homeSelectDialog = null;
    private CheckBox cbHome1 = null, cbHome2 = null,cbHome3 = null;
    private Button mHomeSelect;

    /**
     * Sends an entered PIN outside the keypad's click handler. It runs from a main-looper post, hops
     * to the UI thread, closes the PIN dialog, then sends the first queued command. Weak references
     * keep a pending task from holding the fragment, dialog or button alive. Nothing is sent if
     * the fragment is no longer added or the button is gone.
     */
    private static class VerifyingPincodeTimerTask extends TimerTask
    {
        private final WeakReference<ElkronModeChangeFragment> mFragmentWeakReference;
        private final WeakReference<Dialog> mDialogWeakReference;
        private final WeakReference<View> mModeButtonWeakReference;
        private String mCode = "";
        private ArrayList<String> getMode;

        VerifyingPincodeTimerTask(ElkronModeChangeFragment fragment, Dialog dialog, View modeButton, String code,
                                  ArrayList<String> getModeFromHome) {
            mFragmentWeakReference = new WeakReference<>(fragment);
            mDialogWeakReference = new WeakReference<>(dialog);
            mModeButtonWeakReference = new WeakReference<>(modeButton);
            mCode = code;
            getMode = getModeFromHome;
        }

        @Override
        public void run() {
            // Dialog and view work must happen on the UI thread.
            UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = mDialogWeakReference.get();
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }

                    // The isAdded check means a PIN entered just before the fragment detaches
                    // sends nothing. The dialog is still dismissed above either way.
                    ElkronModeChangeFragment fragment = mFragmentWeakReference.get();
                    View modeButton = mModeButtonWeakReference.get();
                    if (fragment != null && fragment.isAdded())
                    {
                        if ((modeButton != null))
                        {
                            // The area is read from the fragment when the task runs, not when the
                            // PIN was typed. The PIN captured at construction is sent unchanged.
                            fragment.doVerifyingPincode(String.valueOf(fragment.mCurrentAreaShown), modeButton, mCode);
                        }
                    }
                }
            });
        }
    }

    /**
     * Used when the flavor does not limit areas to those with learned devices. On each successful
     * panel status refresh it builds the area tabs once and redraws the mode buttons when that is
     * allowed.
     */
    private static class PanelStatusListener implements DataCenter.OnDataCenterUpdatedListener {

        WeakReference<ElkronModeChangeFragment> mFragmentWeakReference;

        PanelStatusListener(ElkronModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<ElkronModeChangeFragment>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ElkronModeChangeFragment fragment = mFragmentWeakReference.get();
            // The weak reference plus the isAdded check make a status update that arrives after
            // the fragment has left the screen do nothing.
            if (fragment != null && fragment.isAdded()) {
                /** Updates the UI of area */
                fragment.updateAreaUI();

                /** Updates the UI of mode */
                if (fragment.mLeftButton.hasOnClickListeners()) {
                    PanelCenter.Companion.getInstace().getPanel();
                    // The enclosing check skips redraws while a rotation plays, because the
                    // changeModeFor methods clear mLeftButton's click listener until
                    // updateModeButtons restores it. isMultiHomeCommand also holds off the redraw
                    // between the queued home requests, so the buttons do not jump back to an
                    // intermediate panel state.
                    if (!fragment.isMultiHomeCommand)
                    {
                        fragment.updateModeUI();
                    }
                }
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
     * Used when the flavor shows only areas that have learned devices. A successful panel status
     * refresh triggers a device refresh, and the tabs are built from the device data that arrives.
     */
    private static class PanelStatusListenerShowAreaByLearned implements DataCenter.OnDataCenterUpdatedListener {

        WeakReference<ElkronModeChangeFragment> mFragmentWeakReference;

        PanelStatusListenerShowAreaByLearned(ElkronModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<ElkronModeChangeFragment>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            final ElkronModeChangeFragment fragment = mFragmentWeakReference.get();
            if (fragment != null && fragment.isAdded()) {
                // The devices listener is created once and stored on the fragment. Every later
                // panel update reuses it instead of registering a new one.
                if (fragment.getMDevicesCenterListener() == null) {
                    fragment.setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
                        @Override
                        public void onDataUpdatedSuccessful() {
                            final ElkronModeChangeFragment fragment = mFragmentWeakReference.get();
                            if (fragment != null && fragment.isAdded()) {
                                fragment.updateAreaUIByLearned();
                            }
                        }

                        @Override
                        public void onDataUpdatedFailed() {

                        }

                        @Override
                        public void onDataUpdatedSuccessfulForControl() {

                        }
                    });
                }

                // Every panel status success requests fresh device data. updateAreaUIByLearned
                // builds the tabs only while mAreas is null, and after that it only refreshes the
                // mode buttons.
                DevicesCenter.getInstace().requestDataUpdate(null, fragment, fragment.getMDevicesCenterListener(), false);
            }
        }

        @Override
        public void onDataUpdatedFailed() {

        }

        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }
    }

    public ElkronModeChangeFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unused")
    public static ElkronModeChangeFragment newInstance() {

        return new ElkronModeChangeFragment();
    }

    /**
     * Resets the per-view state, loads the labels and the saved home mask, wires the status
     * listeners and starts polling. It then shows the disarm layout as a placeholder until the
     * first panel status arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mCurrentAreaShown = 1;
        // Clearing mAreas lets the area tabs be rebuilt for this new view tree. Once the list is
        // non-null, the builders leave the tabs alone.
        mAreas = null;
        mAreaChangedListeners = new ArrayList<AreaChangedListener>();

        // The labels must be loaded before any tag comparison or updateModeButtons call, because
        // those compare against these fields.
        TAG_ARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_away);
        TAG_DISARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_disarm);
        TAG_HOME = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_home);
        TAG_HOME_A = UIHelper.INSTANCE.getResString(R.string.v2_security_home_1);
        TAG_HOME_AB = UIHelper.INSTANCE.getResString(R.string.v2_security_home_1_2);
        TAG_HOME_AC = UIHelper.INSTANCE.getResString(R.string.v2_security_home_1_3);
        TAG_HOME_B = UIHelper.INSTANCE.getResString(R.string.v2_security_home_2);
        TAG_HOME_BC = UIHelper.INSTANCE.getResString(R.string.v2_security_home_2_3);
        TAG_HOME_C = UIHelper.INSTANCE.getResString(R.string.v2_security_home_3);


        View rootView = inflater.inflate(R.layout.fragment_home_mode_change_el, container, false);

        mLeftButtonTextView = (TextView) rootView.findViewById(R.id.left_button_text_view);
        mRightButtonTextView = (TextView) rootView.findViewById(R.id.right_button_text_view);

        // These labels are otherwise left as the layout defines them. updateModeButtons sets their
        // text each time it runs.
        if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()){
            mLeftButtonTextView.setVisibility(View.VISIBLE);
            mRightButtonTextView.setVisibility(View.VISIBLE);
        }

        mCurrentModeTextview = (TextView) rootView.findViewById(R.id.current_mode_textview);
        mArea1Textview = (TextView) rootView.findViewById(R.id.area1_text_view);
        mArea2Textview = (TextView) rootView.findViewById(R.id.area2_text_view);
        mArea3Textview = (TextView) rootView.findViewById(R.id.area3_text_view);
        mArea4Textview = (TextView) rootView.findViewById(R.id.area4_text_view);
        mArea5Textview = (TextView) rootView.findViewById(R.id.area5_text_view);
        mHomeSelect = rootView.findViewById(R.id.home_select);

        mGSMDisplay =  rootView.findViewById(R.id.gsm_display);
        mPanelStatusIcon = rootView.findViewById(R.id.panel_status_icon);

        mAreasBlock = rootView.findViewById(R.id.areas);

        // Example: with an area word of "Area", the tabs read "Area 1" to "Area 5". Which tabs are
        // actually visible is decided later by the area builders.
        String AreaLabel = getResources().getString(R.string.v2_area);

        String Area1 = AreaLabel + " " + AREA1;
        String Area2 = AreaLabel + " " + AREA2;
        String Area3 = AreaLabel + " " + AREA3;
        String Area4 = AreaLabel + " " + AREA4;
        String Area5 = AreaLabel + " " + AREA5;

        mArea1Textview.setText(Area1);
        mArea2Textview.setText(Area2);
        mArea3Textview.setText(Area3);
        mArea4Textview.setText(Area4);
        mArea5Textview.setText(Area5);

        // Loads the saved mask before homeModeBitToStr reads it below. The command queue is built
        // only when the field is still null, so it survives later view creations of the same
        // fragment instance.
        initPanelMode();
        if (getModeFromHome == null) {
            setPanelMode();
        }
        // Turns the mask into the Panel mode used for the home button. Example: mask 1 gives
        // HOME_A.
        mHomeButtonTAG = homeModeBitToStr(bitHomeArm);

        // Refreshes the panel online icon. On a failed fetch, the icon is still redrawn from the
        // last known state when the base_url resource contains "v2".
        setMPanelOnlineListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                updateSimIcon();
            }

            @Override
            public void onDataUpdatedFailed() {
                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2"))
                {
                    updateSimIcon();
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }
        });

        // Refreshes the GSM signal icon from PanelStatusCenter. It follows the same failure
        // fallback as the online listener.
        setMPanelGSMListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                LogUtils.INSTANCE.d("climax.4secure", "GSM level = " + PanelStatusCenter.Companion.getInstace().getPanel().getMPanelGSM());
                updateGSMIcon();
            }

            @Override
            public void onDataUpdatedFailed() {
                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2"))
                {
                    updateGSMIcon();
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }
        });

        // Polls both centers with no extra argument. Results reach the listeners registered
        // through the superclass setters.
        startPollingPanelStatusCenterPeriodically(null);
        startPollingPanelOnlineCenterPeriodically(null);

        mCenterButton = (ImageView) rootView.findViewById(R.id.center_button);
        mRightButton = (ImageView) rootView.findViewById(R.id.right_button);
        mLeftButton = (ImageView) rootView.findViewById(R.id.left_button);

        // These casts require the three buttons to be direct children of a RelativeLayout in this
        // layout. The rotation re-anchors them with RIGHT_OF and LEFT_OF rules.
        mLeftParams = (RelativeLayout.LayoutParams) mLeftButton.getLayoutParams();
        mCenterParams = (RelativeLayout.LayoutParams) mCenterButton.getLayoutParams();
        mRightParams = (RelativeLayout.LayoutParams) mRightButton.getLayoutParams();

        // Assigned before updateModeButtons runs below, because that method installs this listener
        // on the buttons.
        mModeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going from away to home can be blocked by the flavor. In that case only an
                // information dialog is shown, and nothing is queued or sent.
                if (mCurrentModeTextview.getText().equals(TAG_ARM) && v.getTag().equals(TAG_HOME) && !(FlavorFactory.getFlavorInstance().isAllowArmToHome())){
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ElkronModeChangeFragment.this.getContext());
                    builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);
                    Dialog armHomeDialog = builder.create();

                    armHomeDialog.setCancelable(true);
                    armHomeDialog.setCanceledOnTouchOutside(true);
                    // Registered in getMDialogs(), as the PIN and error dialogs are, so the
                    // superclass can track it.
                    getMDialogs().add(armHomeDialog);
                    armHomeDialog.show();
                }
                else{
                    // The queue must be filled before either path, because doVerifyingPincode
                    // sends its head. With fingerprint login, the request goes out at once with an
                    // empty PIN and no keypad is shown.
                    setupModeChangeCommand(v);
                    if (GlobalInfo.INSTANCE.getSIsFingerprintLogin())
                        doVerifyingPincode(String.valueOf(mCurrentAreaShown), v, "");
                    else
                        showPinCodeUI(v);
                }
            }
        };

        // Draws the disarm layout with tags and listeners until the first status refresh runs
        // updateModeUI.
        updateModeButtons(TAG_DISARM);
        // The flavor chooses whether the tabs come straight from the panel's area count or only
        // from areas that have learned devices.
        if (FlavorFactory.getFlavorInstance().isShowingAreaByLearned()){
            setMPanelStatusListener(new PanelStatusListenerShowAreaByLearned(this));
        }else{
            setMPanelStatusListener(new PanelStatusListener(this));
        }
        // The layout may lack the home select button, so the listener is attached only when it
        // exists.
        if (mHomeSelect != null){
            mHomeSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHomeSelectDialog();
                }
            });
        }
        return rootView;
    }

    /**
     * Builds the dialog on the first call and reuses it afterwards. The checkboxes reflect
     * bitHomeArm only when first built; later showings keep whatever the user last left checked.
     */
    private void showHomeSelectDialog() {
        if (homeSelectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.home_dialog, null);

            builder.setView(view);

            // show() both creates and displays the dialog, so the checkboxes are looked up in the
            // inflated view after it is already on screen.
            homeSelectDialog = builder.show();
            cbHome1 = view.findViewById(R.id.checkBoxHome1);
            cbHome2 = view.findViewById(R.id.checkBoxHome2);
            cbHome3 = view.findViewById(R.id.checkBoxHome3);
            final TextView btnHomeSelect = view.findViewById(R.id.btn_home_select);
            if (btnHomeSelect != null) {
                btnHomeSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ORs the checked boxes into a mask. Example: boxes 1 and 2 give 1 | 2 =
                        // 3, which maps to HOME_AB and becomes two requests, HOME_A then HOME_B.
                        int nHomeArm = 0;
                        if (cbHome1 != null && cbHome1.isChecked()){
                            nHomeArm = nHomeArm | HOME_ARM_1;
                        }
                        if (cbHome2 != null && cbHome2.isChecked()){
                            nHomeArm = nHomeArm | HOME_ARM_2;
                        }
                        if (cbHome3 != null && cbHome3.isChecked()){
                            nHomeArm = nHomeArm | HOME_ARM_3;
                        }
                        // A new mask changes mHomeButtonTAG and the saved preference at once. The
                        // command queue itself is rebuilt only on the next home tap, through
                        // setupModeChangeCommand.
                        if (nHomeArm !=0) {
                            bitHomeArm = nHomeArm;
                            mHomeButtonTAG = homeModeBitToStr(bitHomeArm);

                            savePanelMode();
                            homeSelectDialog.dismiss();
                        }else {
                            if(cbHome1 != null){
                                cbHome1.setChecked(true);
                            }
                        }
                    }
                });
            }
            // Initial check states come from the bits of the saved mask. Example: mask 5 checks
            // boxes 1 and 3.
            if (cbHome1 != null) {
                cbHome1.setChecked(isHome1Selcted());
            }
            if(cbHome2 != null) {
                cbHome2.setChecked(isHome2Selcted());
            }
            if(cbHome3 != null){
                cbHome3.setChecked(isHome3Selcted());
            }
        }
        else {
            // Shows the cached dialog again without resetting its checkboxes.
            homeSelectDialog.show();
        }
    }

    /**
     * Persists the mask under HOME_ARM in the private "PanelMode" preferences. apply() writes
     * asynchronously, but the in-memory value is already updated.
     */
    private void savePanelMode(){
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                "PanelMode", Context.MODE_PRIVATE).edit();
        editor.putInt(HOME_ARM, bitHomeArm);
        editor.apply();
    }
    /**
     * Reads the saved mask and defaults to HOME_ARM_1, meaning home 1 only, when nothing was
     * saved. It needs an attached activity.
     */
    private void initPanelMode(){
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "PanelMode", Context.MODE_PRIVATE);
        bitHomeArm = prefs.getInt(HOME_ARM, HOME_ARM_1);
    }
    /**
     * Rebuilds the queue from the tapped view's tag: one entry for disarm or away, or the home
     * combination's modes through setPanelMode. That call replaces the list object rather than
     * clearing it.
     */
    private void setupModeChangeCommand(View v)
    {
        getModeFromHome.clear();
        if (v.getTag().equals(TAG_DISARM))
            getModeFromHome.add(Panel.Companion.getDISARM());
        else if (v.getTag().equals(TAG_ARM))
            getModeFromHome.add(Panel.Companion.getARM());
        else
            setPanelMode();
        // Example: mask 6 queues HOME_B and HOME_C, size 2, so the flag is set and
        // PanelStatusListener holds off redraws until the pair finishes.
        isMultiHomeCommand = (getModeFromHome.size() > 1);
    }

    /**
     * Expands the mask into one panel mode per area group. Combined masks become separate
     * requests, except mask 7, which becomes a single ARM. A mask of 0 leaves the list empty.
     */
    private void setPanelMode(){
        getModeFromHome = new ArrayList<>();
        if (bitHomeArm != 0) {
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_A())){
                getModeFromHome.add(Panel.Companion.getHOME_A());
            }
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_B())){
                getModeFromHome.add(Panel.Companion.getHOME_B());
            }
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_C())){
                getModeFromHome.add(Panel.Companion.getHOME_C());
            }
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_AB())){
                getModeFromHome.add(Panel.Companion.getHOME_A());
                getModeFromHome.add(Panel.Companion.getHOME_B());
            }
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_AC())){
                getModeFromHome.add(Panel.Companion.getHOME_A());
                getModeFromHome.add(Panel.Companion.getHOME_C());
            }
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_BC())){
                getModeFromHome.add(Panel.Companion.getHOME_B());
                getModeFromHome.add(Panel.Companion.getHOME_C());
            }
            if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getARM())){
                getModeFromHome.add(Panel.Companion.getARM());
            }
        }

    }
    /**
     * Tests single bits of the mask. Example: with mask 6, home 1 is false and homes 2 and 3 are
     * true.
     */
    private boolean isHome1Selcted(){
        return ((bitHomeArm & HOME_ARM_1) != 0);
    }
    private boolean isHome2Selcted(){
        return ((bitHomeArm & HOME_ARM_2) != 0);
    }
    private boolean isHome3Selcted(){
        return ((bitHomeArm & HOME_ARM_3) != 0);
    }

    /**
     * Inverse of homeModeBitToStr, found by a linear search over masks 1 to 7. It returns 0 when
     * no entry matches. Example: the HOME_BC string is found at i = 6.
     */
    private int homeModeStrToBit(String strHomeArm){
        int ret = 0;
        int i;
        for (i = 1; i <= FULL_ARM; i++ ){
            if (homeModeBitToStr(i).equals(strHomeArm)){
                ret = i;
                break;
            }
        }
        return ret;
    }
    /**
     * Table lookup indexed by mask: 1 A, 2 B, 3 AB, 4 C, 5 AC, 6 BC, 7 ARM, and index 0 is empty.
     * Masks above FULL_ARM return the empty string.
     */
    private String homeModeBitToStr(int nHomeArm){
        String ret = "";
        String homeModeString[] = {"",Panel.Companion.getHOME_A(),Panel.Companion.getHOME_B(),Panel.Companion.getHOME_AB(),
                Panel.Companion.getHOME_C(),Panel.Companion.getHOME_AC(),Panel.Companion.getHOME_BC(),Panel.Companion.getARM()};
        if (nHomeArm <= FULL_ARM)
            ret = homeModeString[nHomeArm];
        return ret;
    }
    /**
     * Returns the 1-based area number, not an index into mAreas.
     */
    @Override
    public int getCurrentAreaShown() {
        return mCurrentAreaShown;
    }


    /**
     * Ignores a listener already registered, as judged by equals, so repeated registration does
     * not double the notifications.
     */
    public void addOnAreaChangedListener(AreaChangedListener listener) {
        if (!mAreaChangedListeners.contains(listener)) {
            mAreaChangedListeners.add(listener);
        }
    }

    @Override
    public void removeAllOnAreaChangedListener() {
        mAreaChangedListeners.clear();
    }

    /**
     * Builds the area tabs once from the panel's area count, wires their click handlers and
     * selects the first tab. It does nothing after the tabs exist, and nothing when the count is
     * outside the range the layout can hold.
     */
    private void updateAreaUI() {

        Panel panel = PanelCenter.Companion.getInstace().getPanel();

        // The mAreas null check makes this run once per view. A count of 0, or more than the
        // children available, leaves mAreas null, so a later status refresh tries again.
        if (mAreasBlock != null && mAreas == null) {
            int numberOfAreas = panel.getMNumberOfAreas();
            int defaultNumberOfAreas = mAreasBlock.getChildCount();
            if (numberOfAreas > 0 && numberOfAreas <= defaultNumberOfAreas) {
                mAreas = new ArrayList<>();
                for (int i = 0; i < numberOfAreas; i++) {
                    mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                    mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    // The last of several tabs gets the right-edge background. A single tab is
                    // handled below with the centre background instead.
                    if (i == numberOfAreas - 1 && numberOfAreas != 1) {
                        mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                    }
                }

                if (numberOfAreas == 1) {
                    mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_center));
                }

                for (int i = 0; i < numberOfAreas; i++) {
                    final int index = i;
                    // Each tab captures its own index. A tap deselects all tabs, selects this one,
                    // switches the shown area, redraws the mode for it and notifies every area
                    // listener with the new 1-based number.
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int j = 0; j < numberOfAreas; j++) {
                                mAreas.get(j).mTextview.setSelected(false);
                            }
                            mAreas.get(index).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(index).mArea;
                            updateModeUI();

                            for (AreaChangedListener listener : mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }

                // Selects tab 1 to match mCurrentAreaShown, which onCreateView set to 1.
                mAreas.get(0).mTextview.setSelected(true);
            }
        }
    }

    /**
     * Like updateAreaUI, but hides areas that have no devices in DevicesCenter. It then redraws
     * the mode buttons when they are not in the middle of a rotation.
     */
    private void updateAreaUIByLearned() {

        Panel panel = PanelCenter.Companion.getInstace().getPanel();
        DevicesCenter devicesCenter = DevicesCenter.getInstace();

        if (mAreasBlock != null && mAreas == null) {
            int numberOfAreas = panel.getMNumberOfAreas();
            int defaultNumberOfAreas = mAreasBlock.getChildCount();
            if (numberOfAreas > 0 && numberOfAreas <= defaultNumberOfAreas) {
                mAreas = new ArrayList<>();
                for (int i = 0; i < numberOfAreas; i++) {
                    // Area numbers keep the panel's numbering even when earlier areas are skipped.
                    // Example: if only areas 1 and 3 have devices, mAreas holds (1, tab 1) and (3,
                    // tab 3), so the second entry selects area 3.
                    if (devicesCenter.getDevicesByArea(String.valueOf(i + 1)).size() > 0) {
                        mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                        mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    } else {
                        mAreasBlock.getChildAt(i).setVisibility(View.GONE);
                    }
                }

                // The last visible tab gets an edge background: a dedicated one when it is the
                // only tab, the right-edge one when there are several.
                if (mAreas.size() == 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(
                            ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_only_one));
                } else if (mAreas.size() > 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(
                            ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                }

                for (int i = 0; i < mAreas.size(); i++) {
                    final int index = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int j = 0; j < mAreas.size(); j++) {
                                mAreas.get(j).mTextview.setSelected(false);
                            }
                            mAreas.get(index).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(index).mArea;
                            updateModeUI();

                            for (AreaChangedListener listener : mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }

                // If no area has devices, mAreas stays empty but non-null. No tab is selected, and
                // the tabs are not rebuilt on later refreshes.
                if (!mAreas.isEmpty()) {
                    mAreas.get(0).mTextview.setSelected(true);
                    mCurrentAreaShown = mAreas.get(0).mArea;
                }
            }
        }

        // Click listeners are present only when no rotation is running, so this redraw never
        // interrupts an animation.
        if (mLeftButton.hasOnClickListeners()) {
            updateModeUI();
        }
    }

    /**
     * Starts the rotation that brings the left button to the centre. It strips all click and touch
     * listeners and disables the tabs so nothing can start a second change mid-animation;
     * updateModeButtons restores them when the animation ends.
     */
    private void changeModeForLeftButton() {
        shiftRight(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);

        if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()){
            mLeftButtonTextView.setVisibility(View.INVISIBLE);
            mRightButtonTextView.setVisibility(View.INVISIBLE);
        }

        // The current mode label is hidden during the move. updateModeButtons sets its visibility
        // again afterwards.
        mCurrentModeTextview.setVisibility(View.INVISIBLE);

        setAreasEnabled(false);
    }

    /**
     * Mirror of changeModeForLeftButton: it brings the right button to the centre and locks input
     * the same way until the animation ends.
     */
    private void changeModeForRightButton() {
        shiftLeft(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);

        if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()){
            mLeftButtonTextView.setVisibility(View.INVISIBLE);
            mRightButtonTextView.setVisibility(View.INVISIBLE);
        }

        mCurrentModeTextview.setVisibility(View.INVISIBLE);

        setAreasEnabled(false);
    }

    /**
     * Disables both the container and each tab, so area switches are blocked while a rotation
     * runs.
     */
    private void setAreasEnabled(boolean enabled) {
        mAreasBlock.setEnabled(enabled);
        for (int i = 0; i < mAreasBlock.getChildCount(); i++) {
            mAreasBlock.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * The flavor picks the keypad layout. Each known layout gets its own dialog style and input
     * handler. A layout ID matching neither case leaves the dialog null, and nothing is shown.
     */
    private void showPinCodeUI(final View modeButton) {
        int resourceID = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID();
        View pinCodeView = getActivity().getLayoutInflater().inflate(resourceID, null);

        Dialog alertDialog = null;
        switch (resourceID) {
            case R.layout.fragment_pin_code: {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setView(pinCodeView);
                alertDialog = builder.create();
                initPinCodeUI(pinCodeView, alertDialog, modeButton);
                break;
            }
            case R.layout.fragment_pin_code_2: {
                alertDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                alertDialog.setContentView(pinCodeView);
                // Stretches the translucent dialog's window over the full screen. requireNonNull
                // throws if the dialog has no window.
                Objects.requireNonNull(alertDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                initPinCodeUI2(pinCodeView, alertDialog, modeButton);
                break;
            }
        }

        if (alertDialog != null) {
            alertDialog.setCancelable(true);
            // Back can cancel the dialog but an outside touch cannot, so stray taps around the
            // keypad do not drop a half-entered PIN.
            alertDialog.setCanceledOnTouchOutside(false);

            getMDialogs().add(alertDialog);
            alertDialog.show();
        }
    }

    /**
     * Four-digit keypad with bullet indicators. The handler keeps the typed code and the next
     * bullet to fill. When the fourth digit arrives, it posts the send task.
     */
    private void initPinCodeUI(View pinCodeView, final Dialog dialog, final View modeButton) {
        final ImageView bullet1 = (ImageView) pinCodeView.findViewById(R.id.bullet1);
        final ImageView bullet2 = (ImageView) pinCodeView.findViewById(R.id.bullet2);
        final ImageView bullet3 = (ImageView) pinCodeView.findViewById(R.id.bullet3);
        final ImageView bullet4 = (ImageView) pinCodeView.findViewById(R.id.bullet4);
        final ImageView bullets[] = new ImageView[4];
        bullets[0] = bullet1;
        bullets[1] = bullet2;
        bullets[2] = bullet3;
        bullets[3] = bullet4;

        TextView b1 = (TextView) pinCodeView.findViewById(R.id.button1);
        TextView b2 = (TextView) pinCodeView.findViewById(R.id.button2);
        TextView b3 = (TextView) pinCodeView.findViewById(R.id.button3);
        TextView b4 = (TextView) pinCodeView.findViewById(R.id.button4);
        TextView b5 = (TextView) pinCodeView.findViewById(R.id.button5);
        TextView b6 = (TextView) pinCodeView.findViewById(R.id.button6);
        TextView b7 = (TextView) pinCodeView.findViewById(R.id.button7);
        TextView b8 = (TextView) pinCodeView.findViewById(R.id.button8);
        TextView b9 = (TextView) pinCodeView.findViewById(R.id.button9);
        TextView b0 = (TextView) pinCodeView.findViewById(R.id.button0);
        TextView bC = (TextView) pinCodeView.findViewById(R.id.buttonC);
        ImageView bB = (ImageView) pinCodeView.findViewById(R.id.buttonB);

        View.OnClickListener listener = new View.OnClickListener() {
            private String code = "";
            // Points at the bullet the next digit will fill. Digits fill it and advance; backspace
            // steps it back first.
            private ImageView currentBullet = bullets[code.length()];

            @Override
            public void onClick(View v) {

                // Digits are appended only while fewer than four are typed. Example: after "1234",
                // a further digit leaves the code unchanged.
                if (v == b1) {
                    if (code.length() < bullets.length)
                        code += "1";
                } else if (v == b2) {
                    if (code.length() < bullets.length)
                        code += "2";
                } else if (v == b3) {
                    if (code.length() < bullets.length)
                        code += "3";
                } else if (v == b4) {
                    if (code.length() < bullets.length)
                        code += "4";
                } else if (v == b5) {
                    if (code.length() < bullets.length)
                        code += "5";
                } else if (v == b6) {
                    if (code.length() < bullets.length)
                        code += "6";
                } else if (v == b7) {
                    if (code.length() < bullets.length)
                        code += "7";
                } else if (v == b8) {
                    if (code.length() < bullets.length)
                        code += "8";
                } else if (v == b9) {
                    if (code.length() < bullets.length)
                        code += "9";
                } else if (v == b0) {
                    if (code.length() < bullets.length)
                        code += "0";
                } else if (v == bC) {
                    // C closes the keypad without sending anything.
                    dialog.dismiss();
                } else if (v == bB) {
                    // Backspace moves the pointer to the last filled bullet, drops the last digit
                    // and shows that bullet as empty. Example: "12" becomes "1", and bullet 2
                    // empties and is filled next.
                    if (code.length() > 0) {
                        currentBullet = bullets[code.length() - 1];
                        code = code.substring(0, code.length() - 1);

                        currentBullet.setImageResource(R.drawable.pw_input);
                    }
                }

                // After a digit press, the current bullet is shown filled and the pointer
                // advances. At four digits it stays on the last bullet, so it never indexes past
                // the array.
                if (code.length() <= bullets.length) {
                    if (v != bC && v != bB) {
                        currentBullet.setImageResource(R.drawable.pw_inputted);
                        if (code.length() < bullets.length)
                            currentBullet = bullets[code.length()];
                    }
                }

                // Reaching exactly four digits is the trigger; there is no separate confirm key on
                // this layout. The task reads the current area when it runs.
                if (code.length() == bullets.length) {
                    /** Do the delay action for the feedback of code input */
                    TimerTask timerTask = new VerifyingPincodeTimerTask(ElkronModeChangeFragment.this, dialog, modeButton, code, getModeFromHome);
                    // The one-millisecond delay on the main looper moves sending out of the click
                    // handler.
                    new Handler(Looper.getMainLooper()).postDelayed(timerTask, 1);
                }

                LogUtils.INSTANCE.v("climax.4secure", "[PINCODE] code length = " + code.length());
            }
        };

        b1.setOnClickListener(listener);
        b2.setOnClickListener(listener);
        b3.setOnClickListener(listener);
        b4.setOnClickListener(listener);
        b5.setOnClickListener(listener);
        b6.setOnClickListener(listener);
        b7.setOnClickListener(listener);
        b8.setOnClickListener(listener);
        b9.setOnClickListener(listener);
        b0.setOnClickListener(listener);
        bC.setOnClickListener(listener);
        bB.setOnClickListener(listener);
    }

    /**
     * Keypad variant with a text field, a flavor-set maximum length and a confirm key. The confirm
     * key is enabled once at least four digits are typed.
     */
    private void initPinCodeUI2(View pinCodeView, final Dialog dialog, final View modeButton) {
        // Pincode panel with a text field and a number pad
        final EditText pinCodeEditText = pinCodeView.findViewById(R.id.pin_code_edit_text);
        // Keeps the system keyboard from opening on focus, so digits come only from the on-screen
        // pad.
        pinCodeEditText.setShowSoftInputOnFocus(false);
        final ImageView clearPinCodeImageView = pinCodeView.findViewById(R.id.pin_code_clear_image_view);

        TextView b1 = (TextView) pinCodeView.findViewById(R.id.button1);
        TextView b2 = (TextView) pinCodeView.findViewById(R.id.button2);
        TextView b3 = (TextView) pinCodeView.findViewById(R.id.button3);
        TextView b4 = (TextView) pinCodeView.findViewById(R.id.button4);
        TextView b5 = (TextView) pinCodeView.findViewById(R.id.button5);
        TextView b6 = (TextView) pinCodeView.findViewById(R.id.button6);
        TextView b7 = (TextView) pinCodeView.findViewById(R.id.button7);
        TextView b8 = (TextView) pinCodeView.findViewById(R.id.button8);
        TextView b9 = (TextView) pinCodeView.findViewById(R.id.button9);
        TextView b0 = (TextView) pinCodeView.findViewById(R.id.button0);
        TextView bC = (TextView) pinCodeView.findViewById(R.id.buttonC);
        TextView bB = (TextView) pinCodeView.findViewById(R.id.buttonB);
        // The confirm key starts disabled. The handler enables it once the code length falls
        // within the allowed range.
        bB.setEnabled(false);

        View.OnClickListener listener = new View.OnClickListener() {
            private String code = "";
            // Accepted lengths run from 4 to the flavor's digit count. Example: with a maximum of
            // 6, confirm is enabled after 4 digits, and a seventh digit is ignored.
            private final int pinCodeDigitsMin = 4;
            private final int pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits();

            @Override
            public void onClick(View v) {
                if (v == b1) {
                    if (code.length() < pinCodeDigits)
                        code += "1";
                } else if (v == b2) {
                    if (code.length() < pinCodeDigits)
                        code += "2";
                } else if (v == b3) {
                    if (code.length() < pinCodeDigits)
                        code += "3";
                } else if (v == b4) {
                    if (code.length() < pinCodeDigits)
                        code += "4";
                } else if (v == b5) {
                    if (code.length() < pinCodeDigits)
                        code += "5";
                } else if (v == b6) {
                    if (code.length() < pinCodeDigits)
                        code += "6";
                } else if (v == b7) {
                    if (code.length() < pinCodeDigits)
                        code += "7";
                } else if (v == b8) {
                    if (code.length() < pinCodeDigits)
                        code += "8";
                } else if (v == b9) {
                    if (code.length() < pinCodeDigits)
                        code += "9";
                } else if (v == b0) {
                    if (code.length() < pinCodeDigits)
                        code += "0";
                } else if (v == bC) {
                    dialog.dismiss();
                } else if (v == bB) {
                    // The confirm key sends only when the length is within range. It posts the
                    // same delayed task as the other keypad.
                    if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                        /** Do the delay action for the feedback of code input */
                        TimerTask timerTask = new VerifyingPincodeTimerTask(ElkronModeChangeFragment.this, dialog, modeButton, code, getModeFromHome);
                        new Handler(Looper.getMainLooper()).postDelayed(timerTask, 1);
                    }
                } else if (v == clearPinCodeImageView) {
                    pinCodeEditText.getText().clear();
                    code = "";
                    bB.setEnabled(false);
                }

                // Show the pincode in the EditText view
                if (v != bC && v != bB) {
                    // The field mirrors the code after digits and clear. It is skipped for C and
                    // confirm, which do not change the code.
                    pinCodeEditText.setText(code);
                }

                // Enabling is one-way here. Typing more digits never disables confirm, because
                // digits beyond the maximum are not appended.
                if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    bB.setEnabled(true);
                }
            }
        };

        b1.setOnClickListener(listener);
        b2.setOnClickListener(listener);
        b3.setOnClickListener(listener);
        b4.setOnClickListener(listener);
        b5.setOnClickListener(listener);
        b6.setOnClickListener(listener);
        b7.setOnClickListener(listener);
        b8.setOnClickListener(listener);
        b9.setOnClickListener(listener);
        b0.setOnClickListener(listener);
        bC.setOnClickListener(listener);
        bB.setOnClickListener(listener);
        clearPinCodeImageView.setOnClickListener(listener);
    }

    /**
     * Sends the head of the command queue for the given area. On success it sends the next entry,
     * until the queue is empty, and then rotates the tapped button into the centre. Failures end
     * the sequence and may show a dialog that reopens the keypad.
     */
    private void doVerifyingPincode(final String area, final View modeButton, final String pincode) {
        // An empty queue, as setPanelMode leaves for a mask of 0, sends nothing and shows nothing.
        if (getModeFromHome.size() == 0)
            return;
        String mode = getModeFromHome.get(0);
        JSONObject jsonContent = new JSONObject();
        // Fingerprint login omits the pincode key entirely. Both bodies carry the area as a
        // string, such as "2", and the queued mode.
        if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
            try {
                jsonContent.put("area", area);
                jsonContent.put("mode", mode);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        } else {
            try {
                jsonContent.put("area", area);
                jsonContent.put("mode", mode);
                jsonContent.put("pincode", pincode);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }

        // Handles server replies that arrive as JSON responses. Whether a reply counts as success
        // is decided by checkCommandResponseAndShowServerErrorToast.
        VolleyResponseListener responseListener = new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                    if (getModeFromHome.size() >= 1) {
                        // On success the sent mode is dropped. If more remain, the next is sent
                        // with the same PIN, so HOME_A and HOME_C go out as two sequential
                        // requests, the second only after the first succeeds.
                        getModeFromHome.remove(0);
                        if (getModeFromHome.size() != 0) {
                            if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                                doVerifyingPincode(String.valueOf(mCurrentAreaShown), modeButton, "");
                            } else {
                                ((ElkronModeChangeFragment) fragment).doVerifyingPincode(String.valueOf(((ElkronModeChangeFragment) fragment).mCurrentAreaShown), modeButton, pincode);
                            }
                        }
                        else {
                            // The sequence is finished: redraws are allowed again, and the
                            // rotation that matches the tapped slot starts.
                            isMultiHomeCommand = false;
                            // Only a tapped side button starts a rotation. The centre button,
                            // clickable only in the disarm state, matches neither branch, so the
                            // layout stays until the next status update.
                            if (modeButton == ((ElkronModeChangeFragment) fragment).mLeftButton)
                            {
                                (((ElkronModeChangeFragment) fragment)).changeModeForLeftButton();
                            }
                            else if (modeButton == (((ElkronModeChangeFragment) fragment)).mRightButton)
                            {
                                (((ElkronModeChangeFragment) fragment)).changeModeForRightButton();
                            }
                        }
                    }
                }
                else{
                    // Any unsuccessful response ends a multi-request sequence. Entries still
                    // queued stay in getModeFromHome until setupModeChangeCommand clears them on
                    // the next tap.
                    isMultiHomeCommand = false;
                    String errorCodeString = "";
                    String errorMesageString = "";
                    // If the code or message key is missing, the empty defaults remain, so no
                    // dialog appears below.
                    try {
                        errorCodeString = response.getString("code");
                        errorMesageString = response.getString("message");
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                    // Code 996 shows the server's own message with an OK button that only closes
                    // the dialog. Other codes show nothing here.
                    if (errorCodeString.equals("996")) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(((ElkronModeChangeFragment) fragment).getContext());
                        builder.setMessage(errorMesageString);
                        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });

                        Dialog errorDialog = builder.create();

                        errorDialog.setCancelable(true);
                        errorDialog.setCanceledOnTouchOutside(true);
                        (((ElkronModeChangeFragment) fragment)).getMDialogs().add(errorDialog);
                        errorDialog.show();
                    }
                }
            }
        };

        // Handles transport and HTTP errors for the mode request. It always clears
        // isMultiHomeCommand. The dialogs are shown only when the base_url resource contains "v2".
        VolleyErrorListener errorListener = new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                isMultiHomeCommand = false;
                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                    // A 400 with a body is parsed for a "code" field. A 400 without a body shows
                    // nothing, and any other status, or no response at all, falls to the timeout
                    // dialog below.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                        if (error.networkResponse.data != null) {
                            try {
                                String jsonString = new String(error.networkResponse.data, "UTF-8");
                                Gson gson = new Gson();
                                // A raw Map makes Gson produce its default types. A numeric code
                                // value comes back as a Double, so the String assignment throws
                                // ClassCastException, which the catch below handles.
                                Map<String, String> responseMap = gson.fromJson(jsonString, Map.class);
                                if (responseMap != null) {
                                    LogUtils.INSTANCE.d("climax.4secure", "[ElkronModeChangeFragment][doVerifyingPincode] body json = " + responseMap);
                                    if (responseMap.containsKey("code")) {
                                        String code = responseMap.get("code");
                                        String message = responseMap.get("message");
                                        // Code 996 shows a fixed message without an OK button. The
                                        // user can only close it by cancelling or tapping outside,
                                        // and it never reopens the keypad.
                                        if (code.equals("996")) {
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(((ElkronModeChangeFragment) fragment).getContext());
                                            builder.setMessage(R.string.v2_mg_command_error_control_failed);
                                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            });

                                            Dialog errorDialog = builder.create();

                                            errorDialog.setCancelable(true);
                                            errorDialog.setCanceledOnTouchOutside(true);
                                            (((ElkronModeChangeFragment) fragment)).getMDialogs().add(errorDialog);
                                            errorDialog.show();
                                        } else if (code.equals("995")) {
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(((ElkronModeChangeFragment) fragment).getContext());
                                            builder.setMessage(R.string.v2_security_mode_change_fault);
                                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (!GlobalInfo.INSTANCE.getSIsFingerprintLogin())
                                                        showPinCodeUI(modeButton);
                                                }
                                            });
                                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            });

                                            Dialog errorDialog = builder.create();

                                            errorDialog.setCancelable(true);
                                            errorDialog.setCanceledOnTouchOutside(true);
                                            (((ElkronModeChangeFragment) fragment)).getMDialogs().add(errorDialog);
                                            errorDialog.show();
                                        } else if (code.equals("992")) {
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(((ElkronModeChangeFragment) fragment).getContext());
                                            builder.setMessage(R.string.v2_mg_pin_wrong);
                                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showPinCodeUI(modeButton);
                                                }
                                            });

                                            Dialog errorDialog = builder.create();

                                            errorDialog.setCancelable(true);
                                            errorDialog.setCanceledOnTouchOutside(true);
                                            (((ElkronModeChangeFragment) fragment)).getMDialogs().add(errorDialog);
                                            errorDialog.show();
                                        } else if (code.equals("997")) {
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(((ElkronModeChangeFragment) fragment).getContext());
                                            builder.setMessage(R.string.v2_mg_action_timeout);
                                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (!GlobalInfo.INSTANCE.getSIsFingerprintLogin())
                                                        showPinCodeUI(modeButton);
                                                }
                                            });
                                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            });

                                            Dialog errorDialog = builder.create();

                                            errorDialog.setCancelable(true);
                                            errorDialog.setCanceledOnTouchOutside(true);
                                            (((ElkronModeChangeFragment) fragment)).getMDialogs().add(errorDialog);
                                            errorDialog.show();
                                        }
                                    }
                                }
                            } catch (UnsupportedEncodingException | JsonSyntaxException | ClassCastException e) {
                                // Bad encoding, malformed JSON or a non-string code all end here,
                                // after logging, with no dialog.
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        // Non-400 errors, including a missing network response, show the timeout
                        // message. OK reopens the keypad unless fingerprint login is active.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(((ElkronModeChangeFragment) fragment).getContext());
                        builder.setMessage(R.string.v2_mg_action_timeout);
                        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!GlobalInfo.INSTANCE.getSIsFingerprintLogin())
                                    showPinCodeUI(modeButton);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });

                        Dialog errorDialog = builder.create();

                        errorDialog.setCancelable(true);
                        errorDialog.setCanceledOnTouchOutside(true);
                        (((ElkronModeChangeFragment) fragment)).getMDialogs().add(errorDialog);
                        errorDialog.show();
                    }
                }
            }
        };

        // Posts the body to the panel mode endpoint with the session token. The two listeners
        // above receive the outcome.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_MODE_POST(), GlobalInfo.INSTANCE.getSToken(), jsonContent, responseListener, errorListener, true, null);
    }

    /**
     * Redraws the mode buttons for the shown area from the cached Panel. On the first call it also
     * measures the slot rectangles and the rotation curve.
     */
    private void updateModeUI() {

        // Returns early while bLoading is set. It also returns while commands are queued and the
        // button on the bShiftLeft side already carries the disarm tag.
        if ((bLoading) || (getModeFromHome.size() != 0 &&
                ((bShiftLeft && mLeftButton.getTag().equals(TAG_DISARM)) ||
                (!bShiftLeft && mRightButton.getTag().equals(TAG_DISARM))))) {
            return;
        }
        // Measured lazily because the views need a layout pass before their global rectangles are
        // valid. The first status refresh usually comes after that.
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
        String currentModeTAG = panel.getMAreaModes().get(0).getMMode();

        // Example: with three areas and area 2 shown, index 1 is read. If the panel reported only
        // one area, index 1 fails the bound and the label is empty, which updateModeButtons lays
        // out as the home state.
        int areaShownIndex = (mCurrentAreaShown - 1);
        if ((areaShownIndex >= 0) && (areaShownIndex < panel.getMNumberOfAreas())) {
            currentModeTAG = mapModeToResourceString(panel.getMAreaModes().get(areaShownIndex).getMMode());
        } else {
            currentModeTAG = "";
        }
        mCurrentModeTextview.setText(currentModeTAG);

        LogUtils.INSTANCE.v("climax.4secure", "[MODECHANGE] read panel.area1Mode is " + currentModeTAG);
        updateModeButtons(currentModeTAG);
    }

    /**
     * Maps a Panel mode string to its localized label. Any mode containing "home_" that matches
     * none of the listed home modes becomes TAG_HOME_C. Modes that are neither arm, disarm nor
     * home give an empty label.
     */
    private String mapModeToResourceString(String mode) {
        String resourceString = "";
        if (mode.equals(Panel.Companion.getARM())){
            resourceString = TAG_ARM;
        } else if (mode.equals(Panel.Companion.getDISARM())) {
                resourceString = TAG_DISARM;
        } else if (mode.contains("home_")) {
            if (mode.equals(Panel.Companion.getHOME_A())) {
                resourceString = TAG_HOME_A;
            } else if (mode.equals(Panel.Companion.getHOME_AB())) {
                resourceString = TAG_HOME_AB;
            } else if (mode.equals(Panel.Companion.getHOME_AC())) {
                resourceString = TAG_HOME_AC;
            } else if (mode.equals(Panel.Companion.getHOME_B())) {
                resourceString = TAG_HOME_B;
            } else if (mode.equals(Panel.Companion.getHOME_BC())) {
                resourceString = TAG_HOME_BC;
            } else {
                resourceString = TAG_HOME_C;
            }
        }
        return resourceString;
    }

    /**
     * Maps a button tag back to a Panel mode for the cached model. Any tag other than arm or
     * disarm returns the selected home combination's mode.
     */
    private String mapTagToMode(String tag) {
        if (tag.equals(TAG_ARM))
            return Panel.Companion.getARM();
        if (tag.equals(TAG_DISARM))
            return Panel.Companion.getDISARM();
        return mHomeButtonTAG;
    }
    /**
     * Sets tags, images, labels and listeners for one of three layouts, chosen from the centre
     * mode. Disarm puts home left and arm right. Arm puts disarm left and home right. Anything
     * else is treated as home, with arm left and disarm right.
     */
    private void updateModeButtons(String currentModeTAG) {

        // In every layout the centre shows the current mode with its "on" image, and the sides
        // show the other two modes with "off" images.
        if (currentModeTAG.equals(TAG_DISARM)) {
            mLeftButton.setTag(TAG_HOME);
            mCenterButton.setTag(TAG_DISARM);
            mRightButton.setTag(TAG_ARM);

            mLeftButton.setImageResource(R.drawable.mode_home_off);
            mCenterButton.setImageResource(R.drawable.mode_disarm_on);
            mRightButton.setImageResource(R.drawable.mode_arm_off);

            if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()){
                mLeftButtonTextView.setVisibility(View.VISIBLE);
                mLeftButtonTextView.setText(TAG_HOME);

                mRightButtonTextView.setVisibility(View.VISIBLE);
                mRightButtonTextView.setText(TAG_ARM);
            }

            if (FlavorFactory.getFlavorInstance().isHideModeChangeText()){
                mCurrentModeTextview.setVisibility(View.INVISIBLE);
            }
            else {
                mCurrentModeTextview.setVisibility(View.VISIBLE);
            }
            mCurrentModeTextview.setTextColor(Color.parseColor("#7ed321"));
            mCurrentModeTextview.setText(TAG_DISARM);
        } else if (currentModeTAG.equals(TAG_ARM)) {
            // In the away layout, a tap on the right home button is where the flavor's arm-to-home
            // check in the click handler applies.
            mLeftButton.setTag(TAG_DISARM);
            mCenterButton.setTag(TAG_ARM);
            mRightButton.setTag(TAG_HOME);

            mLeftButton.setImageResource(R.drawable.mode_disarm_off);
            mCenterButton.setImageResource(R.drawable.mode_arm_on);
            mRightButton.setImageResource(R.drawable.mode_home_off);

            if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()){
                mLeftButtonTextView.setVisibility(View.VISIBLE);
                mLeftButtonTextView.setText(TAG_DISARM);

                mRightButtonTextView.setVisibility(View.VISIBLE);
                mRightButtonTextView.setText(TAG_HOME);
            }

            if (FlavorFactory.getFlavorInstance().isHideModeChangeText()){
                mCurrentModeTextview.setVisibility(View.INVISIBLE);
            }
            else {
                mCurrentModeTextview.setVisibility(View.VISIBLE);
            }
            mCurrentModeTextview.setTextColor(Color.parseColor("#d0021b"));
            mCurrentModeTextview.setText(TAG_ARM);
        } else {
            // The home layout shows the given label, such as the text for home 1 and 2, instead of
            // the plain home word. This branch ignores the flag that hides the mode text.
            mLeftButton.setTag(TAG_ARM);
            mCenterButton.setTag(TAG_HOME);
            mRightButton.setTag(TAG_DISARM);

            mLeftButton.setImageResource(R.drawable.mode_arm_off);
            mCenterButton.setImageResource(R.drawable.mode_home_on);
            mRightButton.setImageResource(R.drawable.mode_disarm_off);

            if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()){
                mLeftButtonTextView.setVisibility(View.VISIBLE);
                mLeftButtonTextView.setText(TAG_ARM);

                mRightButtonTextView.setVisibility(View.VISIBLE);
                mRightButtonTextView.setText(TAG_DISARM);
            }

            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(Color.parseColor("#f5a623"));
            mCurrentModeTextview.setText(currentModeTAG);
        }

        // Swaps a side button to its "on" image while pressed and back on release, choosing the
        // image from the view's current tag.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView btnImageView = (ImageView) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (btnImageView.getTag().equals(TAG_ARM)) {
                        btnImageView.setImageResource(R.drawable.mode_arm_on);
                    } else if (btnImageView.getTag().equals(TAG_HOME)) {
                        btnImageView.setImageResource(R.drawable.mode_home_on);
                    } else if (btnImageView.getTag().equals(TAG_DISARM)) {
                        btnImageView.setImageResource(R.drawable.mode_disarm_on);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (btnImageView.getTag().equals(TAG_ARM)) {
                        btnImageView.setImageResource(R.drawable.mode_arm_off);
                    } else if (btnImageView.getTag().equals(TAG_HOME)) {
                        btnImageView.setImageResource(R.drawable.mode_home_off);
                    } else if (btnImageView.getTag().equals(TAG_DISARM)) {
                        btnImageView.setImageResource(R.drawable.mode_disarm_off);
                    }
                }
                // Returning false lets the click listener still receive the tap after this touch
                // handling.
                return false;
            }
        };

        // The centre button gets no press feedback, and below it is made clickable only in the
        // disarm state.
        mLeftButton.setOnTouchListener(listener);
        mCenterButton.setOnTouchListener(null);
        mRightButton.setOnTouchListener(listener);

        mLeftButton.setOnClickListener(mModeButtonClickListener);
        mRightButton.setOnClickListener(mModeButtonClickListener);

        // Tapping the centre while disarmed queues a disarm through the same click path, but the
        // response handler starts no rotation for it.
        if (currentModeTAG.equals(TAG_DISARM)) {
            mCenterButton.setOnClickListener(mModeButtonClickListener);
        } else {
            mCenterButton.setOnClickListener(null);
        }

        // Re-enables the tabs that a rotation disabled, completing the unlock started in
        // changeModeForLeftButton or changeModeForRightButton.
        setAreasEnabled(true);
    }

    /**
     * Fits a parabola through the centre and right slot centres with the centre as vertex.
     * Example: right 300 px across and 90 px lower gives k = 90 / 90000 = 0.001, so a point 150 px
     * from centre sits 22.5 px lower.
     */
    private void calculateCurveCoeff() {
        float deltaXRC = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        float deltaYRC = mRightButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();

        mCurveCoeff = deltaYRC / (deltaXRC * deltaXRC);
    }

    /**
     * Animates a one-second rotation: left moves to centre, centre moves to right, and right
     * leaves the screen on the right and re-enters at the left slot. Positions follow the curve
     * and sizes scale toward the target slot's width.
     */
    private void shiftRight(final View left, final View center, final View right) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final float outscreenX = displayMetrics.widthPixels;


        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1000);

        // Horizontal distance and size ratio between slots. Example: a 160 px left slot and a 240
        // px centre give a final scale of 1.5, so at half the animation the scale is 1.25.
        final float finalTranslationXForLeft = mCenterButtonRect.exactCenterX() - mLeftButtonRect.exactCenterX();
        final float finalScaleForLeft = (float)mCenterButtonRect.width() / (float)mLeftButtonRect.width();

        final float finalTranslationXForCenter = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        final float finalScaleForCenter = (float)mRightButtonRect.width() / (float)mCenterButtonRect.width();

        // The right button leaves the screen on the right and comes back in from the left
        final float outscreenRightX =  (outscreenX - mRightButtonRect.left) + (right.getWidth() + mLeftButtonRect.left);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpolateRatio = (float) animation.getAnimatedValue();

                float leftTranslationX = finalTranslationXForLeft * interpolateRatio;
                float leftCenterX = left.getX() + (left.getWidth() / 2.0f);
                // The curve offset is taken from the view's current centre relative to the centre
                // slot, plus a constant that lifts the view from its own slot height to the
                // centre's baseline. At the right slot's x, it lands at the right slot's height.
                float leftTranslationY = (mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()))
                        + (mCenterButtonRect.exactCenterY() - mLeftButtonRect.exactCenterY());

                float leftScale = (finalScaleForLeft - 1.0f) * interpolateRatio + 1.0f;

                left.setTranslationX(leftTranslationX);
                left.setTranslationY(leftTranslationY);
                left.setScaleX(leftScale);
                left.setScaleY(leftScale);

                float centerTranslationX = finalTranslationXForCenter * interpolateRatio;
                float centerCenterX = center.getX() + (center.getWidth() / 2.0f);
                float centerTranslationY = (mCurveCoeff * (centerCenterX - mCenterButtonRect.exactCenterX()) * (centerCenterX - mCenterButtonRect.exactCenterX()))
                        + (mCenterButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY());

                float centerScale = (finalScaleForCenter - 1.0f) * interpolateRatio + 1.0f;

                center.setTranslationX(centerTranslationX);
                center.setTranslationY(centerTranslationY);
                center.setScaleX(centerScale);
                center.setScaleY(centerScale);

                // The right button's horizontal distance covers its trip off the right edge plus
                // its trip in from the left edge. Example: screen 1080, right slot left 800, left
                // slot left 80, width 200 gives 280 + 280 = 560.
                if (!outScreen) {
                    float rightTranslationX = outscreenRightX * interpolateRatio;
                    float rightCenterX = right.getX() + (right.getWidth() / 2.0f);
                    float rightTranslationY = (mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()))
                            + (mCenterButtonRect.exactCenterY() - mRightButtonRect.exactCenterY());

                    right.setTranslationX(rightTranslationX);
                    right.setTranslationY(rightTranslationY);

                    // Once the view's left edge passes the screen width, the second phase begins
                    // and the view jumps to just beyond the left edge.
                    if (!outScreen && outscreenX < right.getX()) {
                        outScreen = true;
                        firstPartTranslationX = rightTranslationX;
                    }
                } else {
                    // Subtracting the screen width and the view width wraps the position. At ratio
                    // 1 in the example this gives 560 - 1280 = -720, which equals 80 - 800, the
                    // left slot.
                    float rightTranslationX = (outscreenRightX * interpolateRatio) - outscreenX - right.getWidth();
                    float rightCenterX = right.getX() + (right.getWidth() / 2.0f);
                    float rightTranslationY = (mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()))
                            + (mCenterButtonRect.exactCenterY() - mRightButtonRect.exactCenterY());
                    right.setTranslationX(rightTranslationX);
                    right.setTranslationY(rightTranslationY);
                }

            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // All transforms are cleared because each view now takes its new slot through
                // layout params rather than through translation or scale.
                left.setScaleX(1.0f);
                left.setScaleY(1.0f);
                left.setTranslationX(0);
                left.setTranslationY(0);

                center.setScaleX(1.0f);
                center.setScaleY(1.0f);
                center.setTranslationX(0);
                center.setTranslationY(0);

                right.setScaleX(1.0f);
                right.setScaleY(1.0f);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Rotates the slot fields to match the move: the old right view is now left, the
                // old left view is now centre, and the old centre view is now right.
                mLeftButton = (ImageView) right;
                mCenterButton = (ImageView) left;
                mRightButton = (ImageView) center;

                // The side slots are re-anchored to the new centre view's ID before the params are
                // applied, so the relative layout places them on either side of it.
                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());
                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());

                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                // When the new centre is the home button, the label passed is the selected
                // combination's label, for example the home 1 and 2 text for HOME_AB.
                // updateModeButtons lays it out in its home branch.
                if (mCenterButton.getTag() == TAG_HOME){
                    updateModeButtons(mapModeToResourceString(mHomeButtonTAG));
                }else{
                    updateModeButtons((String)mCenterButton.getTag());
                }

                // Writes the new mode into the cached Panel for the shown area, so redraws before
                // the next server refresh show the changed mode.
                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaShownIndex = (mCurrentAreaShown - 1);
                if ((areaShownIndex >= 0) && (areaShownIndex < panel.getMNumberOfAreas())) {
                    panel.getMAreaModes().get(areaShownIndex).setMMode(mapTagToMode((String)mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    /**
     * Mirror of shiftRight: right moves to centre, centre moves to left, and left leaves on the
     * left edge and re-enters at the right slot. The curve and scaling are worked out the same
     * way.
     */
    private void shiftLeft(final View left, final View center, final View right) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final float outscreenX = displayMetrics.widthPixels;


        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1000);

        final float finalTranslationXForRight = mCenterButtonRect.exactCenterX() - mRightButtonRect.exactCenterX();
        final float finalScaleForRight = (float)mCenterButtonRect.width() / (float)mRightButtonRect.width();

        final float finalTranslationXForCenter = mLeftButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        final float finalScaleForCenter = (float)mLeftButtonRect.width() / (float)mCenterButtonRect.width();

        // Distance from the left slot off the left edge plus from the right edge in to the right
        // slot. Example: screen 1080, right slot left 800, left slot left 80, width 200 gives 280
        // + 280 = 560.
        final float outscreenLeftX =  outscreenX - mRightButtonRect.left + (left.getWidth() + mLeftButtonRect.left);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpolateRatio = (float) animation.getAnimatedValue();
                float rightTranslationX = finalTranslationXForRight * interpolateRatio;
                float rightCenterX = right.getX() + (right.getWidth() / 2.0f);
                float rightTranslationY = (mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()))
                        + (mCenterButtonRect.exactCenterY() - mRightButtonRect.exactCenterY());

                float rightScale = (finalScaleForRight - 1.0f) * interpolateRatio + 1.0f;

                right.setTranslationX(rightTranslationX);
                right.setTranslationY(rightTranslationY);
                right.setScaleX(rightScale);
                right.setScaleY(rightScale);


                float centerTranslationX = finalTranslationXForCenter * interpolateRatio;
                float centerCenterX = center.getX() + (center.getWidth() / 2.0f);
                float centerTranslationY = (mCurveCoeff * (centerCenterX - mCenterButtonRect.exactCenterX()) * (centerCenterX - mCenterButtonRect.exactCenterX()))
                        + (mCenterButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY());


                float centerScale = (finalScaleForCenter - 1.0f) * interpolateRatio + 1.0f;

                center.setTranslationX(centerTranslationX);
                center.setTranslationY(centerTranslationY);
                center.setScaleX(centerScale);
                center.setScaleY(centerScale);

                if (!outScreen) {
                    // The movement is negative, toward the left edge, scaled by the animation
                    // ratio.
                    float leftTranslationX = -(outscreenLeftX * interpolateRatio);
                    float leftCenterX = left.getX() + (left.getWidth() / 2.0f);
                    float leftTranslationY = (mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()))
                            + (mCenterButtonRect.exactCenterY() - mLeftButtonRect.exactCenterY());

                    left.setTranslationX(leftTranslationX);
                    left.setTranslationY(leftTranslationY);

                    // When the view's right edge goes below 0 it is fully off screen, and the
                    // second phase wraps it to the right side.
                    if (!outScreen && (left.getX() + left.getWidth()) < 0) {
                        outScreen = true;
                        firstPartTranslationX = leftTranslationX;
                    }
                } else {
                    // Adding the screen width and the view width wraps the position. At ratio 1
                    // the example gives -560 + 1280 = 720, which equals 800 - 80, the right slot.
                    float leftTranslationX = -(outscreenLeftX * interpolateRatio) + outscreenX + left.getWidth();
                    float leftCenterX = left.getX() + (left.getWidth() / 2.0f);
                    float leftTranslationY = (mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()))
                            + (mCenterButtonRect.exactCenterY() - mLeftButtonRect.exactCenterY());
                    left.setTranslationX(leftTranslationX);
                    left.setTranslationY(leftTranslationY);
                }

            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                left.setScaleX(1.0f);
                left.setScaleY(1.0f);
                left.setTranslationX(0);
                left.setTranslationY(0);

                center.setScaleX(1.0f);
                center.setScaleY(1.0f);
                center.setTranslationX(0);
                center.setTranslationY(0);

                right.setScaleX(1.0f);
                right.setScaleY(1.0f);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Rotates the slot fields the other way: the old centre view is now left, the old
                // right view is now centre, and the old left view is now right.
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

                if (mCenterButton.getTag() == TAG_HOME){
                    updateModeButtons(mapModeToResourceString(mHomeButtonTAG));
                }else{
                    updateModeButtons((String)mCenterButton.getTag());
                }
                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaShownIndex = (mCurrentAreaShown - 1);
                if ((areaShownIndex >= 0) && (areaShownIndex < panel.getMNumberOfAreas())) {
                    panel.getMAreaModes().get(areaShownIndex).setMMode(mapTagToMode((String)mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only hides the cached home select dialog, so its checkbox state is kept for the next
        // showing.
        if (homeSelectDialog != null) {
            homeSelectDialog.dismiss();
        }
    }

    /**
     * Maps the panel's GSM reading to one of five icons. Example: "5" parses to 5 and shows
     * icon_gsm_2. A non-numeric reading is logged and treated as 0, which shows icon_gsm_0.
     */
    private void updateGSMIcon(){
        Panel panel = PanelStatusCenter.Companion.getInstace().getPanel();
        int nGSMLevel = 0;
        try {
            nGSMLevel = Integer.parseInt(panel.getMPanelGSM());
        }catch (NumberFormatException e){
            Helper.logExecptionStackTrace(e);
        }
        // Pairs of levels share an icon: 1 to 3, 4 to 5, 6 to 7 and 8 to 9. Values above 9, or
        // negative values, leave the current icon unchanged.
        switch (nGSMLevel)
        {
            case 3:
            case 2:
            case 1:
            {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_1);
                break;
            }
            case 5:
            case 4:
            {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_2);
                break;
            }
            case 7:
            case 6:
            {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_3);
                break;
            }
            case 9:
            case 8:
            {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_4);
                break;
            }
            case 0:
            {
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the ok or offline panel icon from PanelOnlineCenter's current online flag.
     */
    private void updateSimIcon()
    {
        PanelOnlineCenter panelOnline = PanelOnlineCenter.Companion.getInstace();
        if (panelOnline.isOnline())
        {
            mPanelStatusIcon.setImageResource(R.drawable.icon_panel_ok);

        }
        else
        {
            mPanelStatusIcon.setImageResource(R.drawable.icon_panel_offline);
        }
    }

    /**
     * Clears the loading flag first, so later updateModeUI calls redraw again, then starts the
     * rotation for the side given by bShiftLeft.
     */
    @Override
    public void afterLoading() {
        bLoading = false;
        if (bShiftLeft)
        {
            changeModeForLeftButton();
        }
        else {
            changeModeForRightButton();
        }
    }

    /**
     * Pairs a panel's 1-based area number with its tab view. The number can differ from the
     * position in mAreas when areas are skipped.
     */
    static class AreaTextview {

        public AreaTextview(int area, TextView textView) {
            mTextview = textView;
            mArea = area;
        }

        public int mArea;
        public TextView mTextview;
    }

    /**
     * Receives the 1-based area number each time the user taps a tab.
     */
    public interface AreaChangedListener {

        void onAreaChanged(int currentArea);
    }

    /**
     * 1-based number of the area whose mode is shown and sent. updateModeUI and the rotation
     * handlers subtract one to index the panel's area modes.
     */
    private int mCurrentAreaShown;

    /**
     * Queue of panel mode strings for the pending change. doVerifyingPincode sends index 0 and
     * removes it on success. Example: mask 3 queues HOME_A, then HOME_B.
     */
    private ArrayList<String> getModeFromHome;
    private ArrayList<AreaChangedListener> mAreaChangedListeners;
    /**
     * Null until the tabs are built, and null again after each onCreateView. A non-null list, even
     * an empty one, stops the area builders from running again.
     */
    private ArrayList<AreaTextview> mAreas;

    /**
     * Chooses which rotation afterLoading plays (true plays the left-button rotation) and which
     * side button updateModeUI checks for the disarm tag.
     */
    private Boolean bShiftLeft = true;

    /**
     * The numbers appended to the area word to label the five tabs.
     */
    private static final String AREA1 = "1";
    private static final String AREA2 = "2";
    private static final String AREA3 = "3";
    private static final String AREA4 = "4";
    private static final String AREA5 = "5";

    /**
     * While true, updateModeUI returns without redrawing. afterLoading sets it back to false
     * before rotating.
     */
    private Boolean bLoading = false;
    /**
     * True while a home combination still needs more than one request. Set in
     * setupModeChangeCommand and cleared after the last success or any failure, it keeps
     * PanelStatusListener from redrawing between requests.
     */
    private Boolean isMultiHomeCommand = false;
}
