/*
 * Handles the OK button of the delete-scene confirmation. It puts the scene number under the key
 * sn in a JSON body and sends the scene delete command with the global token, using the response
 * and error listeners defined beside it.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.DialogInterface

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

internal class SceneDeleteClickListener(val fragment: SceneFragment, private val sceneIndex: String): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {

        val obj = JSONObject()
        try {
            obj.put("sn", sceneIndex)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(HomePortalCommands.HA_SCENE_DELETE,
                GlobalInfo.sToken,
                obj,
                SceneDeleteResponseListener(this, true, fragment, true),
                SceneDeleteErrorListener(this, true,
                        fragment, true,
                        HomePortalCommands.HA_SCENE_DELETE), true, null)
    }
}
