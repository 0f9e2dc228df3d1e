/*
 * Turns the create-group dialog's OK into a server request. The typed name first passes
 * groupNameAccepted, which rejects it with a toast on a validation failure or defers to the
 * fragment's uniqueness check. A JSON body with the name and a type string chosen by the
 * fragment's mType is then sent as GROUP_GROUP_DATA_POST with the session token. On a good reply
 * the fragment's add-group fields are set before GroupsCenter is asked to reload, so the
 * fragment's groups listener sees them when the reload reports back.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONException
import org.json.JSONObject

/**
 * Click Listener for the OK button of the create group dialog: checks the name, then posts the new
 * group of the fragment's type. The new group's id is kept so the list update opens the device picker.
 */
internal class EnterGroupNameClickListener(private val fragment: GroupListFragment, private val nameText: EditText) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val name = nameText.text.toString()
        // A null group means no existing group is left out of the uniqueness check.
        if (!groupNameAccepted(fragment, name, null)) {
            return
        }

        val requestObject = JSONObject()
        try {
            requestObject.put("name", name)
            // mType indexes TYPES, so it must lie in 0..5; for example mType 3 sends "shutter",
            // and any other value throws before a request exists.
            requestObject.put("type", TYPES[fragment.mType])
        } catch (e: JSONException) {
            // A JSONException is only logged; the request below is still sent.
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA_POST,
                GlobalInfo.sToken,
                requestObject,
                object : VolleyResponseListener(fragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val groupListFragment = referencedFragment as GroupListFragment
                        // Both the reply check and a set groups listener are required; otherwise
                        // the reply is dropped and no reload is requested.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) && groupListFragment.mGroupsCenterListener != null) {
                            val rpData = responseJsonObject.getJSONObject("data")
                            groupListFragment.addGroupID = rpData.getString("tagGroup_id")
                            // Set together with the id and before the reload request, so both are
                            // in place whenever the reload's result arrives.
                            groupListFragment.bAddGroup = true
                            GroupsCenter.getInstace().requestDataUpdate(null, groupListFragment, groupListFragment.mGroupsCenterListener!!, false)
                        }
                    }
                },
                object : VolleyErrorListener(fragment, true, HomePortalCommands.GROUP_GROUP_DATA_POST) {
                    // Adds no handling of its own.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null)
    }

    companion object {
        // Group types in the order of GroupListFragment.mType (0 switch to 5 thermostat)
        private val TYPES = arrayOf("switch", "dimmer", "hue", "shutter", "radiator", "thermostat")
    }
}

/** Checks a group name typed in the create or rename dialog (rules, then unique among the groups but [group]). */
internal fun groupNameAccepted(fragment: GroupListFragment, name: String, group: Group?): Boolean {
    // validated throws a ValidationException subtype for a bad name; each of the five caught kinds
    // below logs, toasts its message when it has one, and returns false, while any other exception
    // reaches the click handler.
    try {
        name.validated(ValidatorType.normal)
    } catch (e: ValidationException.IsEmptyException) {
        LogUtils.d(fragment.TAG, e.message ?: "")
        if (e.message != null) UIHelper.showToast(e.message!!)
        return false
    } catch (e: ValidationException.LengthLimitException) {
        LogUtils.d(fragment.TAG, e.message ?: "")
        if (e.message != null) UIHelper.showToast(e.message!!)
        return false
    } catch (e: ValidationException.InvalidFormatException) {
        LogUtils.d(fragment.TAG, e.message ?: "")
        if (e.message != null) UIHelper.showToast(e.message!!)
        return false
    } catch (e: ValidationException.ContainsSpecialCharException) {
        LogUtils.d(fragment.TAG, e.message ?: "")
        if (e.message != null) UIHelper.showToast(e.message!!)
        return false
    } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
        LogUtils.d(fragment.TAG, e.message ?: "")
        if (e.message != null) UIHelper.showToast(e.message!!)
        return false
    }

    // Reached only when validation threw nothing; the uniqueness check has the final say.
    return fragment.checkNameUnique(name, group)
}
