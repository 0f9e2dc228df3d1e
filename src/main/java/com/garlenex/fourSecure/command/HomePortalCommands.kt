/*
 * Holds the REST endpoint strings for a home-security panel client in one singleton, each a method
 * name and a relative path joined by a colon. Entries with fixed text use lazy delegates, which
 * build the string on first access and cache it. Entries that need the signed-in user's email or
 * the current panel id are getters that call UserUtils on every read, so they follow a change of
 * user or panel without any reset. getCommandPrefix supplies the host part from string resources,
 * and commandPrefix exposes the same call as a property.
 */
package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

// Endpoint commands "METHOD:path"; a path that embeds the user or panel is built on each read,
// the others once. The bare paths are appended to the base URL by their callers.
object HomePortalCommands {
    /**
     * Lazy delegates are synchronized by default, so the first thread to read computes the string
     * and every later read returns that same instance.
     */
    val REGISTER_PANEL: String by lazy {"POST:controller/MobileControllerEx/setRelation"}
    val REGISTER_USER_POST: String by lazy {"POST:register/user"}
    val REGISTER_USER_PUT: String by lazy {"PUT:register/user/put"}
    val REGISTER_USER_DELETE: String by lazy {"DELETE:register/user/delete"}
    val REGISTER_CHECK_USER_ID: String by lazy {"POST:register/checkUserId"}
    val REGISTER_LINK_USER_POST: String by lazy {"POST:register/linkUser"}
    val REGISTER_LINK_PANEL_POST: String by lazy {"POST:register/linkPanel"}
    val REGISTER_FORGOT: String by lazy {"POST:register/forgot"}
    val REGISTER_IPCAM: String by lazy {"POST:register/ipcam"}
    val USER_TIME_ZONE_POST: String by lazy {"POST:user/timezone"}
    val USER_LANGUAGE_GET: String by lazy {"GET:user/language"}
    val USER_REPORT_SETTINGS: String by lazy {"GET:user/reportSettings"}
    /**
     * Each read calls UserUtils again, so two reads can give different paths if the stored email
     * changes between them. Shares its path with USER_INFO; only the method differs.
     */
    val USER_INFO_POST: String get() = "POST:userInformation/${UserUtils.getUserEmail()}"
    val USER_INFO: String get() = "GET:userInformation/${UserUtils.getUserEmail()}"
    /**
     * Adds a password segment to the same email-keyed path; a stored email E gives
     * POST:userInformation/E/password.
     */
    val USER_PASSWORD: String get() = "POST:userInformation/${UserUtils.getUserEmail()}/password"
    /**
     * Sits under userInformation but names no user, so it is a lazy constant rather than a getter.
     */
    val USER_CHANGE_ROLE: String by lazy {"POST:userInformation/auth"}
    val USER_PUSHED: String by lazy {"POST:user/pushed"}
    /**
     * Keyed only by panel; with panel id 42 this reads POST:user/reportSettings/MailReport/42. The
     * SMS entry below differs only in that fixed segment.
     */
    val USER_MAIL_REPORT: String get() = "POST:user/reportSettings/MailReport/${UserUtils.getPanelId()}"
    val USER_SMS_REPORT: String get() = "POST:user/reportSettings/SMSReport/${UserUtils.getPanelId()}"
    /**
     * Appends the panel id and then the email, in that order; panel 42 and email E give
     * GET:user/reportSettings/MailReport/42/E.
     */
    val GET_USER_MAIL_REPORT: String get() = "GET:user/reportSettings/MailReport/${UserUtils.getPanelId()}/${UserUtils.getUserEmail()}"
    val GET_USER_SMS_REPORT: String get() = "GET:user/reportSettings/SMSReport/${UserUtils.getPanelId()}/${UserUtils.getUserEmail()}"
    /**
     * Most controller entries from here put the panel id right after controller/; with id 42 this
     * reads GET:controller/42.
     */
    val PANEL_INFO: String get() = "GET:controller/${UserUtils.getPanelId()}"
    val PUT_PANEL_INFO: String get() = "PUT:controller/${UserUtils.getPanelId()}/info"
    val GET_BILLING_URL: String get() = "GET:controller/${UserUtils.getPanelId()}/billing"
    val POST_BILLING_URL: String get() = "POST:controller/${UserUtils.getPanelId()}/getDynamicUrl"
    val POST_PANEL_DEVICE: String get() = "POST:controller/${UserUtils.getPanelId()}/device"
    /**
     * Here the panel id comes after device/ rather than after controller/, and the POST entry
     * below has no id in its path.
     */
    val GET_PANEL_LEARNING: String get() = "GET:controller/device/${UserUtils.getPanelId()}/learning"
    val POST_PANEL_LEARNING: String by lazy {"POST:controller/device/learning"}
    /**
     * The room entries below use two paths, room/{panel id}/data and room/{panel id}/devices, and
     * differ from each other only by the method prefix.
     */
    val ROOM_UNUSED_DEVICES: String get() = "GET:room/${UserUtils.getPanelId()}/devices"
    val ROOM_ROOM_DATA_POST: String get() = "POST:room/${UserUtils.getPanelId()}/data"
    val ROOM_ROOM_DATA: String get() = "GET:room/${UserUtils.getPanelId()}/data"
    val ROOM_ROOM_DATA_PUT: String get() = "PUT:room/${UserUtils.getPanelId()}/data"
    val ROOM_ROOM_DEVICES_POST: String get() = "POST:room/${UserUtils.getPanelId()}/devices"
    val ROOM_ROOM_DEVICES_DELETE: String get() = "DELETE:room/${UserUtils.getPanelId()}/devices"
    val ROOM_ROOM_DEVICES_PUT: String get() = "PUT:room/${UserUtils.getPanelId()}/devices"
    /**
     * Has no method prefix, so it is a bare path like those the object's header comment mentions.
     */
    val ROOM_IMAGE: String by lazy {"room/image"}
    val ROOM_ROOM_DATA_DELETE: String get() = "DELETE:room/${UserUtils.getPanelId()}/data"
    val GROUP_GROUP_DATA_POST: String get() = "POST:group/${UserUtils.getPanelId()}/data"
    val GROUP_GROUP_DATA: String get() = "GET:group/${UserUtils.getPanelId()}/data"
    val GROUP_GROUP_DATA_PUT: String get() = "PUT:group/${UserUtils.getPanelId()}/data"
    /**
     * The six group action entries differ only in their last segment: switch, dimmer, shutter,
     * hue, radiator or thermostat.
     */
    val GROUP_GROUP_SWITCH_POST: String get() = "POST:group/${UserUtils.getPanelId()}/actions/switch"
    val GROUP_GROUP_DIMMER_POST: String get() = "POST:group/${UserUtils.getPanelId()}/actions/dimmer"
    val GROUP_GROUP_SHUTTER_POST: String get() = "POST:group/${UserUtils.getPanelId()}/actions/shutter"
    val GROUP_GROUP_HUE_POST: String get() = "POST:group/${UserUtils.getPanelId()}/actions/hue"
    val GROUP_GROUP_RADIATOR_POST: String get() = "POST:group/${UserUtils.getPanelId()}/actions/radiator"
    val GROUP_GROUP_THERMOSTAT_POST: String get() = "POST:group/${UserUtils.getPanelId()}/actions/thermostat"
    val GROUP_GROUP_DEVICES_POST: String get() = "POST:group/${UserUtils.getPanelId()}/devices"
    val GROUP_GROUP_DEVICES_DELETE: String get() = "DELETE:group/${UserUtils.getPanelId()}/devices"
    val GROUP_GROUP_DATA_DELETE: String get() = "DELETE:group/${UserUtils.getPanelId()}/data"
    val EVENT_READ: String by lazy {"POST:event/read"}
    val EVENT_READ_ALL: String by lazy {"POST:event/read/all"}
    val EVENT_UNREAD: String by lazy {"GET:event/unread"}
    /**
     * A bare path with no method prefix and a trailing slash, so text appended by a caller becomes
     * its own last segment.
     */
    val EVENT_EVENT: String by lazy {"event/event/"}
    /**
     * Ends in a slash, as EVENT_ALL does, so appending 7 gives GET:event/getCaptureImage/7.
     */
    val EVENT_CAPTURE: String by lazy {"GET:event/getCaptureImage/"}
    val EVENT_ALL: String by lazy {"GET:event/getAll/"}
    val EVENT_REPORT: String by lazy {"GET:event/report"}
    val AUTH_MOBILE_TOKEN: String by lazy {"PUT:auth/mobileToken"}
    val AUTH_LOGIN: String by lazy {"POST:auth/login"}
    val AUTH_CHECK: String by lazy {"GET:auth/check"}
    val AUTH_LOGOUT: String by lazy {"POST:auth/logout"}
    val IPCAM_DEVICE: String by lazy {"GET:ipCam"}
    val IPCAM_VIDEO: String by lazy {"POST:ipCam/video"}
    val IPCAM_ANSWER: String by lazy {"POST:ipCam/answer"}
    val IPCAM_HANGUP: String by lazy {"POST:ipCam/hangup"}
    val IPCAM_SPEAK_OP: String by lazy {"POST:ipCam/speak/OperationRequest"}
    val IPCAM_CHECK_CONNECTION: String by lazy {"GET:ipCam/checkConnection"}
    val IPCAM_SETTING: String by lazy {"POST:ipCam/settings"}
    val IPCAM_SD_CARD_RECORDING: String by lazy {"POST:ipCam/sdCardRecording"}
    val IPCAM_NIGHT_MODE: String by lazy {"POST:ipCam/settings/nightMode"}
    val IPCAM_BEEP: String by lazy {"POST:ipCam/settings/beep"}
    /**
     * The three p2pVideos entries share one path and differ only by method: POST, DELETE and PUT.
     */
    val IPCAM_P2P_VIDEO: String by lazy {"POST:p2pVideos"}
    val IPCAM_P2P_VIDEO_DELETE: String by lazy {"DELETE:p2pVideos"}
    val IPCAM_P2P_VIDEO_PUT: String by lazy {"PUT:p2pVideos"}
    val IPCAM_MEDIA_VIDEO: String by lazy {"POST:MediaVideo"}
    val IPCAM_MEDIA_IMG: String by lazy {"POST:MediaImg"}
    val IPCAM_LIMIT: String by lazy {"POST:MediaVideo/limit"}
    val IPCAM_TIME_ZONE_POST: String by lazy {"POST:ipCam/timeDifference"}
    val IPCAM_KEY: String by lazy {"GET:ipCam/key"}
    val IPCAM_RECORD_VIDEO: String by lazy {"GET:ipCam/recordVideo"}
    val IPCAM_RECORD_VIDEO_CONTROL: String by lazy {"POST:ipCam/recordVideo/control"}
    val PANEL_DEVICES: String get() = "GET:controller/${UserUtils.getPanelId()}/devices"
    val PANEL_DEVICE_STATUS: String get() = "GET:controller/${UserUtils.getPanelId()}/deviceStatus"
    /**
     * PANEL_DEVICES' path plus a trailing slash, ready for an id to be appended.
     */
    val PANEL_DEVICE: String get() = "controller/${UserUtils.getPanelId()}/devices/"
    val PANEL_DEVICE_PUT: String get() = "PUT:controller/${UserUtils.getPanelId()}/device"
    val PANEL_MODE: String get() = "GET:controller/${UserUtils.getPanelId()}/mode"
    val PANEL_MODE_POST: String get() = "POST:controller/${UserUtils.getPanelId()}/mode/post"
    val PANEL_ONLINE: String get() = "GET:controller/${UserUtils.getPanelId()}/allOnline"
    val PANEL_STATUS: String get() = "GET:controller/${UserUtils.getPanelId()}/status"
    /**
     * Keyed by the user's email rather than the panel id, even though it sits among the panel
     * entries.
     */
    val PANEL_ACCOUNT: String get() = "GET:userInformation/${UserUtils.getUserEmail()}/associationPanels"
    val PANEL_EXCLUSION_GET: String get() = "GET:controller/${UserUtils.getPanelId()}/exclusion"
    /**
     * The trailing slash lets a caller append a value as a separate segment;
     * PANEL_PRIVATE_GROUP_CHANGE below ends the same way.
     */
    val PANEL_EXCLUSION_POST: String get() = "POST:controller/${UserUtils.getPanelId()}/exclusion/post/"
    val PANEL_PRIVATE_GROUP_CHANGE: String get() = "POST:controller/${UserUtils.getPanelId()}/privateGroup/"
    val PANEL_DEVICES_NAME: String by lazy {"POST:controller/devicesName"}
    val PANEL_READY: String get() = "GET:controller/${UserUtils.getPanelId()}/readyToArm"
    val PANEL_FAULT: String get() = "GET:controller/${UserUtils.getPanelId()}/fault"
    val PANEL_ACCOUNT_LIST: String by lazy {"GET:controller/MobileControllerEx/accountList"}
    val PANEL_PASS_CODE: String get() = "GET:controller/${UserUtils.getPanelId()}/passCodeUsers"
    val PANEL_DEVICE_CONTROL: String get() = "POST:controller/${UserUtils.getPanelId()}/deviceControl"
    /**
     * Has no method prefix and no slash, so it is a single bare segment.
     */
    val NOTICE_SERVICE: String by lazy {"noticeService"}
    val PANEL_AREA: String by lazy {"GET:area"}
    val PANEL_PRIVATE_GROUP: String get() = "GET:controller/${UserUtils.getPanelId()}/privateGroup"
    val PANEL_PIN_CODE: String get() = "GET:controller/${UserUtils.getPanelId()}/pinCodes"
    val PANELS_PANEL_POST: String by lazy {"POST:controller/panels"}
    val PANELS_PANELS_GET: String by lazy {"GET:controller/panels"}
    val PANELS_PANEL_NAMES_PUT: String by lazy {"PUT:controller/panels/panelNames"}
    /**
     * Uses the same path as the GET and POST panels entries above, but has no method prefix.
     */
    val PANELS_PANELS_DELETE: String by lazy {"controller/panels"}
    /**
     * SCAIP_POST and SCAIP_GET share scaip/{panel id}. SCAIP_REGISTER has no id, so it is lazy.
     */
    val SCAIP_POST: String get() = "POST:scaip/${UserUtils.getPanelId()}"
    val SCAIP_GET: String get() = "GET:scaip/${UserUtils.getPanelId()}"
    val SCAIP_REGISTER: String by lazy {"POST:scaip/register"}
    val SCAIP_STATUS_POST: String get() = "POST:scaip/${UserUtils.getPanelId()}/status"
    val SET_DEVICES_POST: String by lazy {"POST:controller/setDevices"}
    val DEVICE_DBT_DEVICETYPE: String by lazy {"GET:dbt/device/deviceType"}
    val DEVICE_TAISEIA: String by lazy {"POST:TAISEIA"}
    /**
     * Keep the casing of the TAISEIA paths, since the paths are plain strings.
     */
    val DEVICE_WSS_CONTROL: String by lazy {"POST:TAISEIA/control"}
    val DEVICE_WSS_SET: String by lazy {"POST:TAISEIA/set"}
    val DEVICE_THERMOSTAT: String by lazy {"POST:thermostat"}
    val DEVICE_TOTAL_ENERGY: String by lazy {"GET:totalEnergyUse"}
    val DEVICE_UPIC5_ITEM: String by lazy {"GET:upic5"}
    val DEVICE_UPIC5_CONTROL: String by lazy {"POST:upic5/control"}
    /**
     * Uses the same path as PIN_CODE_PUT and PIN_CODE_ADD, but has no method prefix.
     */
    val PIN_CODE_DELETE: String get() = "controller/${UserUtils.getPanelId()}/pinCode"
    val PIN_CODE_PUT: String get() = "PUT:controller/${UserUtils.getPanelId()}/pinCode"
    val PIN_CODE_ADD: String get() = "POST:controller/${UserUtils.getPanelId()}/pinCode"
    val PIN_CODE_BIND_FP: String by lazy {"POST:dbt/pincode/bindFP"}
    /**
     * The read uses getPinMaster, while both POST and PUT below use postPinMaster, so the two
     * write entries differ only by method.
     */
    val MASTER_CODE_GET: String get() = "GET:controller/${UserUtils.getPanelId()}/getPinMaster"
    val MASTER_CODE_POST: String get() = "POST:controller/${UserUtils.getPanelId()}/postPinMaster"
    val MASTER_CODE_PUT: String get() = "PUT:controller/${UserUtils.getPanelId()}/postPinMaster"
    val BPDR_BIND_RF_POST: String by lazy {"POST:bpdr/bindRF"}
    val MEDICAL_GET_USER: String get() = "GET:medical/${UserUtils.getPanelId()}/user"
    val MEDICAL_POST_USER_NAME: String get() = "POST:medical/${UserUtils.getPanelId()}/userName"
    val MEDICAL_DELETE_USER: String get() = "DELETE:medical/${UserUtils.getPanelId()}/user"
    /**
     * Unlike the other medical entries, this one has no panel id, so it is a lazy constant.
     */
    val MEDICAL_POST_USER: String by lazy {"POST:medical/user"}
    val MEDICAL_GET_LAST_RECORD: String get() = "GET:medical/${UserUtils.getPanelId()}/last"
    val MEDICAL_GET_HISTORY: String get() = "GET:medical/${UserUtils.getPanelId()}/history"
    /**
     * The rule entries share the HARules path and differ by method; HA_RULE_ENABLE adds an enable
     * segment.
     */
    val HA_RULE_PUT: String by lazy {"PUT:HARules"}
    val HA_RULE_POST: String by lazy {"POST:HARules"}
    val HA_RULE_DELETE: String by lazy {"DELETE:HARules"}
    val HA_RULE_ENABLE: String by lazy {"POST:HARules/enable"}
    /**
     * The final deviceId segment here and in HA_SCENE is literal text; this object does not fill
     * in a value there.
     */
    val HA_RULES: String by lazy {"GET:HASceneBases/HARules/deviceId"}
    val HA_SCENE: String by lazy {"GET:HASceneBases/scene/deviceId"}
    val HA_SCENE_POST: String by lazy {"POST:HASceneBases/scene"}
    val HA_SCENE_DELETE: String by lazy {"DELETE:HASceneBases/scene"}
    val HA_SCENES: String by lazy {"GET:HASceneBases/scenes"}
    val HA_SCENE_APPLY: String by lazy {"POST:HASceneBases/scene/apply"}
    /**
     * From here to the end of the list, no entry needs a user or a panel, so each one is a lazy
     * constant.
     */
    val GEOFENCING_POST: String by lazy {"POST:controller/geoFence"}
    val VOUCHER_LEVEL: String by lazy {"GET:voucher/level"}
    val VOUCHER_LEVEL_GET: String by lazy {"GET:voucher/level/deviceInfo"}
    val VOUCHER_LEVEL_POST: String by lazy {"POST:voucher/level/upgrade"}

    /**
     * The paths above hold no host part. This returns the base URL from string resources. It is
     * read again on every call, so a change to the resource is picked up without restarting.
     */
    fun getCommandPrefix(): String {
        // Passes the base_url resource id to UIHelper.getResString and returns its result
        // unchanged, with nothing appended or trimmed here.
        return UIHelper.getResString(R.string.base_url)
    }

    val commandPrefix: String
        @JvmName("commandPrefixValue") get() = getCommandPrefix()
}
