package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

// Endpoint paths; each is built once, on first use.
object HomePortalCommands {
    val REGISTER_PANEL: String by lazy {("controller/MobileControllerEx/setRelation")}
    val REGISTER_USER_POST: String by lazy {("register/user")}
    val REGISTER_USER_PUT: String by lazy {("register/user/put")}
    val REGISTER_USER_DELETE: String by lazy {("register/user/delete")}
    val REGISTER_CHECK_USER_ID: String by lazy {("register/checkUserId")}
    val REGISTER_LINK_USER_POST: String by lazy {("register/linkUser")}
    val REGISTER_LINK_PANEL_POST: String by lazy {("register/linkPanel")}
    val REGISTER_FORGOT: String by lazy {("register/forgot")}
    val REGISTER_IPCAM: String by lazy {("register/ipcam")}
    val USER_TIME_ZONE_POST: String by lazy {("user/timezone")}
    val USER_LANGUAGE_GET: String by lazy {("user/language")}
    val USER_REPORT_SETTINGS: String by lazy {("user/reportSettings")}
    /**
     * The email is read once, on the first access to this value, and kept for the life of the
     * process. A later change of user does not change this path. The same holds for every path
     * below that embeds the email or the panel id.
     */
    val USER_INFO_POST: String by lazy {"userInformation/${UserUtils.getUserEmail()}"}
    val USER_INFO: String by lazy {"userInformation/${UserUtils.getUserEmail()}"}
    val USER_PASSWORD: String by lazy {"userInformation/${UserUtils.getUserEmail()}/password"}
    val USER_CHANGE_ROLE: String by lazy {"userInformation/auth"}
    val USER_PUSHED: String by lazy {"user/pushed"}
    /**
     * This is built from USER_REPORT_SETTINGS, for example
     * "user/reportSettings/MailReport/<panelId>". The panel id is fixed at whichever of this or
     * GET_USER_MAIL_REPORT is read first.
     */
    val USER_MAIL_REPORT: String by lazy {"${USER_REPORT_SETTINGS}/MailReport/${UserUtils.getPanelId()}"}
    val USER_SMS_REPORT: String by lazy {"${USER_REPORT_SETTINGS}/SMSReport/${UserUtils.getPanelId()}"}
    /**
     * This reads USER_MAIL_REPORT, so it reuses that value's stored panel id rather than asking
     * UserUtils again. Only the email here is read fresh on first access.
     */
    val GET_USER_MAIL_REPORT: String by lazy {"${USER_MAIL_REPORT}/${UserUtils.getUserEmail()}"}
    val GET_USER_SMS_REPORT: String by lazy {"${USER_SMS_REPORT}/${UserUtils.getUserEmail()}"}
    /**
     * The panel id is captured on first access. Reading this after the selected panel changes
     * still gives the id in use when it was first read.
     */
    val PANEL_INFO: String by lazy {"controller/${UserUtils.getPanelId()}"}
    val PUT_PANEL_INFO: String by lazy {"controller/${UserUtils.getPanelId()}/info"}
    val GET_BILLING_URL: String by lazy {"controller/${UserUtils.getPanelId()}/billing"}
    val POST_BILLING_URL: String by lazy {"controller/${UserUtils.getPanelId()}/getDynamicUrl"}
    val POST_PANEL_DEVICE: String by lazy {"controller/${UserUtils.getPanelId()}/device"}
    val GET_PANEL_LEARNING: String by lazy {"controller/device/${UserUtils.getPanelId()}/learning"}
    val POST_PANEL_LEARNING: String by lazy {"controller/device/learning"}
    val ROOM_UNUSED_DEVICES: String by lazy {"room/${UserUtils.getPanelId()}/devices"}
    val ROOM_ROOM_DATA_POST: String by lazy {"room/${UserUtils.getPanelId()}/data"}
    /**
     * The ROOM data paths share one string. The names differ only by the request kind they are
     * used for.
     */
    val ROOM_ROOM_DATA: String by lazy {"room/${UserUtils.getPanelId()}/data"}
    val ROOM_ROOM_DATA_PUT: String by lazy {"room/${UserUtils.getPanelId()}/data"}
    val ROOM_ROOM_DEVICES_POST: String by lazy {"room/${UserUtils.getPanelId()}/devices"}
    val ROOM_ROOM_DEVICES_DELETE: String by lazy {"room/${UserUtils.getPanelId()}/devices"}
    val ROOM_ROOM_DEVICES_PUT: String by lazy {"room/${UserUtils.getPanelId()}/devices"}
    val ROOM_IMAGE: String by lazy {"room/image"}
    val ROOM_ROOM_DATA_DELETE: String by lazy {"room/${UserUtils.getPanelId()}/data"}
    val GROUP_GROUP_DATA_POST: String by lazy {"group/${UserUtils.getPanelId()}/data"}
    val GROUP_GROUP_DATA: String by lazy {"group/${UserUtils.getPanelId()}/data"}
    val GROUP_GROUP_DATA_PUT: String by lazy {"group/${UserUtils.getPanelId()}/data"}
    val GROUP_GROUP_SWITCH_POST: String by lazy {"group/${UserUtils.getPanelId()}/actions/switch"}
    val GROUP_GROUP_DIMMER_POST: String by lazy {"group/${UserUtils.getPanelId()}/actions/dimmer"}
    val GROUP_GROUP_SHUTTER_POST: String by lazy {"group/${UserUtils.getPanelId()}/actions/shutter"}
    val GROUP_GROUP_HUE_POST: String by lazy {"group/${UserUtils.getPanelId()}/actions/hue"}
    val GROUP_GROUP_RADIATOR_POST: String by lazy {"group/${UserUtils.getPanelId()}/actions/radiator"}
    val GROUP_GROUP_THERMOSTAT_POST: String by lazy {"group/${UserUtils.getPanelId()}/actions/thermostat"}
    val GROUP_GROUP_DEVICES_POST: String by lazy {"group/${UserUtils.getPanelId()}/devices"}
    val GROUP_GROUP_DEVICES_DELETE: String by lazy {"group/${UserUtils.getPanelId()}/devices"}
    val GROUP_GROUP_DATA_DELETE: String by lazy {"group/${UserUtils.getPanelId()}/data"}
    val EVENT_READ: String by lazy {"event/read"}
    val EVENT_READ_ALL: String by lazy {"event/read/all"}
    val EVENT_UNREAD: String by lazy {"event/unread" }
    /**
     * The trailing slash is kept so callers can append an identifier directly. Removing it would
     * join the identifier to "event".
     */
    val EVENT_EVENT: String by lazy {"event/event/"}
    val EVENT_CAPTURE: String by lazy {"event/getCaptureImage/"}
    val EVENT_ALL: String by lazy {"event/getAll/"}
    val EVENT_REPORT: String by lazy {"event/report"}
    val AUTH_MOBILE_TOKEN: String by lazy {"auth/mobileToken"}
    val AUTH_LOGIN: String by lazy {"auth/login"}
    val AUTH_CHECK: String by lazy {"auth/check"}
    val AUTH_LOGOUT: String by lazy {"auth/logout"}
    val IPCAM_DEVICE: String by lazy {"ipCam"}
    val IPCAM_VIDEO: String by lazy {"ipCam/video"}
    val IPCAM_ANSWER: String by lazy {"ipCam/answer"}
    val IPCAM_HANGUP: String by lazy {"ipCam/hangup"}
    val IPCAM_SPEAK_OP: String by lazy {"ipCam/speak/OperationRequest"}
    val IPCAM_CHECK_CONNECTION: String by lazy {"ipCam/checkConnection"}
    val IPCAM_SETTING: String by lazy {"ipCam/settings"}
    val IPCAM_SD_CARD_RECORDING: String by lazy {"ipCam/sdCardRecording"}
    /**
     * This is derived from IPCAM_SETTING and gives "ipCam/settings/nightMode". A change to
     * IPCAM_SETTING moves this path and IPCAM_BEEP too, but only if made before their first
     * access.
     */
    val IPCAM_NIGHT_MODE: String by lazy {"${IPCAM_SETTING}/nightMode"}
    val IPCAM_BEEP: String by lazy {"${IPCAM_SETTING}/beep"}
    val IPCAM_P2P_VIDEO: String by lazy {"p2pVideos"}
    val IPCAM_P2P_VIDEO_DELETE: String by lazy {"p2pVideos"}
    val IPCAM_P2P_VIDEO_PUT: String by lazy {"p2pVideos"}
    val IPCAM_MEDIA_VIDEO: String by lazy {"MediaVideo"}
    val IPCAM_MEDIA_IMG: String by lazy {"MediaImg"}
    /**
     * The result is "MediaVideo/limit". It is built from IPCAM_MEDIA_VIDEO, so both must change
     * together.
     */
    val IPCAM_LIMIT: String by lazy {"${IPCAM_MEDIA_VIDEO}/limit"}
    val IPCAM_TIME_ZONE_POST: String by lazy {"ipCam/timeDifference"}
    val IPCAM_KEY: String by lazy {"ipCam/key"}
    val IPCAM_RECORD_VIDEO: String by lazy {"ipCam/recordVideo"}
    val IPCAM_RECORD_VIDEO_CONTROL: String by lazy {"${IPCAM_RECORD_VIDEO}/control"}
    val PANEL_DEVICES: String by lazy {"controller/${UserUtils.getPanelId()}/devices"}
    val PANEL_DEVICE_STATUS: String by lazy {"controller/${UserUtils.getPanelId()}/deviceStatus"}
    /**
     * This is PANEL_DEVICES plus a trailing slash, e.g. "controller/<panelId>/devices/", ready for
     * an id to be appended. It reuses PANEL_DEVICES' stored panel id.
     */
    val PANEL_DEVICE: String by lazy {"${PANEL_DEVICES}/"}
    val PANEL_DEVICE_PUT: String by lazy {"controller/${UserUtils.getPanelId()}/device"}
    val PANEL_MODE: String by lazy {"controller/${UserUtils.getPanelId()}/mode"}
    /**
     * This reads PANEL_MODE's stored value, so both carry the same panel id. The result is
     * "controller/<panelId>/mode/post".
     */
    val PANEL_MODE_POST: String by lazy {"${PANEL_MODE}/post"}
    val PANEL_ONLINE: String by lazy {"controller/${UserUtils.getPanelId()}/allOnline"}
    val PANEL_STATUS: String by lazy {"controller/${UserUtils.getPanelId()}/status"}
    val PANEL_ACCOUNT: String by lazy {"userInformation/${UserUtils.getUserEmail()}/associationPanels"}
    val PANEL_EXCLUSION_GET: String by lazy {"controller/${UserUtils.getPanelId()}/exclusion"}
    /**
     * The trailing slash lets a value be appended directly, giving
     * "controller/<panelId>/exclusion/post/<value>".
     */
    val PANEL_EXCLUSION_POST: String by lazy {"${PANEL_EXCLUSION_GET}/post/"}
    /**
     * This path differs from PANEL_PRIVATE_GROUP only by its trailing slash, which leaves room for
     * an appended segment.
     */
    val PANEL_PRIVATE_GROUP_CHANGE: String by lazy {"controller/${UserUtils.getPanelId()}/privateGroup/"}
    val PANEL_DEVICES_NAME: String by lazy {"controller/devicesName"}
    val PANEL_READY: String by lazy {"controller/${UserUtils.getPanelId()}/readyToArm"}
    val PANEL_FAULT: String by lazy {"controller/${UserUtils.getPanelId()}/fault"}
    val PANEL_ACCOUNT_LIST: String by lazy {"controller/MobileControllerEx/accountList"}
    val PANEL_PASS_CODE: String by lazy {"controller/${UserUtils.getPanelId()}/passCodeUsers"}
    val PANEL_DEVICE_CONTROL: String by lazy {"controller/${UserUtils.getPanelId()}/deviceControl"}
    val NOTICE_SERVICE: String by lazy {"noticeService"}
    val PANEL_AREA: String by lazy {"area"}
    val PANEL_PRIVATE_GROUP: String by lazy {"controller/${UserUtils.getPanelId()}/privateGroup"}
    val PANEL_PIN_CODE: String by lazy {"controller/${UserUtils.getPanelId()}/pinCodes"}
    val PANELS_PANEL_POST: String by lazy {"controller/panels"}
    val PANELS_PANELS_GET: String by lazy {"controller/panels"}
    val PANELS_PANEL_NAMES_PUT: String by lazy {"controller/panels/panelNames"}
    val PANELS_PANELS_DELETE: String by lazy {"controller/panels"}
    val SCAIP_POST: String by lazy {"scaip/${UserUtils.getPanelId()}"}
    val SCAIP_GET: String by lazy {"scaip/${UserUtils.getPanelId()}"}
    val SCAIP_REGISTER: String by lazy {"scaip/register"}
    val SCAIP_STATUS_POST: String by lazy {"scaip/${UserUtils.getPanelId()}/status"}
    val SET_DEVICES_POST: String by lazy {"controller/setDevices"}
    val DEVICE_DBT_DEVICETYPE: String by lazy {"dbt/device/deviceType"}
    val DEVICE_TAISEIA: String by lazy {"TAISEIA"}
    /**
     * Both TAISEIA paths are prefixed from DEVICE_TAISEIA, e.g. "TAISEIA/control". Keep the
     * casing, since the paths are plain strings.
     */
    val DEVICE_WSS_CONTROL: String by lazy {"${DEVICE_TAISEIA}/control"}
    val DEVICE_WSS_SET: String by lazy {"${DEVICE_TAISEIA}/set"}
    val DEVICE_THERMOSTAT: String by lazy {"thermostat"}
    val DEVICE_TOTAL_ENERGY: String by lazy {"totalEnergyUse"}
    val DEVICE_UPIC5_ITEM: String by lazy {"upic5"}
    val DEVICE_UPIC5_CONTROL: String by lazy {"${DEVICE_UPIC5_ITEM}/control"}
    val PIN_CODE_DELETE: String by lazy {"controller/${UserUtils.getPanelId()}/pinCode"}
    val PIN_CODE_PUT: String by lazy {"controller/${UserUtils.getPanelId()}/pinCode"}
    val PIN_CODE_ADD: String by lazy {"controller/${UserUtils.getPanelId()}/pinCode"}
    val PIN_CODE_BIND_FP: String by lazy {"dbt/pincode/bindFP"}
    val MASTER_CODE_GET: String by lazy {"controller/${UserUtils.getPanelId()}/getPinMaster"}
    val MASTER_CODE_POST: String by lazy {"controller/${UserUtils.getPanelId()}/postPinMaster"}
    /**
     * This shares the path of MASTER_CODE_POST. The two names differ only by the request kind.
     */
    val MASTER_CODE_PUT: String by lazy {"controller/${UserUtils.getPanelId()}/postPinMaster"}
    val BPDR_BIND_RF_POST: String by lazy {"bpdr/bindRF"}
    val MEDICAL_GET_USER: String by lazy {"medical/${UserUtils.getPanelId()}/user"}
    val MEDICAL_POST_USER_NAME: String by lazy {"medical/${UserUtils.getPanelId()}/userName"}
    val MEDICAL_DELETE_USER: String by lazy {"medical/${UserUtils.getPanelId()}/user"}
    val MEDICAL_POST_USER: String by lazy {"medical/user"}
    val MEDICAL_GET_LAST_RECORD: String by lazy {"medical/${UserUtils.getPanelId()}/last"}
    val MEDICAL_GET_HISTORY: String by lazy {"medical/${UserUtils.getPanelId()}/history"}
    val HA_RULE_PUT: String by lazy {"HARules"}
    val HA_RULE_POST: String by lazy {"HARules"}
    val HA_RULE_DELETE: String by lazy {"HARules"}
    val HA_RULE_ENABLE: String by lazy {"HARules/enable"}
    val HA_RULES: String by lazy {"HASceneBases/HARules/deviceId"}
    val HA_SCENE: String by lazy {"HASceneBases/scene/deviceId"}
    val HA_SCENE_POST: String by lazy {"HASceneBases/scene"}
    val HA_SCENE_DELETE: String by lazy {"HASceneBases/scene"}
    val HA_SCENES: String by lazy {"HASceneBases/scenes"}
    val HA_SCENE_APPLY: String by lazy {"HASceneBases/scene/apply"}
    val GEOFENCING_POST: String by lazy {"controller/geoFence"}
    val VOUCHER_LEVEL: String by lazy {"voucher/level"}
    val VOUCHER_LEVEL_GET: String by lazy {"${VOUCHER_LEVEL}/deviceInfo"}
    val VOUCHER_LEVEL_POST: String by lazy {"${VOUCHER_LEVEL}/upgrade"}

    /**
     * The paths above hold no host part. This returns the base URL from string resources. Unlike
     * the paths, it is read again on every call, so a change to the resource is picked up without
     * restarting.
     */
    fun getCommandPrefix(): String {
        return UIHelper.getResString(R.string.base_url)
    }
}
