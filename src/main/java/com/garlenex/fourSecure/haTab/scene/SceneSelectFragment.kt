/*
 * Shows a pickable list of scenes for one WssSelect, under a header icon and title that depend on
 * its mNo. onCreateView reads the WssSelect from the fragment arguments, fills the header, and
 * puts a "not assigned" entry at the top of the ScenesCenter list. It then binds that list through
 * ListAdapter, which passes row creation, binding and check state to
 * SceneSelectListAdapterDelegate. mScene must be set before ListAdapter is built, because the
 * adapter's init dereferences it. finishActivity hands a scene number back to the host activity.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.SceneSelectListAdapterDelegate
import com.garlenex.fourSecure.haTab.device.deviceDetail.SceneSelectListRowViewHolder
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.WssSelect

class SceneSelectFragment : PollingCommandFragment() {

    companion object {
        val EDIT_ACTION_RESULT_EXTRA = "newActionExtra"
        val ORIGINAL_SCENE_ACTION_EXTRA = "originalActionExtra"
        /**
         * Bundle key under which newInstance stores the WssSelect and onCreateView reads it back.
         */
        private const val ARG_SCENE = "scene"


        /**
         * The scene must be non-null, because onCreateView and ListAdapter dereference mScene with
         * !! and throw otherwise. It goes into the arguments, which the system keeps when it builds
         * the fragment again.
         */
        fun newInstance(scene: WssSelect?): SceneSelectFragment {
            val fragment = SceneSelectFragment()

            fragment.arguments = Bundle().apply { putSerializable(ARG_SCENE, scene) }

            return fragment
        }
    }


    private var mDevice: Device? = null

    lateinit private var mRecyclerView: RecyclerView
    lateinit private var mAdapter: ListAdapter
    lateinit private var mIcon: ImageView
    lateinit private var mTitleTextview: TextView
    /**
     * Public so that ListAdapter's init can read it; it is null until onCreateView runs.
     */
    var mScene: WssSelect? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A missing argument gives null here, and the !! on the next lines then throws.
        mScene = arguments?.getSerializable(ARG_SCENE) as WssSelect?
        val v = inflater.inflate(R.layout.fragment_scene_select, container, false)
        mIcon = v.findViewById(R.id.scene_icon_image_view) as ImageView
        mTitleTextview = v.findViewById(R.id.name_text_view) as TextView

        val dc = DevicesCenter.getInstace()
        mDevice = dc.getDeviceBySID(mScene!!.mDeviceID)
        // Only 1 to 4 set the header; any other mNo keeps whatever icon and text the layout gives.
        when (mScene!!.mNo) {
            1 -> {
                mIcon.setImageResource(R.drawable.w_s_sicon_leisure)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_leisure)
            }
            2 -> {
                mIcon.setImageResource(R.drawable.w_s_sicon_out)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_away)
            }
            3 -> {
                mIcon.setImageResource(R.drawable.w_s_sicon_home)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_security_mode_home)
            }
            4 -> {
                mIcon.setImageResource(R.drawable.w_s_sicon_sleep)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_sleep)
            }
        }

        // The list is changed in place below, and the adapter shows it directly, so every row
        // index counts the inserted entry.
        val scenes = ScenesCenter.getInstace().scenes
        val noScene = resources.getString(R.string.v2_de_wss_not_assigned)
        // Leading "not assigned" entry, added once
        val nullScene = Scene("", noScene, "9900", "", "", "")
        // The empty id marks the inserted entry. For a list [A(id "5")] the result is
        // [notAssigned, A], and a later pass over the same list sees "" at index 0 and skips the
        // insert.
        if (scenes.isEmpty() || scenes[0].mId != "") {
            scenes.add(0, nullScene)
        }
        mAdapter = ListAdapter(scenes, this)
        mRecyclerView = v.findViewById(R.id.recycler_view) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity as Context)
        mRecyclerView.adapter = mAdapter


        return v
    }

    /**
     * The cast throws ClassCastException if the host is not a SceneSelectActivity.
     */
    fun finishActivity(sceneNo: String) {
        (activity as SceneSelectActivity).returnActivity(sceneNo)
    }


    /**
     * Holds the delegate, which gets this fragment, its scene and this adapter.
     */
    private class ListAdapter(private val mScenes: java.util.ArrayList<Scene>,
                               private val mFragment: SceneSelectFragment) : RecyclerView.Adapter<SceneSelectListRowViewHolder>() {

        private val mDelegate: SceneSelectListAdapterDelegate

        init {
            mDelegate = SceneSelectListAdapterDelegate(mFragment, mFragment.mScene!!, this)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneSelectListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        /**
         * Rows are recycled, so a holder may still show the radio state of an earlier row; unless
         * the delegate's last checked index is this position, the radio is cleared after the
         * normal bind.
         */
        override fun onBindViewHolder(holder: SceneSelectListRowViewHolder, position: Int) {

            val scene = mScenes[position]
            mDelegate.onBindViewHolder(holder, scene)
            if (mDelegate.getLastCheck() != position)
                mDelegate.uncheckRadioButton(holder)

            mDelegate.setLastSetting(holder, scene)
        }

        override fun getItemCount(): Int {
            return mScenes.size
        }
    }
}
