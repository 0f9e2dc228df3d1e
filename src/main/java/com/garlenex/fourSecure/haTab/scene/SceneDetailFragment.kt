/*
 * Shows one scene read-only, or lets the user create or edit it: a name, one of eight types picked
 * by highlight circles, and an action list held in a child ActionDisplayFragment. A null mScene
 * means a new scene is being created; otherwise the fragment opens in view mode, and the edit menu
 * item switches it to edit mode. Save validates the name and requires at least one action. It then
 * posts the scene with HA_SCENE_POST, using a free scene number for a new scene or the existing
 * number for an update. On success it fetches the scene again with HA_SCENE, replaces mScene and
 * returns to view mode. mScene survives recreation as Gson JSON in the saved-instance bundle.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.google.gson.Gson

import java.io.UnsupportedEncodingException

import android.support.v7.app.AlertDialog

import org.json.JSONException
import org.json.JSONObject

class SceneDetailFragment : PollingCommandFragment() {

    companion object {
        val EDIT_ACTION_RESULT_EXTRA = "newActionExtra"
        val ORIGINAL_SCENE_ACTION_EXTRA = "originalActionExtra"
        /**
         * Bundle key under which onSaveInstanceState stores mScene as JSON, and from which
         * onCreateView reads it back.
         */
        private val SCENE_STATE_KEY = "sceneStateExtra"
        /**
         * Sets mScene on the instance directly rather than through fragment arguments; passing
         * null opens the fragment in create mode. A fragment the framework recreates comes through
         * the no-arg constructor with mScene null, so onCreateView falls back to the saved JSON.
         */
        fun newInstance(scene: Scene?): SceneDetailFragment {
            val sceneDetailFragment = SceneDetailFragment()
            sceneDetailFragment.mScene = scene
            return sceneDetailFragment
        }
    }

    private val TAG = SceneDetailFragment::class.java.simpleName
    /**
     * Null while a new scene is being created; after a successful save, doGetScene replaces it
     * with the copy read back from the server.
     */
    internal var mScene: Scene? = null
    private lateinit var mEditBlock: View
    private lateinit var mNoneditBlock: View
    private lateinit var mBottomButtonsBlock: View
    private lateinit var mSceneNameEdittext: EditText
    private lateinit var mIcon: ImageView
    private lateinit var mTitleTextview: TextView
    private lateinit var mEditIcon: ImageView
    private lateinit var mCircleArm: ImageView
    private lateinit var mTypeArm: ImageView
    private lateinit var mCircleHome: ImageView
    private lateinit var mTypeHome: ImageView
    private lateinit var mCircleDisarm: ImageView
    private lateinit var mTypeDisarm: ImageView
    private lateinit var mCircleHeat: ImageView
    private lateinit var mTypeHeat: ImageView
    private lateinit var mCircleCold: ImageView
    private lateinit var mTypeCold: ImageView
    private lateinit var mCircleParty: ImageView
    private lateinit var mTypeParty: ImageView
    private lateinit var mCircleSleep: ImageView
    private lateinit var mTypeSleep: ImageView
    private lateinit var mCircleWakeup: ImageView
    private lateinit var mTypeWakeup: ImageView
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    /**
     * Child fragment created in onCreateView; its mActionString is what Save checks for emptiness
     * and sends as "actions".
     */
    private lateinit var mActionDisplayFragment:ActionDisplayFragment

    /**
     * Only assigned when onCreateOptionsMenu inflates the edit menu, so it can stay null and every
     * use goes through ?. calls.
     */
    private var mEditMenuItem: MenuItem? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without this, onCreateOptionsMenu is not called and the edit button never appears.
        setHasOptionsMenu(true)

        // A scene passed to newInstance takes priority; the saved JSON is only read when the field
        // is still null, as after recreation.
        if (mScene == null) {
            savedInstanceState?.getString(SCENE_STATE_KEY)?.let { mScene = Gson().fromJson(it, Scene::class.java) }
        }

        val fragmentManager = childFragmentManager
        // The action list lives in a child fragment placed into R.id.action_container of the
        // layout inflated below. It is read-only until edit mode turns editing on. Replace drops
        // the one the child manager kept, so only this one is shown.
        mActionDisplayFragment = ActionDisplayFragment.newInstance(false)
        fragmentManager.beginTransaction().replace(R.id.action_container, mActionDisplayFragment).commit()

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_scene_detail, container, false)

        mEditBlock = v.findViewById(R.id.edit_mode_block)
        mNoneditBlock = v.findViewById(R.id.nonedit_mode_block)
        mBottomButtonsBlock = v.findViewById(R.id.bottom_buttons)
        mSaveButton = v.findViewById(R.id.save_button) as Button
        mCancelButton = v.findViewById(R.id.cancel_button) as Button
        mSceneNameEdittext = v.findViewById(R.id.scene_name_editText) as EditText
        mIcon = v.findViewById(R.id.scene_icon_image_view) as ImageView
        mTitleTextview = v.findViewById(R.id.name_text_view) as TextView
        mEditIcon = v.findViewById(R.id.edit_icon_image_view) as ImageView
        // Each type has a clickable "type" image and a "circle" highlight image. Which circle is
        // VISIBLE is the only record of the chosen type, and getCircledType reads it back from
        // these views.
        mCircleArm = v.findViewById(R.id.arm_circle) as ImageView
        mTypeArm = v.findViewById(R.id.arm_type) as ImageView
        mCircleHome = v.findViewById(R.id.home_circle) as ImageView
        mTypeHome = v.findViewById(R.id.home_type) as ImageView
        mCircleDisarm = v.findViewById(R.id.disarm_circle) as ImageView
        mTypeDisarm = v.findViewById(R.id.disarm_type) as ImageView
        mCircleHeat = v.findViewById(R.id.heat_circle) as ImageView
        mTypeHeat = v.findViewById(R.id.heat_type) as ImageView
        mCircleCold = v.findViewById(R.id.cold_circle) as ImageView
        mTypeCold = v.findViewById(R.id.cold_type) as ImageView
        mCircleParty = v.findViewById(R.id.party_circle) as ImageView
        mTypeParty = v.findViewById(R.id.party_type) as ImageView
        mCircleSleep = v.findViewById(R.id.sleep_circle) as ImageView
        mTypeSleep = v.findViewById(R.id.sleep_type) as ImageView
        mCircleWakeup = v.findViewById(R.id.wakeup_circle) as ImageView
        mTypeWakeup = v.findViewById(R.id.wakeup_type) as ImageView
        // Must come after every type view above is bound, because the listeners are set on these
        // lateinit fields.
        initTypeButtons()

        // Save has three steps in order: validate the name, require a non-empty action string,
        // then create or update depending on whether mScene is null. Each validation failure logs
        // its message, shows it as a toast when present, and returns before any request is sent.
        mSaveButton.setOnClickListener{
            try {
                // The returned value is discarded; only the exceptions thrown by validated matter
                // here.
                mSceneNameEdittext.text.toString().validated(ValidatorType.normal)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            }
            // An empty action string is refused with a toast, so no request is sent for a scene
            // without actions.
            if(mActionDisplayFragment.mActionString == ""){
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_at_least_one_action_required))
            } else if (mScene == null) {
                doPostNewScene()
            } else {
                doUpdateCurrentScene()
            }
        }

        // Cancel asks for confirmation first; choosing the negative option or dismissing the
        // dialog changes nothing.
        mCancelButton.setOnClickListener {
            val cancelDialog = AlertDialog.Builder(context)
            cancelDialog.setTitle("")
            cancelDialog.setMessage(R.string.v2_mg_confirm_cancel)
            cancelDialog.setPositiveButton(R.string.v2_yes) { _, _ ->
                // leave a new scene, or go back to viewing an existing one
                if (mScene == null) {
                    activity?.onBackPressed()
                } else {
                    showViewModeUI()
                }
            }
            val dialog = cancelDialog.create()
            // Kept in mDialogs from the parent class rather than only shown.
            mDialogs.add(dialog)
            dialog.show()
            // Set after show(), so back press or an outside tap simply dismisses the dialog
            // without running the positive action.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
        }

        // Picks the starting mode. A new scene starts in edit mode with "arm" circled, so
        // getCircledType has a type to return even if the user never taps one.
        if (mScene != null) {
            showViewModeUI()
            LogUtils.d("climax.4secure", "[SceneDetailFragment][onCreateView] mScene is not null, in viewing current scene mode")
        } else {
            LogUtils.d("climax.4secure", "[SceneDetailFragment][onCreateView] mScene is null, in edit mode")
            circleType(mTypeArm)
            showEditModeUI()
        }

        return v
    }

    /**
     * Only an existing scene is saved. A fragment recreated while creating a new scene comes back
     * in create mode with mScene null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mScene?.let { outState.putString(SCENE_STATE_KEY, Gson().toJson(it)) }
    }

    /**
     * The edit button is added only when a scene exists and GlobalInfo.sXML_Version is not 2.
     * doGetScene calls invalidateOptionsMenu after a save, so this runs again and the button can
     * appear once the new scene has been stored.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (GlobalInfo.sXML_Version != 2 && mScene != null) {  // no edit button for SXML version 2
            inflater?.inflate(R.menu.menu_edit_button, menu)
            mEditMenuItem = menu?.findItem(R.id.edit_button)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.edit_button) {
            // Switches to edit mode and fills the type circle and name field from mScene. The menu
            // item is hidden here, and showViewModeUI makes it visible again.
            showEditModeUI()
            circleViewByTypeString(mScene?.mType)
            mSceneNameEdittext.setText(mScene?.mName)
            item.setVisible(false)
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Changes visibility and editability only. Name and type are filled by the caller:
     * onOptionsItemSelected loads them from mScene, while create mode starts with an empty name
     * and "arm" circled.
     */
    private fun showEditModeUI() {
        mEditBlock.visibility = View.VISIBLE
        mNoneditBlock.visibility = View.GONE
        mBottomButtonsBlock.visibility = View.VISIBLE
        mActionDisplayFragment.setEditalbe(true)
    }

    /**
     * Needs a non-null mScene, since the !! calls throw otherwise. Every caller reaches it only
     * after mScene is set: onCreateView's non-null branch, Cancel's non-null branch, and
     * doGetScene right after assigning it. Redrawing from mScene also discards unsaved edits to
     * the type and actions.
     */
    internal fun showViewModeUI() {
        mEditBlock.visibility = View.GONE
        mNoneditBlock.visibility = View.VISIBLE
        mBottomButtonsBlock.visibility = View.GONE
        mActionDisplayFragment.setEditalbe(false)

        mIcon.setImageResource(UIHelper.getSceneIconResourceID(mScene!!))
        mTitleTextview.text = mScene?.mName
        mActionDisplayFragment.updateActionViews(mScene!!.mAction)

        mEditMenuItem?.setVisible(true)   // if mEditMenuItem is null, nothing will happen

        // Hides any keyboard left open by the name field. While this runs inside onCreateView, the
        // fragment's view is still null, so nothing is hidden then.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }

        if (mScene != null) {
            LogUtils.d("climax.4secure", mScene!!.toString())
        }
    }


    /**
     * All eight type images route to circleType with the tapped view, which moves the single
     * highlight to that type.
     */
    private fun initTypeButtons() {
        mTypeArm.setOnClickListener { view -> circleType(view) }
        mTypeHome.setOnClickListener { view -> circleType(view) }
        mTypeDisarm.setOnClickListener { view -> circleType(view) }
        mTypeHeat.setOnClickListener { view -> circleType(view) }
        mTypeCold.setOnClickListener { view -> circleType(view) }
        mTypeParty.setOnClickListener { view -> circleType(view) }
        mTypeSleep.setOnClickListener { view -> circleType(view) }
        mTypeWakeup.setOnClickListener { view -> circleType(view) }
    }

    //region Do Server
    private fun findAvailableSceneIndex(): String? {
        val originalScenesList = ScenesCenter.getInstace().scenes
        var emptyIndexHashMap = HashMap<String, String>()

        var scene_range_list = Array<String>(FlavorFactory.getFlavorInstance().sceneMaxCount, { i -> (i + 10000).toString() })
        if (GlobalInfo.sXML_Version == 2) {
            scene_range_list = Array<String>(FlavorFactory.getFlavorInstance().sceneMaxCount, { i -> (i + 21).toString() })
        }

        for (s in scene_range_list) {
            emptyIndexHashMap.put(s, s)
        }

        val usedIndexList = ArrayList<Scene>()
        for (item in originalScenesList) {
            // Only scenes whose number falls inside the candidate range count; numbers outside it
            // never block a candidate.
            if (emptyIndexHashMap.containsKey(item.mNo)) {
                usedIndexList.add(item)
            }
        }

        for (scene in usedIndexList) {
            // Used numbers stay in the map with an empty value instead of being removed; the loop
            // below treats that empty value as taken.
            emptyIndexHashMap.put(scene.mNo, "")
        }



        // Walks the candidates in their built order, so the lowest free number wins.
        for (s in scene_range_list) {
            val containKey = emptyIndexHashMap.containsKey(s)
            if (containKey && emptyIndexHashMap.get(s) != "") {
                return s
            }
        }

        return null
    }

    /**
     * Posts a new scene under the number from findAvailableSceneIndex, with the name, the circled
     * type and the action string. On an accepted response it fetches that number back through
     * doGetScene, which switches the screen to view mode. When no number is free, nothing is sent
     * and the screen stays in edit mode.
     */
    private fun doPostNewScene() {

        //find an unused index for the new scene
        var sceneID = findAvailableSceneIndex()

        if (sceneID != null) {

            var jsonObj_Data = JSONObject()
            try {

                jsonObj_Data.put("sn", sceneID)
                jsonObj_Data.put("name", mSceneNameEdittext.text.toString())
                jsonObj_Data.put("type", getCircledType())

                if (mActionDisplayFragment != null) {
                    jsonObj_Data.put("actions", mActionDisplayFragment.mActionString)
                }

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }


            sendRESTCommand(HomePortalCommands.HA_SCENE_POST,
                    GlobalInfo.sToken, jsonObj_Data,
                    object : VolleyResponseListener(this@SceneDetailFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // Only a response that passes
                            // checkCommandResponseAndShowServerErrorToast leads to the fetch;
                            // otherwise the screen stays in edit mode.
                            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                                doGetScene(sceneID)
                            }
                        }
                    },
                    object : VolleyErrorListener(this@SceneDetailFragment, true, HomePortalCommands.HA_SCENE_POST) {
                        // Only runs its own handling when the base_url resource contains "v2".
                        // With no network response it does nothing. With no body or a status of
                        // 500 or above it defers to handleHTTPErrorCode. Otherwise it reads the
                        // body as a JSON map and shows a specific toast for two 409 codes.
                        // Example: status 409 with code "036" shows the name-exists message; a 409
                        // with any other code shows nothing.
                        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                            //Special error code handling only for v2 servers
                            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                                val networkResponse = volleyError.networkResponse

                                if (networkResponse != null) {
                                    val responseStatusCode = networkResponse.statusCode
                                    val errorMsg = volleyError.message

                                    if (networkResponse?.data == null || responseStatusCode >= 500) {

                                        VolleyErrorListener.handleHTTPErrorCode(responseStatusCode)

                                    } else {

                                        try {
                                            val responseString = String(volleyError.networkResponse.data, Charsets.UTF_8)
                                            // Gson parses into a plain Map, so "code" and
                                            // "message" come back as whatever JSON types the body
                                            // holds.
                                            val jsonObj = Gson().fromJson(responseString, Map::class.java)

                                            if (jsonObj != null && jsonObj.containsKey("code")) {

                                                // Both "code" and "message" must be strings, or
                                                // these casts throw. The catches below handle that
                                                // and a body that is not JSON.
                                                val errorCode = jsonObj["code"] as String
                                                val errorMessage = jsonObj["message"] as String

                                                //Some return codes get their own error message
                                                if (responseStatusCode == 409 && errorCode == "036")
                                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                                                if (responseStatusCode == 409 && errorCode == "039")
                                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                                            }

                                        } catch (e: UnsupportedEncodingException) {
                                            e.printStackTrace()
                                        } catch (e: RuntimeException) {
                                            e.printStackTrace()
                                        }

                                    }
                                }
                            }
                        }
                    },
                    true,
                    null)

        }
    }

    /**
     * Same request and error handling as doPostNewScene, also sent with HA_SCENE_POST. The
     * difference is that "sn" is mScene's existing number, so the request is for that scene rather
     * than a newly found free number. An accepted response fetches the same number again.
     */
    private fun doUpdateCurrentScene() {

        if (mScene != null) {

            var jsonObj_Data = JSONObject()
            try {

                // Uses the stored number rather than findAvailableSceneIndex, so an update never
                // takes a new slot.
                jsonObj_Data.put("sn", mScene?.mNo)
                jsonObj_Data.put("name", mSceneNameEdittext.text.toString())
                jsonObj_Data.put("type", getCircledType())

                if (mActionDisplayFragment != null) {
                    jsonObj_Data.put("actions", mActionDisplayFragment.mActionString)
                }

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            sendRESTCommand(HomePortalCommands.HA_SCENE_POST,
                    GlobalInfo.sToken, jsonObj_Data,
                    object : VolleyResponseListener(this@SceneDetailFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                                doGetScene(mScene?.mNo)
                            }
                        }
                    },
                    object : VolleyErrorListener(this@SceneDetailFragment, true, HomePortalCommands.HA_SCENE_POST) {
                        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                            //Special error code handling only for v2 servers
                            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                                val networkResponse = volleyError.networkResponse

                                if (networkResponse != null) {
                                    val responseStatusCode = networkResponse.statusCode
                                    val errorMsg = volleyError.message

                                    if (networkResponse?.data == null || responseStatusCode >= 500) {

                                        VolleyErrorListener.handleHTTPErrorCode(responseStatusCode)

                                    } else {

                                        try {
                                            val responseString = String(volleyError.networkResponse.data, Charsets.UTF_8)
                                            val jsonObj = Gson().fromJson(responseString, Map::class.java)

                                            if (jsonObj != null && jsonObj.containsKey("code")) {

                                                val errorCode = jsonObj["code"] as String
                                                val errorMessage = jsonObj["message"] as String

                                                //Some return codes get their own error message
                                                if (responseStatusCode == 409 && errorCode == "036")
                                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                                                if (responseStatusCode == 409 && errorCode == "039")
                                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                                            }

                                        } catch (e: UnsupportedEncodingException) {
                                            e.printStackTrace()
                                        } catch (e: RuntimeException) {
                                            e.printStackTrace()
                                        }

                                    }
                                }
                            }
                        }
                    },
                    true,
                    null)
        }
    }

    /**
     * Fetches one scene by number with HA_SCENE. It builds a Scene from six string fields of the
     * response's "data" object, stores it as mScene, rebuilds the options menu and shows view
     * mode. A missing object or field throws JSONException, which is only logged, so mScene and
     * the screen stay as they were.
     */
    internal fun doGetScene(sn: String?) {
        var jsonObj_Data = JSONObject()
        try {

            jsonObj_Data.put("sn", sn)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.HA_SCENE,
                GlobalInfo.sToken, jsonObj_Data,
                object : VolleyResponseListener(this@SceneDetailFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                            try {
                                // getJSONObject throws on a missing "data" key instead of
                                // returning null; the catch below handles that case.
                                val data = responseJsonObject.getJSONObject("data")

                                if (data != null) {
                                    val id = data.getString("id")
                                    val name = data.getString("name")
                                    val no = data.getString("no")
                                    val scene_type = data.getString("scene_type")
                                    val action = data.getString("action")
                                    val cond = data.getString("cond")

                                    mScene = Scene(id, name, no, scene_type, action, cond)
                                    // Re-runs onCreateOptionsMenu so the edit button reflects the
                                    // now non-null mScene.
                                    activity?.invalidateOptionsMenu()
                                    showViewModeUI()
                                }

                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }

                        }
                    }
                },
                object : VolleyErrorListener(this@SceneDetailFragment, true, HomePortalCommands.HA_SCENE) {
                    // No handling of its own; a failed fetch leaves the screen in its current
                    // mode.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true,
                null)
    }
    //endregion

    //region Tools
    private fun circleType(v: View) {
        if (v == mTypeArm) {
            mCircleArm.visibility = View.VISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeHome) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.VISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeDisarm) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.VISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeHeat) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.VISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeCold) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.VISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeParty) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.VISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeSleep) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.VISIBLE
            mCircleWakeup.visibility = View.INVISIBLE

        } else if (v == mTypeWakeup) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.VISIBLE

        } else {
            LogUtils.e("climax.4secure", "[SceneDetailFragment][circleType] cannot find circled view")
        }
    }

    /**
     * Reads the selection back from circle visibility, checked in a fixed order from arm to
     * wakeup, and returns the first visible one as the string sent in "type". Returns an empty
     * string, after logging, when no circle is visible.
     */
    private fun getCircledType(): String {
        if (mCircleArm.visibility == View.VISIBLE) {
            return "arm"
        } else if (mCircleHome.visibility == View.VISIBLE) {
            return "home"
        } else if (mCircleDisarm.visibility == View.VISIBLE) {
            return "disarm"
        } else if (mCircleHeat.visibility == View.VISIBLE) {
            return "heat"
        } else if (mCircleCold.visibility == View.VISIBLE) {
            return "cold"
        } else if (mCircleParty.visibility == View.VISIBLE) {
            return "party"
        } else if (mCircleSleep.visibility == View.VISIBLE) {
            return "sleep"
        } else if (mCircleWakeup.visibility == View.VISIBLE) {
            return "wakeup"
        } else {
            LogUtils.e("climax.4secure", "[SceneDetailFragment][getCircledType] cannot find any circled type")
            return ""
        }
    }

    /**
     * Reverse of getCircledType, using the same eight strings. A null or unknown type only logs
     * and leaves whatever circle was already visible.
     */
    private fun circleViewByTypeString(typeString: String?) {
        if (typeString == "arm") {
            circleType(mTypeArm)
        } else if (typeString == "home") {
            circleType(mTypeHome)
        } else if (typeString == "disarm") {
            circleType(mTypeDisarm)
        } else if (typeString == "heat") {
            circleType(mTypeHeat)
        } else if (typeString == "cold") {
            circleType(mTypeCold)
        } else if (typeString == "party") {
            circleType(mTypeParty)
        } else if (typeString == "sleep") {
            circleType(mTypeSleep)
        } else if (typeString == "wakeup") {
            circleType(mTypeWakeup)
        } else {
            LogUtils.e("climax.4secure", "[SceneDetailFragment][circleViewByTypeString] cannot find any type string to circle")
        }
    }
    //endregion
}
