/*
 * Shows the home screen: a mode-change child fragment sits on top, and below it a spinner switches
 * between an all-devices fragment and a camera fragment in a shared container. The mode-change
 * fragment is created in onCreateView before any spinner selection uses it. Each content fragment
 * is registered with it as an area-changed listener. onStop drops every listener and onResume
 * registers them again, and onResume also fetches panel area data into GlobalInfo. A countdown
 * overlay with a spinning icon is driven by a Handler loop; when the countdown ends, stopLoading
 * hands control back to the mode-change fragment through afterLoading.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.allDevicesTab.DeviceListActivity
import com.garlenex.fourSecure.allDevicesTab.DeviceListFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.homeTab.ViewPagerCameraFragment

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

class SecomZ1HomeFragment : PollingCommandFragment() {
    /**
     * Spinner positions that select which child fragment fills spinner_container; the same values
     * are stored in shared preferences.
     */
    private val IPCAMS = 1
    private var ALL_DEVICES = 0
    private var mSpinner: Spinner? = null
    private var mModeChangeFragment: SecomZ1ModeChangeFragment? = null
    private var mAllDevicesFragment: AllDevicesFragment? = null
    private var mCameraFragment: ViewPagerCameraFragment? = null
    private var mCenterBar: RelativeLayout? = null
    private var mSpinnerContainer: FrameLayout? = null

    //[S]--------------Loading Animation------------//
    private var loadingBlock: RelativeLayout? = null
    private var loadingImage: ImageView? = null
    private var loadingCountText: TextView? = null
    private var loadingAnimation: RotateAnimation? = null
    private val ANIMATION_MOVING = 500
    private val loadingTimerHandler: Handler = Handler()
    //[E]--------------Loading Animation--------------//


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Removes the window background so that only this layout draws behind the content.
        requireActivity().window.setBackgroundDrawable(null)

        val view = inflater.inflate(R.layout.fragment_home_secom_z1, container, false)
        mSpinner = view.findViewById(R.id.bottom_fragment_spinner)
        initSpinner()
        // The spinner starts disabled, so the user cannot change its selection unless it is
        // enabled later.
        mSpinner!!.isEnabled = false
        mCenterBar = view.findViewById(R.id.center_bar)
        mSpinnerContainer = view.findViewById(R.id.spinner_container)

        // Only the Manager level sees the center bar and the device container. onResume applies
        // the same check again but uses INVISIBLE, which keeps the layout space reserved.
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            mCenterBar!!.visibility = View.GONE
            mSpinnerContainer!!.visibility = View.GONE
        } else {
            mCenterBar!!.visibility = View.VISIBLE
            mSpinnerContainer!!.visibility = View.VISIBLE
        }

        val flavorInstance = FlavorFactory.getFlavorInstance()
        if(flavorInstance.isEnableAddDevice) {
            initAddDeviceButton(view)
        }

        val fragmentManager = childFragmentManager
        mModeChangeFragment = SecomZ1ModeChangeFragment.newInstance()
        // Gives the child fragment a reference back to this fragment before the child is added.
        mModeChangeFragment!!.m_HomeFragment = this
        if (mModeChangeFragment != null) {
            fragmentManager.beginTransaction()
                    .add(R.id.mode_change_container, mModeChangeFragment!!)
                    .commit()
        }

        //[S]--------------Loading Animation--------------//
        loadingBlock = view.findViewById(R.id.loding_block)
        if (loadingBlock != null) {
            // setOnClickListener marks the view clickable even when the listener is null, so the
            // overlay absorbs taps aimed at views beneath it while loading is shown.
            loadingBlock!!.setOnClickListener(null)
        }
        loadingImage = view.findViewById(R.id.countdown_img)
        loadingCountText = view.findViewById(R.id.countdown_text)
        loadingAnimation = getRotateAnimation()
        //[E]--------------Loading Animation--------------//

        return view
    }

    /**
     * The adapter holds the spinner labels. Selecting an entry shows the matching child fragment,
     * hides the other, and saves the choice.
     */
    private fun initSpinner() {
        val spinnerDevices = ArrayAdapter(context, R.layout.home_fragment_bottom_spinner_text,
                arrayOf(getString(R.string.v2_hd_all_device)))
        spinnerDevices.setDropDownViewResource(R.layout.home_fragment_spinner_dropdown_text)
        mSpinner!!.adapter = spinnerDevices
        mSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Fires on each selection, including the first one after the adapter is set. It reads
            // mModeChangeFragment with !!, so that fragment must already exist by then.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                //shared preference
                val preference = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                val editor = preference.edit()
                if (position == ALL_DEVICES) {
                    val fragmentManager = childFragmentManager
                    // The content fragment is created lazily only once. It starts with the area
                    // the mode-change fragment currently shows and then follows area changes as a
                    // listener.
                    if (mAllDevicesFragment == null) {
                        mAllDevicesFragment = AllDevicesFragment.newInstance()
                        mAllDevicesFragment!!.setShowFilter(false)
                        mAllDevicesFragment!!.setArea(mModeChangeFragment!!.getCurrentAreaShown())
                        mModeChangeFragment!!.addOnAreaChangedListener(mAllDevicesFragment!!)
                    }

                    //If has ip cameras fragment, hide it.
                    val fragmentList = fragmentManager.fragments
                    // Checking the fragment list prevents hide from being called on a camera
                    // fragment that was never added to this manager.
                    if (fragmentList.contains(mCameraFragment) && mCameraFragment != null) {
                        fragmentManager.beginTransaction()
                                .hide(mCameraFragment ?: return)
                                .commit()
                    }
                    // The first display adds the fragment to the container and later displays only
                    // show it. This keeps one instance in the container instead of stacking
                    // duplicates.
                    if (!fragmentList.contains(mAllDevicesFragment)) {
                        fragmentManager.beginTransaction()
                                .add(R.id.spinner_container, mAllDevicesFragment ?: return)
                                .commit()
                    } else {
                        fragmentManager.beginTransaction()
                                .show(mAllDevicesFragment ?: return)
                                .commit()
                    }
                    mAllDevicesFragment!!.showAddButtonOnToolbar(false)
                    editor.putInt(Constants.getSharedPrefKeySpinnerFragment(), ALL_DEVICES)
                    // commit writes the preference synchronously on the main thread before the
                    // callback returns.
                    editor.commit()
                } else if (position == IPCAMS) {
                    val fragmentManager = childFragmentManager
                    // Mirrors the ALL_DEVICES branch with the roles of the two fragments swapped.
                    if (mCameraFragment == null) {
                        mCameraFragment = ViewPagerCameraFragment.newInstance()
                        mCameraFragment!!.setArea(mModeChangeFragment!!.getCurrentAreaShown())
                        mModeChangeFragment!!.addOnAreaChangedListener(mCameraFragment!!)
                    }

                    val fragmentList = fragmentManager.fragments
                    if (fragmentList.contains(mAllDevicesFragment) && mAllDevicesFragment != null) {
                        fragmentManager.beginTransaction()
                                .hide(mAllDevicesFragment ?: return)
                                .commit()
                    }
                    if (!fragmentList.contains(mCameraFragment)) {
                        fragmentManager.beginTransaction()
                                .add(R.id.spinner_container, mCameraFragment ?: return)
                                .commit()
                    } else {
                        fragmentManager.beginTransaction()
                                .show(mCameraFragment ?: return)
                                .commit()
                    }
                    //shared preference
                    editor.putInt(Constants.getSharedPrefKeySpinnerFragment(), IPCAMS)
                    editor.commit()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * The click listener opens the device list in learning mode. Visibility is then decided by
     * whether the current user is the master user.
     */
    private fun initAddDeviceButton(v: View) {
        val addButton = v.findViewById<Button>(R.id.add_button)
        addButton.visibility = View.VISIBLE
        addButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                startNewActivity(false,
                        DeviceListActivity.newIntent(context, DeviceListFragment.PanelMode.LEARNING_MODE))
            }
        })

        if(GlobalInfo.sIsMasterUser) {
            addButton.visibility = View.VISIBLE
        } else if (!GlobalInfo.sIsMasterUser) {
            addButton.visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // Clears every area listener while the fragment is stopped. onResume registers the content
        // fragments again, so they only receive area updates while resumed.
        mModeChangeFragment!!.removeAllOnAreaChangedListener()
    }

    override fun onDestroyView() {
        // Cancels any pending LoadingProcess tick so the countdown loop does not touch views after
        // they are destroyed.
        loadingTimerHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Requests the panel's area list each time the fragment resumes. The request passes the
        // current token and an empty JSON body.
        sendRESTCommand(HomePortalCommands.PANEL_AREA, GlobalInfo.sToken, JSONObject(),
                object : VolleyResponseListener(this, false) {
                    override fun onResponseExecute(
                            responseJsonObject: JSONObject,
                            referencedFragment: CommandFragment
                    ) {
                        // The "data" array is stored only when the response passes the
                        // server-error check. A missing or non-array "data" field is logged, and
                        // the previous sAreaInfo is kept.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) ) {
                            try {
                                GlobalInfo.sAreaInfo = responseJsonObject.getJSONArray("data")
                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                }, object : VolleyErrorListener(this@SecomZ1HomeFragment, false, HomePortalCommands.PANEL_AREA) {
            // A failed request is only logged and leaves GlobalInfo.sAreaInfo unchanged.
            override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
            ) {
                Log.d("Z1HomeFragment", "onErrorExecute: ")

            }
        }, false, null
        )

        // Restores the listeners that onStop removed. Fragments not yet created by a spinner
        // selection are skipped.
        if (mAllDevicesFragment != null) {
            mModeChangeFragment!!.addOnAreaChangedListener(mAllDevicesFragment!!)
        }
        if (mCameraFragment != null) {
            mModeChangeFragment!!.addOnAreaChangedListener(mCameraFragment!!)
        }

        //decide to show center bar based on user level
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            mCenterBar!!.visibility = View.INVISIBLE
            mSpinnerContainer!!.visibility = View.INVISIBLE
        } else {
            mCenterBar!!.visibility = View.VISIBLE
            mSpinnerContainer!!.visibility = View.VISIBLE
        }
    }

    //[S]--------------Loading Animation--------------//
    inner class LoadingProcess(delay: Int) : Runnable {
        private var delayMS = 1000
        /**
         * Starts above zero so that the first run always computes a real value instead of stopping
         * at once.
         */
        private var countdown = 100L
        private var tmStart = 0L
        private var nowStatus: String? = null

        init {
            // Converts seconds to milliseconds with a floor of 1000; for example, a delay of 0 or
            // -3 becomes a one-second countdown.
            delayMS = delay * 1000
            if (delayMS < 1000) {
                delayMS = 1000
            }
            tmStart = System.currentTimeMillis()
            loadingCountText!!.text = ""
        }

        override fun run() {
            if (countdown <= 0L) {
                stopLoading()
                loadingTimerHandler.removeCallbacks(this)
            } else {
                // Rounds the remaining time to the nearest second. With delay 5: at 0 ms elapsed
                // (5000+500)/1000 = 5, at 4600 ms (400+500)/1000 = 0, so "0" is shown and the next
                // tick stops the loop.
                countdown = (delayMS - (System.currentTimeMillis() - tmStart) + 500) / 1000
                // Long division truncates toward zero, so a late tick past the end usually yields
                // 0 rather than a negative number; a negative value is simply not displayed.
                if (countdown >= 0) {
                    loadingCountText!!.text = String.format("%d", countdown)
                }
                // Reposts itself while counting. Only the countdown <= 0 branch, or
                // removeCallbacksAndMessages in onDestroyView, ends the loop.
                loadingTimerHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * nCount is the countdown length in seconds. The icon keeps spinning until stopLoading hides
     * the whole block, and the posted runnable runs on the next loop pass with no delay.
     */
    fun startLoading(nCount: Int) {
        loadingBlock!!.visibility = View.VISIBLE
        loadingImage!!.setImageResource(R.drawable.icon_countdown)
        loadingImage!!.animation = loadingAnimation
        loadingAnimation!!.start()
        loadingTimerHandler.postDelayed(LoadingProcess(nCount), 0)
    }

    fun stopLoading() {
        loadingBlock!!.visibility = View.GONE
        // After hiding the overlay, control passes to the mode-change fragment;
        // mModeChangeFragment must be non-null here.
        mModeChangeFragment!!.afterLoading()
    }

    /**
     * One full turn about the view's center every 3000 ms, at constant speed and repeating without
     * end, until the overlay is hidden.
     */
    fun getRotateAnimation(): RotateAnimation {
        val animation = RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        animation.interpolator = LinearInterpolator()
        animation.duration = 3000
        animation.repeatCount = Animation.INFINITE
        return animation
    }
    //[E]--------------Loading Animation--------------//

    companion object {
        fun newInstance(): SecomZ1HomeFragment {
            return SecomZ1HomeFragment()
        }
    }
}
