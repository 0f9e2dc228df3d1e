/*
 * Builds and binds the rows of a scene list for a RecyclerView adapter. Each row shows the scene's
 * name and icon. Its apply button sends a scene-apply REST command through the fragment, and
 * tapping the row body opens the scene's detail screen. In the _4Control app type, the row's
 * checkbox adds the scene to or removes it from the shared favorites store. A dialog appears when
 * the list is full or to confirm a removal, and each dialog is added to the fragment's dialog
 * list.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.Scene
import org.json.JSONException
import org.json.JSONObject

/*
 * Creates and binds the scene list rows on behalf of a scene list adapter.
 */
class SceneListAdapterDelegate(val mFragment : CommandFragment,
                               val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup) : SceneListRowViewHolder {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
        val v = LayoutInflater.from(mFragment.context).inflate(R.layout.scene_list_row, parent, false)
        return SceneListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: SceneListRowViewHolder, scene: Scene) {
        // An empty scene name falls back to a default string. Listeners are set again on every
        // bind, so a recycled holder always acts on the scene it currently shows.
        holder.mNameTextView.text = if (scene.mName != "") scene.mName else mFragment.getString(R.string.v2_ha_scene_name)
        holder.mIcon.setImageResource(UIHelper.getSceneIconResourceID(scene))

        holder.mApplyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doApplyScene(scene.mNo)
            }
        })

        holder.mRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mFragment.startNewActivity(false, SceneDetailActivity.newIntent(mFragment.context, scene))
            }
        })

        // The holder already hides the checkbox outside _4Control, so only that app type needs its
        // state and listener.
        if (AppType.current == AppType._4Control) {
            setFavoriteIcon(holder, scene)
        }
    }

    /**
     * Sends the scene number under the key "sn". If the put fails, the exception is only logged
     * and the command is still sent with whatever the parameters hold. A server error in the
     * response is shown as a toast, and the error listener adds nothing of its own.
     */
    private fun doApplyScene(sceneNumber: String) {
        val param = JSONObject()
        try {
            param.put("sn", sceneNumber)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        mFragment.sendRESTCommand(HomePortalCommands.HA_SCENE_APPLY, GlobalInfo.sToken, param,
                object : VolleyResponseListener(mFragment, true) {

                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(mFragment, true, HomePortalCommands.HA_SCENE_APPLY) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                }, true, null)
    }

    /**
     * The checkbox starts out matching the scene's current favorites membership. In the click
     * handler, isChecked already holds the toggled value, so checked means the user asked to add
     * and unchecked means the user asked to remove.
     */
    private fun setFavoriteIcon(holder: SceneListRowViewHolder, scene: Scene) {
        holder.mFavoriteIcon.visibility = View.VISIBLE
        holder.mFavoriteIcon.isChecked = FavoritesCenter.getInstace(MyApplication.instance).isInFavoriteList(scene)
        holder.mFavoriteIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val check = v as CheckBox
                if (check.isChecked) {
                    if (!FavoritesCenter.getInstace(mFragment.context).isListFull) {
                        FavoritesCenter.getInstace(mFragment.context).addToList(scene)
                    } else {
                        // When the list is full, the toggle is undone and only a cancelable
                        // message is shown.
                        check.isChecked = false
                        val builder = AlertDialog.Builder(mFragment.context)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_max_limit_reached)

                        val dialog = builder.create()
                        mFragment.mDialogs.add(dialog)
                        dialog.show()
                        dialog.setCancelable(true)
                        dialog.setCanceledOnTouchOutside(true)
                    }

                } else {
                    // Removal waits for confirmation. The box stays unchecked until Yes removes
                    // the scene or a cancel re-checks it.
                    val builder = AlertDialog.Builder(mFragment.context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_confirm_remove)
                    builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Membership is checked again so a second confirmation removes nothing
                            // twice. notifyDataSetChanged rebinds every row, so all checkboxes
                            // reflect the new list.
                            if (FavoritesCenter.getInstace(MyApplication.instance).isInFavoriteList(scene)) {
                                FavoritesCenter.getInstace(MyApplication.instance).removeFromList(scene)
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                    })

                    builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface?) {
                            // The scene stays in favorites, so keep the box checked
                            holder.mFavoriteIcon.isChecked = true
                        }
                    })
                    val ad = builder.create()
                    ad.setCancelable(true)
                    ad.setCanceledOnTouchOutside(true)
                    mFragment.mDialogs.add(ad)
                    ad.show()
                }
                // Logs the favorites store after every click, whichever branch ran. In the remove
                // case this happens before the user answers the dialog.
                LogUtils.d("app.tag", FavoritesCenter.getInstace(mFragment.context).toString())
            }
        })
    }
}
