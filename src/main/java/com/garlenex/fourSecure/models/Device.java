/*
 * Holds the state of one device as reported in a JSON object. The constructor copies known keys
 * into string fields, the getters replace missing or rejected values with fallbacks, and the
 * setters overwrite single fields. Switching on or off depends on the type: thermostats and
 * radiators encode off as a mode code with a leading 9, locks use the open status, and every other
 * type uses the switch status. doNotUpdate and its timer task share mShouldUpdate and the timer
 * field under the instance monitor: the flag is cleared on a call and set again 15 seconds later.
 * The camera helpers combine the type, hardware version, sid and gateway info from GlobalInfo to
 * pick a camera kind.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one JSON object, and the TYPE_ constants are compared with its "type" value.
 * TYPE_LOCK and TYPE_DOOR_LOCK hold the same string, so isSwitchedOn and
 * setSwitchedOn/setSwitchedOff match the same devices even though they name different constants.
 */
public class Device {
    public static final String TYPE_SWITCH = "device_type.switch";
    public static final String TYPE_DIMMER_METER = "device_type.dimmer_meter";
    public static final String TYPE_EAR_THERMOMETER = "device_type.ear_thermometer";
    public static final String TYPE_WEIGHT_SCALE = "device_type.weight_scale";
    public static final String TYPE_AQS = "device_type.aqs";
    public static final String TYPE_WIREDS = "device_type.wired_sensor";
    public static final String TYPE_GAS = "device_type.gas";
    public static final String TYPE_SS = "device_type.smoke_sensor";
    public static final String TYPE_WS = "device_type.water_sensor";
    public static final String TYPE_EIR = "device_type.eir";
    public static final String TYPE_DBT = "device_type.dbt";
    public static final String TYPE_IR = "device_type.ir";
    public static final String TYPE_IRS = "device_type.ir_sensor";
    public static final String TYPE_PIR = "device_type.pir";
    public static final String TYPE_NT = "device_type.nt";
    public static final String TYPE_SDX = "device_type.sdx";
    public static final String TYPE_SVGS = "device_type.svgs";
    public static final String TYPE_BGM = "device_type.bgm";
    public static final String TYPE_WSS = "device_type.wss";
    public static final String TYPE_DECT = "device_type.dect";
    public static final String TYPE_SIREN = "device_type.siren";
    public static final String TYPE_TX = "device_type.universal_tx";
    public static final String TYPE_PVT = "device_type.pvt";
    public static final String TYPE_WINDOW_COVERING = "device_type.window_covering";
    public static final String TYPE_DC = "device_type.door_contact";
    public static final String TYPE_RC = "device_type.remote_controller";
    public static final String TYPE_REPEATER = "device_type.repeater";
    public static final String TYPE_RKEYPAD = "device_type.remote_keypad";
    public static final String TYPE_KEYPAD = "device_type.keypad";
    public static final String TYPE_TEMPERATURE = "device_type.temperature_sensor";
    public static final String TYPE_TG9 = "device_type.tg9";
    public static final String TYPE_TAISEIA = "device_type.taiseia_hvac";
    public static final String TYPE_CO = "device_type.co_detector";
    public static final String TYPE_CO2 = "device_type.co2_detector";
    public static final String TYPE_PANEL = "device_type.panel";
    public static final String TYPE_WTGGPS = "device_type.wtggps";
    public static final String TYPE_DIDO50 = "device_type.dido50";
    public static final String TYPE_WTRV = "device_type.wtrv";
    public static final String TYPE_808RV = "device_type.808rv";
    public static final String TYPE_718 = "device_type.718";
    public static final String TYPE_WTR = "device_type.wtr";
    public static final String TYPE_BX = "device_type.bx";
    public static final String TYPE_OV = "device_type.out_view";
    public static final String TYPE_UNKNOWN = "device_type.unknown";
    public static final String TYPE_SD = "device_type.smoke_detector";
    public static final String TYPE_RH = "device_type.relative_humidity";
    public static final String TYPE_HEATER = "device_type.heater";
    public static final String TYPE_RADIATOR = "device_type.radiator";
    public static final String TYPE_THERMOSTAT = "device_type.thermostat";
    public static final String TYPE_PIC = "device_type.pic";
    public static final String TYPE_HRRS = "device_type.hrrs";
    public static final String TYPE_UT = "device_type.ut";
    public static final String TYPE_FALLC = "device_type.fallc";
    public static final String TYPE_PCU = "device_type.pcu";
    public static final String TYPE_FALLA = "device_type.falla";
    public static final String TYPE_WTX = "device_type.wrist_tx";
    public static final String TYPE_FIX_PANIC = "device_type.fix_panic";
    public static final String TYPE_TAG_READER = "device_type.tag_reader";
    public static final String TYPE_PANIC = "device_type.panic_button";
    public static final String TYPE_FS = "device_type.fall_sensor";
    public static final String TYPE_DIO52_DI = "device_type.dio52_di";
    public static final String TYPE_DIO52_DO = "device_type.dio52_do";
    public static final String TYPE_VCM = "device_type.vcm";
    public static final String TYPE_IPCAM = "device_type.ipcam";
    public static final String TYPE_IRCAM = "device_type.ir_camera";
    public static final String TYPE_HUE = "device_type.hue";
    public static final String TYPE_SHUTTER = "device_type.shutter";
    public static final String TYPE_BPM = "device_type.bpm";
    public static final String TYPE_NIGHT_SWITCH = "device_type.night_switch";
    public static final String TYPE_POVS = "device_type.occupancy_sensor";
    public static final String TYPE_WATER_METER = "device_type.water_meter";
    public static final String TYPE_POWER_METER = "device_type.power_meter";
    public static final String TYPE_POWER_SWITCH_SENSOR = "device_type.power_switch_sensor";
    public static final String TYPE_LOCK = "device_type.door_lock";
    public static final String TYPE_GM = "device_type.gas_meter";
    public static final String TYPE_GLASS = "device_type.glass";
    public static final String TYPE_LIGHT_METER = "device_type.light_meter";
    public static final String TYPE_POWER_SWITCH_METER = "device_type.power_switch_meter";
    public static final String TYPE_IRCAMCORDER = "device_type.ir_camcoder";
    public static final String TYPE_PCTR = "device_type.pct_r";
    public static final String TYPE_VDP = "device_type.vdp";
    public static final String TYPE_BGPM = "device_type.bgpm";
    public static final String TYPE_RADON = "device_type.radon";
    public static final String TYPE_DOOR_LOCK = "device_type.door_lock";
    public static final String TYPE_LOCKS = "device_type.door_lock_secure";
    public static final String TYPE_UPIC = "device_type.upic";
    public static final String TYPE_GLASS_SENSOR = "device_type.glass_sensor";
    public static final String TYPE_LMHT = "device_type.lmht";
    public static final String TYPE_ROOM_SENSOR = "device_type.room_sensor";
    public static final String TYPE_KHL = "device_type.khl";
    public static final String TYPE_HEAT_METER = "device_type.heat_meter";
    public static final String TYPE_CGMS = "device_type.cgms";
    public static final String TYPE_BRPD = "device_type.brpd";
    public static final String TYPE_HD = "device_type.heat_detector";
    public static final String TYPE_SCS = "device_type.scs";
    public static final String TYPE_DIMMER = "device_type.dimmer";
    public static final String TYPE_EP = "device_type.ep";
    public static final String TYPE_PENDANT = "device_type.pendant";

    // status for access
    public static final String REQUEST_VALUE_STATUS_ON = "1";
    /**
     * Request values are short digit strings whose meaning depends on the command they go with:
     * "1" is both on and shutter up, and "2" is both shutter stop and the WCS toggle.
     */
    public static final String REQUEST_VALUE_STATUS_OFF = "0";
    public static final String REQUEST_VALUE_SHUTTER_UP = "1";
    public static final String REQUEST_VALUE_SHUTTER_DOWN = "0";
    public static final String REQUEST_VALUE_SHUTTER_STOP = "2";
    public static final String REQUEST_WCS_CONTROL_TOGGLE = "2";
    public static final String REQUEST_VALUE_IMAGE = "img";
    public static final String REQUEST_VALUE_VIDEO = "video";

    // status from access
    public static final String STATUS_ON = "device_status.on";
    /**
     * These are the strings reported by the device and compared by isSwitchedOn. STATUS_LOCKED and
     * STATUS_UNLOCKED are also written into mStatusOpen by setSwitchedOn and setSwitchedOff for
     * lock devices.
     */
    public static final String STATUS_OFF = "device_status.off";
    public static final String STATUS_LOCKED="device_status.lock";
    public static final String STATUS_UNLOCKED="device_status.unlock";

    public static final String STATUS_WS_OPEN = "device_status.ws_open";
    public static final String STATUS_WS_CLOSED = "device_status.ws_close";
    public static final String STATUS_DC_OPEN = "device_status.dc_open";
    public static final String STATUS_DC_CLOSED = "device_status.dc_close";
    /**
     * Fault strings are items that may appear in the status_fault array, which the constructor
     * copies element by element into mStatusFault.
     */
    public static final String STATUS_FAULT_TAMPER_OPEN = "device_status.tamper_open";
    public static final String STATUS_FAULT_CONTROL_ERROR = "device_status.control_error";
    public static final String STATUS_FAULT_LOW_BATTERY = "device_status.low_battery";
    public static final String STATUS_FAULT_SUPERVISION_ERROR = "device_status.supervision_error";
    public static final String STATUS_FAULT_BY_PASS = "device_status.by_pass";

    /**
     * An off state is "9" followed by the running mode padded to three digits, as the switch
     * tables in setSwitchedOn and setSwitchedOff show: "1" becomes "9001", "3" becomes "9003", "4"
     * becomes "9004" and "240" becomes "9240". isSwitchedOn treats any mode starting with the
     * prefix, or the plain "0", as off.
     */
    public static final String STATUS_THERMO_MODE_OFF = "0";
    public static final String STATUS_THERMO_MODE_AWAY = "240";
    public static final String STATUS_THERMO_MODE_COOL = "3";
    public static final String STATUS_THERMO_MODE_HEAT = "4";
    public static final String STATUS_THERMO_MODE_OFF_PREFIX = "9";

    public static final String STATUS_THERMO_FAN_MODE_ON = "1";
    public static final String STATUS_THERMO_FAN_MODE_AUTO = "0";

    public static final String STATUS_THERMO_MODE_AUTO = "1";

    public static final String STATUS_THERMO_REMOTE_MODE_ON = "1";
    public static final String STATUS_THERMO_REMOTE_MODE_OFF = "0";

    /**
     * Schedule codes match the string from getThermoScheduleSetting. That getter falls back to
     * "0", the no-schedule value, when the key was absent or empty.
     */
    public static final String STATUS_THERMO_SCHEDULE_NO_SCHEDULE = "0";
    public static final String STATUS_THERMO_SCHEDULE_NORMAL = "1";
    public static final String STATUS_THERMO_SCHEDULE_HOLDE = "2";


    // For storage informations

    private String mName;
    private String mArea;
    private String mZone;
    private String mSid;
    private String mStatusPower;
    private String mStatusSwitch;
    private String mStatusTotalEnergy;
    private String mStatusDimLevel;
    private String mType;
    private String mTypeID;
    /**
     * Starts as "" so that getStatusOpen, and the lock check in isSwitchedOn, see an empty string
     * rather than null when status_open is an empty array or was never read.
     */
    private String mStatusOpen = "";
    private String mSrespButton1;
    private String mSrespButton2;
    private String mSrespButton3;
    private String mSrespButton4;
    private String mStatus1;

    private String mLux;

    private String mBindDeviceTag;
    private String mHwver;
    private String mFwver;
    private String mSDRecord;
    private String mTempFormat;
    private String mMac;

    private String mThermoMode;
    private String mStatusHue;
    private String mStatusCmode;
    private String mStatusCtemp;
    private String mStatusSaturation;
    private String mLightness;
    private String mHumidity;

    private String mBypass;
    private String mTempBypass;

    private String mThermoRemote;

    private String mTaiseiaPower;
    private String mTaiseiaMode;
    private String mTaiseiaFan;
    private String mTaiseiaTemp;
    private String mTaiseiaRoomTemp;
    private String mTaiseiaEnergy;

    private String mSceneTrigger;
    private String mCO2Level;
    private String mAQSLevel;
    private String mTemperature;
    private String mThermoSetpointHeat;
    private String mThermoSetpointCool;
    private String mThermoSetpointHeatAway;
    private String mThermoSetpointCoolAway;

    /**
     * Created in the constructor only after every earlier required key was read. If parsing
     * stopped sooner it stays null until getStatusFault replaces it with an empty list.
     */
    private ArrayList<String> mStatusFault;

    /**
     * DIO52 fields start as "" and are only overwritten from a present extension.dio52 object,
     * whose missing keys also give "". Their getters therefore return "" rather than null for
     * absent data.
     */
    private String mDIO52Mode = "";
    private String mDIO52Str0 = "";
    private String mDIO52Str1 = "";
    private String mHWCPin = "";

    /**
     * Initialized here so that getUPICName and getUPICType can copy them even when the constructor
     * stops before rebuilding them.
     */
    private ArrayList<String> mUPICName = new ArrayList<>();
    private ArrayList<Character> mUPICType = new ArrayList<>();
    /**
     * The whole source object is kept. After construction it is read only by toString; the fields
     * are snapshots taken when the object was built.
     */
    private JSONObject mJsonData;
    /**
     * Public log of null fields that a getter replaced with "0", one line per replacement. A
     * replaced field is stored as "0", so it is not reported twice.
     */
    public String mDebugString  ="";
    /**
     * Volatile because the timer task thread writes these through canUpdate while other threads
     * may read them. The writes in this class happen while holding the instance monitor.
     */
    public volatile int     mUserInteractedTimesLeft = 0;
    public volatile boolean mShouldUpdate = true;
    /**
     * Current timer started by doNotUpdate, or null. It is read and replaced only while holding
     * the instance monitor, and a fired task compares its own timer with it to tell whether it is
     * still the latest.
     */
    private Timer          mWaitForCommandFinishTimer;

    private String mDBTmode;
    private String mRoomID;
    private String mRoomName;
    private String mGroupID;
    private String mThermoFanMode;
    private String mThermoScheduleSetting;

    /**
     * Taiseia mode codes compared with mTaiseiaMode. getTaiseiaMode falls back to AUTO ("3") when
     * the mode is missing or "-1".
     */
    public static final String STATUS_TAISEIA_MODE_AUTO =  "3";
    public static final String STATUS_TAISEIA_MODE_COOL =  "0";
    public static final String STATUS_TAISEIA_MODE_DRY =   "1";
    public static final String STATUS_TAISEIA_MODE_FAN =   "2";
    public static final String STATUS_TAISEIA_MODE_HEAT =  "4";

    /**
     * Values for mTempFormat. The constructor uses Celsius when status_temp_format is absent.
     */
    public static final String STATUS_TEMP_CELCIUS = "C";
    public static final String STATUS_TEMP_FAREINHIGH = "F";

    public String getmHwver() { return mHwver; }

    public String getmFwver() { return mFwver; }

    /**
     * Only a loop_record value of exactly "1" enables recording. The constructor stores "" when
     * that key is absent, which gives false.
     */
    public boolean isEnableSDRecord(){
            return mSDRecord.equals("1");
    }

    public void setmSDRecord(String mSDRecord) {
        this.mSDRecord = mSDRecord;
    }

    /**
     * Only a stored "1" counts as bypassed. The constructor leaves the field null for a missing or
     * blank value, and null yields false.
     */
    public boolean isBypassed(){
        if (mBypass != null) {
            return this.mBypass.equals("1");
        }
        return false;
    }

    /**
     * Same rule as isBypassed, applied to the temp_bypass value.
     */
    public boolean isTempBypassed(){
        if (mTempBypass != null) {
            return this.mTempBypass.equals("1");
        }
        return false;
    }

    public void setZone(String zone) {
        this.mZone = zone;
    }

    public void setArea(String area) {
        this.mArea = area;
    }

    public void setMac(String mac) {
        this.mMac = mac;
    }

    public String getMac() {
        return mMac;
    }

    public void setSid(String sid) {
        this.mSid = sid;
    }

    public void setmBindDeviceTag(String mBindDeviceTag) {
        this.mBindDeviceTag = mBindDeviceTag;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setTypeID(String typeId) {
        this.mTypeID = typeId;
    }

    public String getTypeID() {
        return mTypeID;
    }

    public void setThermoRemote(String thermoRemote) {this.mThermoRemote = thermoRemote;}

    public String getThermoRemote() {return mThermoRemote;}

    @Override
    public String toString() {
        // Builds one "key:value" line per JSON key in the object's key order; for example,
        // {"name":"Door","no":"3"} yields the lines "name:Door" and "no:3". A key whose value
        // cannot be fetched is logged and left out.
        Iterator it = mJsonData.keys();
        String toString = "";
        while (it.hasNext()) {
            String key = (String) it.next();
            try {
                toString += key + ":" + mJsonData.get(key).toString() + "\n";
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }
        return toString;
    }

    /**
     * Reads fields in a fixed order inside a single try. Keys read without a has() or isNull()
     * guard are required, because getString and getJSONArray throw JSONException when the key is
     * missing. The first such gap ends parsing, the message is logged, and every field after that
     * point keeps its initial value.
     */
    public Device(JSONObject data) {
        mJsonData = data;
        try {
            mName = mJsonData.getString("name");
            mType = mJsonData.getString("type");
            mArea = mJsonData.getString("area");
            mZone = mJsonData.getString("no");
            mMac = mJsonData.getString("mac");
            mSid = mJsonData.getString("device_id");
            mTypeID = mJsonData.getString("type_no");

            mStatusPower = mJsonData.getString("status_power");
            mStatusSwitch = mJsonData.getString("status_switch");
            mStatusTotalEnergy = mJsonData.getString("status_total_energy");

            mStatusDimLevel = mJsonData.getString("status_dim_level");
            mSrespButton1 = mJsonData.getString("sresp_button_1");
            mSrespButton2 = mJsonData.getString("sresp_button_2");
            mSrespButton3 = mJsonData.getString("sresp_button_3");
            mSrespButton4 = mJsonData.getString("sresp_button_4");
            mStatus1 = mJsonData.getString("status1");

            // Keys guarded by has() are optional, so their fields stay null when absent.
            // getmBindDeviceTag later turns that null into "0".
            if(mJsonData.has("bind_device_tag")) {
                mBindDeviceTag = mJsonData.getString("bind_device_tag");
            }

            // Hardware version falls back to "". getCamType depends on this: an IP camera with an
            // empty hwver is classed as R1, any other as R3.
            if (mJsonData.has("hwver")) {
                mHwver = mJsonData.getString("hwver");
            } else mHwver = "";

            if (mJsonData.has("version")) {
                mFwver = mJsonData.getString("version");
            } else mFwver = "";

            if (mJsonData.has("loop_record")) {
                mSDRecord = mJsonData.getString("loop_record");
            } else mSDRecord = "";

            if (mJsonData.has("status_temp_format")) {
                mTempFormat = mJsonData.getString("status_temp_format");
            } else mTempFormat = STATUS_TEMP_CELCIUS ;



            mThermoMode = mJsonData.getString("thermo_mode");

            mStatusHue = mJsonData.getString("status_hue");
            // Color mode and color temperature are taken only as a pair. If either key is missing,
            // both stay null and their getters return "0".
            if (mJsonData.has("status_cmode") && mJsonData.has("status_ctemp")) {
                mStatusCmode = mJsonData.getString("status_cmode");
                mStatusCtemp = mJsonData.getString("status_ctemp");
            }
            mStatusSaturation = mJsonData.getString("status_saturation");

            mLightness = mJsonData.getString("status_lux");

            mHumidity = mJsonData.getString("status_humi");

            // The bypass value is stored only when present and not blank after trimming. For
            // example, " " leaves mBypass null, which isBypassed reads as false.
            if (mJsonData.has("bypass") && mJsonData.getString("bypass") != null
            && mJsonData.getString("bypass").trim().length() != 0) {
                mBypass = mJsonData.getString("bypass");
            }

            if (mJsonData.has("temp_bypass") && mJsonData.getString("temp_bypass") != null
                    && mJsonData.getString("temp_bypass").trim().length() != 0) {
                mTempBypass = mJsonData.getString("temp_bypass");
            }

            if(mJsonData.has("thermo_remote")) {
                mThermoRemote = mJsonData.getString("thermo_remote");
            }

            if (mJsonData.has("saanet_status") && mJsonData.getString("saanet_status") != null
                    && mJsonData.getString("saanet_status").trim().length() != 0) {
                // saanet_status, when present and non-blank, is read as a nested object. Each of
                // its six keys is copied only if present, so a partial object leaves some Taiseia
                // fields null; most of their getters then return "", while getTaiseiaMode falls
                // back to AUTO.
                JSONObject saaNetJson = mJsonData.getJSONObject("saanet_status");
                if (saaNetJson.has("power")) mTaiseiaPower = saaNetJson.getString("power");
                if (saaNetJson.has("mode")) mTaiseiaMode = saaNetJson.getString("mode");
                if (saaNetJson.has("fan_speed")) mTaiseiaFan = saaNetJson.getString("fan_speed");
                if (saaNetJson.has("temperature")) mTaiseiaTemp = saaNetJson.getString("temperature");
                if (saaNetJson.has("room_temperature"))
                    mTaiseiaRoomTemp = saaNetJson.getString("room_temperature");
                if (saaNetJson.has("energy_used")) mTaiseiaEnergy = saaNetJson.getString("energy_used");
            }

            // status_open is required and must be an array. Only its first element is kept, cast
            // to String; for example, ["device_status.dc_open"] stores "device_status.dc_open". An
            // empty array leaves the initial "".
            if (mJsonData.getJSONArray("status_open").length() != 0) {
                JSONArray arr = mJsonData.getJSONArray("status_open");
                mStatusOpen = (String) arr.get(0);
            }

            if(mJsonData.has("scene_trigger")) {
                mSceneTrigger = mJsonData.getString("scene_trigger");
            }

            // isNull is true both for a missing key and for a JSON null, so these readings stay
            // null in either case and their getters return their fallback.
            if(!mJsonData.isNull("status_co2_level")) {
                mCO2Level = String.valueOf(mJsonData.getString("status_co2_level"));
            }

            if (!mJsonData.isNull("status_pm2_5_ug_m3_level")) {
                mAQSLevel = String.valueOf(mJsonData.getString("status_pm2_5_ug_m3_level"));
            }

            if(!mJsonData.isNull("status_temp")) {
                mTemperature = String.valueOf(mJsonData.getString("status_temp"));
            }

            if (!mJsonData.isNull("thermo_setpoint")) {
                mThermoSetpointHeat = String.valueOf(mJsonData.getString("thermo_setpoint"));
            }

            if (!mJsonData.isNull("thermo_c_setpoint")) {
                mThermoSetpointCool = String.valueOf(mJsonData.getString("thermo_c_setpoint"));
            }

            if (!mJsonData.isNull("thermo_setpoint_away")) {
                mThermoSetpointHeatAway =  String.valueOf(mJsonData.getString("thermo_setpoint_away"));
            }

            if (!mJsonData.isNull("thermo_c_setpoint_away")) {
                mThermoSetpointCoolAway = String.valueOf(mJsonData.getString("thermo_c_setpoint_away"));
            }

            // status_fault is required. Every element is stored as its toString text, so
            // non-string elements become text, and an empty array gives an empty list.
            mStatusFault = new ArrayList<>();
            JSONArray status_fault_array = mJsonData.getJSONArray("status_fault");
            if (status_fault_array != null && status_fault_array.length() > 0) {
                for (int i = 0; i < status_fault_array.length(); i++) {
                    mStatusFault.add(status_fault_array.get(i).toString());
                }
            }

            // Rebuilt from the optional customizeName array, one text entry per element. Without
            // the key the list is simply empty.
            mUPICName = new ArrayList<>();
            if (mJsonData.has("customizeName")) {
                JSONArray upic_name_array = mJsonData.getJSONArray("customizeName");
                if (upic_name_array != null && upic_name_array.length() > 0) {
                    for (int i = 0; i < upic_name_array.length(); i++) {
                        mUPICName.add(upic_name_array.get(i).toString());
                    }
                }
            }

            // equipment_templates is one string split into characters; for example, "AB1" becomes
            // ['A', 'B', '1']. The list stays empty when the key is absent or the string is empty.
            mUPICType = new ArrayList<>();
            if (mJsonData.has("equipment_templates")) {
                String upic_type = mJsonData.getString("equipment_templates");
                if (upic_type != null && upic_type.length() > 0) {
                    for (char c : upic_type.toCharArray()) {
                        mUPICType.add(c);
                    }
                }
            }

            // The extension object is read only when present and non-blank, and its dio52 member
            // only when not null and non-blank. Inside dio52, each of the three keys falls back to
            // "" when missing.
            if (mJsonData.has("extension") && mJsonData.getString("extension") != null
                    && mJsonData.getString("extension").trim().length() != 0) {
                JSONObject extJson = mJsonData.getJSONObject("extension");
                if (!extJson.isNull("dio52")) {
                    if (extJson.has("dio52")
                            && extJson.getString("dio52").trim().length() != 0) {
                        JSONObject dio52Json = extJson.getJSONObject("dio52");
                        if (dio52Json.has("dio52_mode")) {
                            mDIO52Mode = dio52Json.getString("dio52_mode");
                        } else mDIO52Mode = "";
                        if (dio52Json.has("dio52_str0")) {
                            mDIO52Str0 = dio52Json.getString("dio52_str0");
                        } else mDIO52Str0 = "";
                        if (dio52Json.has("dio52_str1")) {
                            mDIO52Str1 = dio52Json.getString("dio52_str1");
                        } else mDIO52Str1 = "";
                    }
                }
            }

            // These six optional keys are read last, so any earlier failure leaves them null. The
            // "tag" key fills mGroupID.
            if (mJsonData.has("dbt15_mode")) {mDBTmode = mJsonData.getString("dbt15_mode");}

            if (mJsonData.has("room_id")) {mRoomID = mJsonData.getString("room_id");}

            if (mJsonData.has("room_name")) {mRoomName = mJsonData.getString("room_name");}

            if (mJsonData.has("tag")) {mGroupID = mJsonData.getString("tag");}

            if (mJsonData.has("thermo_fan_mode")) {mThermoFanMode = mJsonData.getString("thermo_fan_mode");}

            if (mJsonData.has("thermo_schd_setting")) {mThermoScheduleSetting = mJsonData.getString("thermo_schd_setting");}
        } catch (JSONException e) {
            // A parse failure is only logged. The constructor still completes, and the device
            // keeps whatever fields were read before the failure.
            LogUtils.INSTANCE.d("climax.4secure",e.getMessage());
        }
    }

    // clear all updates until cmd callback or time out
    public synchronized void doNotUpdate(int userInteractedTimesLeft) {

        // Clears mShouldUpdate under the instance monitor. With 0 it returns at once without
        // starting a timer, so nothing in this method sets the flag back. A timer from an earlier
        // call is left running, and if it is still the current one it re-enables updates when it
        // fires.
        mShouldUpdate = false;
        if (userInteractedTimesLeft == 0) {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " doNotUpdate forever ");
            return;
        }
        
        // For a non-zero count, any pending timer is cancelled before a new one replaces it, so
        // only the latest call's window counts. Calls at 0 s and at 10 s re-enable updates at 25
        // s, not at 15 s.
        mUserInteractedTimesLeft = userInteractedTimesLeft;
        // stops the timer if exists
        if (mWaitForCommandFinishTimer != null) {
            mWaitForCommandFinishTimer.cancel();
            mWaitForCommandFinishTimer = null;
            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " cancels WaitForCommandFinishTimerTask ");
        }

        // A daemon timer, so its thread does not keep the JVM alive. Each call gets its own Timer
        // carrying a single task.
        final Timer timer = new Timer(true /* isDaemon */);
        mWaitForCommandFinishTimer = timer;

        // The task takes the same monitor as doNotUpdate, so a firing task and a new call cannot
        // interleave. It captures its own timer so it can compare that timer with the current
        // field.
        class WaitForCommandFinishTimerTask extends TimerTask {
            @Override
            public void run() {
                synchronized (Device.this) {
                    // A task whose timer was replaced by a later call leaves the newer wait alone.
                    if (mWaitForCommandFinishTimer != timer) return;
                    LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " finishes WaitForCommandFinishTimerTask ");
                    // Sets mShouldUpdate back to true and zeroes mUserInteractedTimesLeft. It then
                    // stops this timer's thread and clears the field, so the next call starts
                    // without a pending timer.
                    canUpdate();
                    timer.cancel();
                    mWaitForCommandFinishTimer = null;
                }
            }
        }

        // 15 * 1000 ms, so the task runs 15 seconds after this call unless a later call cancels it
        // first.
        mWaitForCommandFinishTimer.schedule(new WaitForCommandFinishTimerTask(), 15 * 1000);

        LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " starts WaitForCommandFinishTimerTask ");
    }

    /**
     * Called from the timer task while that task holds the instance monitor.
     */
    private void canUpdate() {
        mShouldUpdate = true;
        mUserInteractedTimesLeft = 0;
    }

    /**
     * A null field is replaced once with "0" and stored, with a note added to mDebugString; later
     * calls return the stored "0" silently. getType, getArea, getZone, getmBindDeviceTag, getSid,
     * getStatusSwitch, the four button getters, getTempFormat, getStatus1 and getSceneTrigger
     * follow the same pattern.
     */
    public String getName() {
        if (mName == null) {
            mName = "0";
            mDebugString += "mName == null\n";
        }

        return mName;
    }

    public String getType() {
        if (mType == null) {
            mType = "0";
            mDebugString += "mType == null\n";
        }

        return mType;
    }

    public String getArea() {
        if (mArea == null) {
            mArea = "0";
            mDebugString += "area == null\n";
        }

        return mArea;
    }

    public String getZone() {
        if (mZone == null) {
            mZone = "0";
            mDebugString += "zone == null\n";
        }

        return mZone;
    }

    public String getmBindDeviceTag() {
        if (mBindDeviceTag == null) {
            mBindDeviceTag = "0";
            mDebugString += "bind_device_tag == null\n";
        }

        return mBindDeviceTag;
    }

    public String getStatusOpen() {
        return mStatusOpen;
    }

    public String getSid() {
        if (mSid == null) {
            mSid = "0";
            mDebugString += "mSid == null\n";
        }

        return mSid;
    }

    /**
     * Numeric getters do not store their fallback. A value that Helper.isNonNegativeNumeric
     * rejects is logged on every call and the default ("0" here) is returned, while the field
     * keeps the rejected value.
     */
    public String getStatusPower() {
        if (Helper.isNonNegativeNumeric(mStatusPower)) {
            return mStatusPower;
        }
        else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusPower is " + mStatusPower);
            return "0";
        }
    }

    public String getStatusSwitch() {
        if (mStatusSwitch == null) {
            mStatusSwitch = "0";
            mDebugString += "mStatusSwitch == null\n";
        }
        return mStatusSwitch;
    }

    public void setStatusSwitch(String status) {
        mStatusSwitch = status;
    }

    public String getStatusTotalEnergy() {
        if (Helper.isNonNegativeNumeric(mStatusTotalEnergy)) {
            return mStatusTotalEnergy;
        }
        else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusTotalEnergy is " + mStatusTotalEnergy);
            return "0";
        }
    }

    public String getStatusDimLevel() {
        if (Helper.isNonNegativeNumeric(mStatusDimLevel)) {
            return mStatusDimLevel;
        }
        else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusDimLevel is " + mStatusDimLevel);
            return  "0";
        }
    }

    /**
     * CO2 and AQS levels fall back to "1" rather than the "0" used by the other numeric getters.
     */
    public String getCO2Level() {
        if(Helper.isNonNegativeNumeric(mCO2Level)){
            return  mCO2Level;
        }
        else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mCO2Level is " + mCO2Level);
            return  "1";
        }
    }

    public String getAQSLevel() {
        if(Helper.isNonNegativeNumeric(mAQSLevel)){
            return  mAQSLevel;
        }
        else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mAQSLevel is " + mAQSLevel);
            return  "1";
        }
    }

    /**
     * Setters store values unchecked. A value the matching getter's check rejects is kept in the
     * field, and the getter then returns its default instead.
     */
    public void setStatusDimLevel(String dim_level) {
        mStatusDimLevel = dim_level;
    }

    public ArrayList<String> getStatusFault(){
        if (mStatusFault == null) {
            mStatusFault = new ArrayList<>();
            mDebugString += "mStatusFault == null\n";
        }

        return mStatusFault;
    }

    public String getSrespButton1() {
        if (mSrespButton1 == null) {
            mSrespButton1 = "0";
            mDebugString += "mSrespButton1 == null\n";
        }

        return mSrespButton1;
    }

    public String getSrespButton2() {
        if (mSrespButton2 == null) {
            mSrespButton2 = "0";
            mDebugString += "mSrespButton2 == null\n";
        }

        return mSrespButton2;
    }

    public String getSrespButton3() {
        if (mSrespButton3 == null) {
            mSrespButton3 = "0";
            mDebugString += "mSrespButton3 == null\n";
        }

        return mSrespButton3;
    }

    public String getSrespButton4() {
        if (mSrespButton4 == null) {
            mSrespButton4 = "0";
            mDebugString += "mSrespButton4 == null\n";
        }

        return mSrespButton4;
    }

    /**
     * A null format is replaced with "0", not with STATUS_TEMP_CELCIUS or STATUS_TEMP_FAREINHIGH.
     * The constructor only leaves it null through setting it directly, since a missing key gives
     * "C".
     */
    public String getTempFormat() {
        if (mTempFormat == null) {
            mTempFormat = "0";
            mDebugString += "mTempFormat == null\n";
        }

        return mTempFormat;
    }

    public String getTemperature() {return mTemperature; }

    public String getStatus1() {
        if (mStatus1 == null) {
            mStatus1 = "0";
            mDebugString += "mStatus1 == null\n";
        }

        return mStatus1;
    }

    /**
     * A missing mode or "-1" is replaced and stored: type id "100" gets COOL ("3"), and any other
     * type id, including null, gets AUTO ("1"). Either way isSwitchedOn then sees the device as
     * on.
     */
    public String getThermoMode() {
        if(mThermoMode == null || mThermoMode.equals("-1")) {
            if("100".equals(mTypeID)) {
                mThermoMode = STATUS_THERMO_MODE_COOL;
            } else {
                mThermoMode = STATUS_THERMO_MODE_AUTO;
            }
            mDebugString += "mThermoMode == null\n";
        }
        return mThermoMode;
    }

    /**
     * Same fallback rule as getThermoMode, but always AUTO ("3") in the Taiseia code set.
     */
    public String getTaiseiaMode() {
        if(mTaiseiaMode == null || mTaiseiaMode.equals("-1")) {
                mTaiseiaMode = STATUS_TAISEIA_MODE_AUTO;
                mDebugString += "mTaiseiaMode == null\n";
        }
        return mTaiseiaMode;
    }

    /**
     * The type decides which field is checked. For a thermostat or radiator, the device is off
     * when the mode starts with "9" or equals "0": "9003" and "0" give false, while "3" and "240"
     * give true. For a door lock, on means mStatusOpen equals STATUS_LOCKED. Every other type
     * compares the switch status with STATUS_ON, and a null switch becomes "0", which counts as
     * off.
     */
    public boolean isSwitchedOn() {
        if (getType().equals(TYPE_THERMOSTAT)) {
            if (getThermoMode().startsWith(STATUS_THERMO_MODE_OFF_PREFIX) || getThermoMode().equals(STATUS_THERMO_MODE_OFF)) {
                return false;
            } else return true;
        } else if (getType().equals(TYPE_RADIATOR)) {
            if (getThermoMode().startsWith(STATUS_THERMO_MODE_OFF_PREFIX) || getThermoMode().equals(STATUS_THERMO_MODE_OFF)) {
                return false;
            }else return true;
        } else if (getType().equals(Device.TYPE_DOOR_LOCK)) {
            return getStatusOpen().equals(STATUS_LOCKED);
        }  else {
            return getStatusSwitch().equals(Device.STATUS_ON);
        }
    }

    /**
     * A radiator always becomes HEAT ("4"), whatever its previous mode. A thermostat maps each
     * known off code back to its running mode and keeps any other value, such as a mode that is
     * already on. The switch reads mThermoMode directly, not through getThermoMode, so the null or
     * "-1" fallback is not applied here. Locks get STATUS_LOCKED, and every other type gets
     * STATUS_ON.
     */
    public void setSwitchedOn() {
        if (getType().equals(TYPE_RADIATOR)) {
            mThermoMode = STATUS_THERMO_MODE_HEAT;
        } else if (getType().equals(TYPE_THERMOSTAT)) {
            switch (mThermoMode) {
                case "9001":        // OFF -> AUTO
                    mThermoMode = STATUS_THERMO_MODE_AUTO;
                    break;
                case "9003":        // Cool (Summer) OFF -> Cool (Summer) ON
                    mThermoMode = STATUS_THERMO_MODE_COOL;
                    break;
                case "9004":        // Heat (Winter) OFF -> Heat (Winter) ON
                    mThermoMode = STATUS_THERMO_MODE_HEAT;
                    break;
                case "9240":        // AWAY OFF ->AWAY
                    mThermoMode = STATUS_THERMO_MODE_AWAY;
                    break;
                default:
                    break;
            }
        } else if (getType().equals(TYPE_LOCK)) {
            mStatusOpen = STATUS_LOCKED;
        } else {
            setStatusSwitch(Device.STATUS_ON);
        }
    }

    /**
     * Mirror of setSwitchedOn. A radiator always becomes "9004". A thermostat maps a running mode
     * to its 9-prefixed code, so "3" becomes "9003" and setSwitchedOn later brings it back to "3";
     * values such as "0" or an existing off code are left unchanged. Locks get STATUS_UNLOCKED,
     * and every other type gets STATUS_OFF.
     */
    public void setSwitchedOff() {
        if (getType().equals(TYPE_RADIATOR)) {
            mThermoMode = "9004";
        } else if (getType().equals(TYPE_THERMOSTAT)) {
            switch (mThermoMode) {
                case "1":           // AUTO -> OFF
                    mThermoMode = "9001";
                    break;
                case "3":           // Cool (Summer) -> Cool (Summer) OFF
                    mThermoMode = "9003";
                    break;
                case "4":           // Heat (Winter) -> Heat (Winter) OFF
                    mThermoMode = "9004";
                    break;
                case "240":         // AWAY to AWAY-OFF
                    mThermoMode = "9240";
                    break;
                default:
                    break;
            }
        } else if (getType().equals(TYPE_LOCK)) {
            mStatusOpen = STATUS_UNLOCKED;
        } else {
            setStatusSwitch(Device.STATUS_OFF);
        }
    }

    public String getDIO52Mode() {
        return mDIO52Mode;
    }

    public String getDIO52Str0() {
        return mDIO52Str0;
    }

    public String getDIO52Str1() {
        return mDIO52Str1;
    }

    public String getHWCPin() {
        return mHWCPin;
    }

    /**
     * Heat setpoints fall back to "900" and cool setpoints to "3200", in both the normal and the
     * away variants. The fallback is returned on each call and is never stored.
     */
    public String getThermoSetpointHeat() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointHeat)) {
            return mThermoSetpointHeat;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mThermoSetpointHeat is " + mThermoSetpointHeat);
            return "900";
        }
    }

    public String getThermoSetpointCool() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointCool)) {
            return mThermoSetpointCool;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mThermoSetpointCool is " + mThermoSetpointCool);
            return  "3200";
        }
    }

    public String getThermoSetpointHeatAway() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointHeatAway)) {
            return mThermoSetpointHeatAway;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mThermoSetpointHeatAway is " + mThermoSetpointHeatAway);
            return "900";
        }
    }

    public String getThermoSetpointCoolAway() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointCoolAway)) {
            return mThermoSetpointCoolAway;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mThermoSetpointCoolAway is " + mThermoSetpointCoolAway);
            return "3200";
        }
    }

    /**
     * Taiseia readings fall back to an empty string, unlike the "0" used by most other numeric
     * getters, and the fallback is not stored.
     */
    public String getTaiseiaPower() {
        if (Helper.isNonNegativeNumeric(mTaiseiaPower)) {
            return mTaiseiaPower;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mTaiseiaRoomTemp is " + mTaiseiaRoomTemp);
            return  "";
        }
    }
    public String getTaiseiaRoomTemp() {
        if (Helper.isNonNegativeNumeric(mTaiseiaRoomTemp)) {
            return mTaiseiaRoomTemp;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mTaiseiaRoomTemp is " + mTaiseiaRoomTemp);
            return  "";
        }
    }

    public String getTaiseiaTemp() {
        if (Helper.isNonNegativeNumeric(mTaiseiaTemp)) {
            return mTaiseiaTemp;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mTaiseiaTemp is " + mTaiseiaTemp);
            return  "";
        }
    }

    public String getTaiseiaFan() {
        if (Helper.isNonNegativeNumeric(mTaiseiaFan)) {
            return mTaiseiaFan;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mTaiseiaFan is " + mTaiseiaFan);
            return  "";
        }
    }

    public String getTaiseiaEnergy() {
        if (Helper.isNonNegativeNumeric(mTaiseiaEnergy)) {
            return mTaiseiaEnergy;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mTaiseiaEnergy is " + mTaiseiaEnergy);
            return "";
        }
    }

    public String getStatusHue() {
        if (Helper.isNonNegativeNumeric(mStatusHue)) {
            return mStatusHue;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusHue is " + mStatusHue);
            return "0";
        }
    }

    public void setStatusHue(String hue) {
        mStatusHue = hue;
    }

    public String getStatusCmode() {
        if (Helper.isNonNegativeNumeric(mStatusCmode)) {
            return mStatusCmode;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusCmode is " + mStatusCmode);
            return "0";
        }
    }

    public void setStatusCmode(String cmode) {
        mStatusCmode = cmode;
    }

    public String getStatusCtemp() {
        if (Helper.isNonNegativeNumeric(mStatusCtemp)) {
            return mStatusCtemp;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusCmode is " + mStatusCtemp);
            return  "0";
        }
    }

    public void setStatusCtemp(String ctemp) {
        mStatusCtemp = ctemp;
    }

    public String getStatusSaturation() {
        if (Helper.isNonNegativeNumeric(mStatusSaturation)) {
            return mStatusSaturation;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mStatusSaturation is " + mStatusSaturation);
            return  "0";
        }
    }

    public void setStatusSaturation(String mStatusSaturation) {
        this.mStatusSaturation = mStatusSaturation;
    }

    public String getSceneTrigger() {
        if (mSceneTrigger == null) {
            mSceneTrigger = "0";
            mDebugString += "mSceneTrigger == null\n";
        }

        return mSceneTrigger;
    }

    /**
     * Unlike the getters that check only for null, an empty string also triggers the stored "0"
     * default here and in getThermoScheduleSetting.
     */
    public String getThermoFanMode() {
        if (mThermoFanMode == null || mThermoFanMode.isEmpty()) {
            mThermoFanMode = "0";
            mDebugString += "mThermoFanMode == null\n";
        }

        return mThermoFanMode;
    }
    public void setThermoFanMode(String fanmode) {
        mThermoFanMode = fanmode;
    }

    public String getThermoScheduleSetting() {
        if (mThermoScheduleSetting == null || mThermoScheduleSetting.isEmpty()) {
            mThermoScheduleSetting = "0";
            mDebugString += "mThermoScheduleSetting == null\n";
        }

        return mThermoScheduleSetting;
    }
    public void setThermoScheduleSetting(String scheduleSetting) {
        mThermoScheduleSetting = scheduleSetting;
    }

    /**
     * Both the literal text "null" and "" are turned into a real null and stored, so callers only
     * need a null check. getRoomName and getGroupID follow the same rule.
     */
    public String getRoomID() {
        if (mRoomID != null && mRoomID.equals("null")) mRoomID = null;
        if (mRoomID != null && mRoomID.equals("")) mRoomID = null;

        return mRoomID;
    }

    public String getRoomName() {
        if (mRoomName != null && mRoomName.equals("null")) mRoomName = null;
        if (mRoomName != null && mRoomName.equals("")) mRoomName = null;

        return mRoomName;
    }

    public String getGroupID() {
        if (mGroupID != null && mGroupID.equals("null")) mGroupID = null;
        if (mGroupID != null && mGroupID.equals("")) mGroupID = null;

        return mGroupID;
    }

    /**
     * Humidity falls back to "" when rejected, while lightness just below falls back to "0".
     */
    public String getStatusHumidity() {
       if (Helper.isNonNegativeNumeric(mHumidity)) {
           return mHumidity;
       } else {
           LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                   " mHumidity is " + mHumidity);
           return  "";
       }
    }
    public String getLightness() {
        if (Helper.isNonNegativeNumeric(mLightness)) {
            return mLightness;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " lightness is " + mLightness);
            return "0";
        }
    }

    /**
     * Setpoint setters store the raw string. The matching getter returns it only if it passes the
     * numeric check, otherwise it returns its fixed default.
     */
    public void setThermoSetpointHeat(String thermoSetpointHeat) {
        this.mThermoSetpointHeat = thermoSetpointHeat;
    }

    public void  setThermoSetpointCool(String thermoSetpointCool) {
        this.mThermoSetpointCool = thermoSetpointCool;
    }

    public void setThermoSetpointHeatAway(String thermoSetpointHeatAway) {
        this.mThermoSetpointHeatAway = thermoSetpointHeatAway;
    }

    public void  setThermoSetpointCoolAway(String thermoSetpointCoolAway) {
        this.mThermoSetpointCoolAway = thermoSetpointCoolAway;
    }

    /**
     * Any code is accepted, including an off code such as "9004", for which isSwitchedOn then
     * reports off.
     */
    public void setThermoMode(String thermoMode) {
        this.mThermoMode = thermoMode;
    }

    public void setTaiseiaPower(String taiseiaPower) {
        this.mTaiseiaPower = taiseiaPower;
    }

    public void setTaiseiaMode(String taiseiaMode) {
        this.mTaiseiaMode = taiseiaMode;
    }

    public void setTaiseiaEnergy(String energy) {
        this.mTaiseiaEnergy = energy;
    }

    public void setTaiseiaTemp(String temp) {
        this.mTaiseiaTemp = temp;
    }

    public void setTaiseiaRoomTemp(String roomTemp){
        this.mTaiseiaRoomTemp = roomTemp;
    }

    public void setTaiseiaFan(String taiseiaFan) {
        this.mTaiseiaFan = taiseiaFan;
    }

    /**
     * For IP cameras, R3 and R1 exclude each other: a non-empty hwver means R3, and an empty one
     * means R1.
     */
    public boolean isR3Cam() {
        return mType.equals(Device.TYPE_IPCAM) && !mHwver.equals("");
    }

    public boolean isR1IPcam() {
        return mType.equals(Device.TYPE_IPCAM) && mHwver.equals("");
    }

    public boolean isVDPCam() {
        return mType.equals(Device.TYPE_VDP);
    }

    /**
     * True when the gateway model from GlobalInfo starts with "Z" and the gateway MAC without
     * colons equals this device's sid after "XF:" and colons are stripped, ignoring case. For
     * example, a sid of "XF:12:AB" is compared as "12AB". The device type is not checked here.
     */
    public boolean isZSeriesCam() {
        boolean isZSeries = false;
        String modelName = GlobalInfo.INSTANCE.getSFMVersion();
        String defaultSid = GlobalInfo.INSTANCE.getSMacID().replace(":", "");
        String sid = getSid();
        if (sid != null) sid = sid.replace("XF:", "").replace(":", "");

        if (modelName.startsWith("Z") && defaultSid.equalsIgnoreCase(sid))
            isZSeries = true;

        return isZSeries;
    }

    /**
     * After the same stripping as isZSeriesCam, a sid that does not start with "001d94" makes this
     * true. The prefix check is case-sensitive.
     */
    private boolean isNotClimaxCam() {
        boolean isNotCimaxCam = false;
        String sid = getSid();
        if (sid != null) {
            sid = sid.replace("XF:", "").replace(":", "");
            if (!sid.startsWith("001d94")) {
                isNotCimaxCam = true;
            }
        }
        return isNotCimaxCam;
    }

    /**
     * Checks run in priority order and the first match wins: VDP gives 3; when the flavor asks for
     * it, a sid failing the isNotClimaxCam check gives 6; Z-series gives 2, R1 gives 4 and R3
     * gives 5. For example, an IP camera with an empty hwver on a gateway whose model does not
     * start with "Z", with that flavor check off, returns 4.
     */
    public int getCamType() {

        int RET_CAM_VDP = 3;
        int RET_CAM_ZSERIES = 2;
        int RET_CAM_R1 = 4;
        int RET_CAM_R3 = 5;
        int RET_CAM_NON_CLIMAX_TYPE = 6;

        // Stays -1 when no kind matches, such as for a device that is neither a VDP nor an IP
        // camera and does not match the Z-series test.
        int camType = -1;
        if (isVDPCam())                                                                 camType = RET_CAM_VDP;
        else if (FlavorFactory.getFlavorInstance().isCheckNonClimaxCam() && isNotClimaxCam()) camType = RET_CAM_NON_CLIMAX_TYPE;
        else if (isZSeriesCam())                                                        camType = RET_CAM_ZSERIES;
        else if (isR1IPcam())                                                           camType = RET_CAM_R1;
        else if (isR3Cam())                                                             camType = RET_CAM_R3;

        return camType;
    }


    /**
     * Both getters return new lists, so changes made by the caller do not reach the device's own
     * lists.
     */
    public ArrayList<String> getUPICName() { return new ArrayList<>(mUPICName); }

    public ArrayList<Character> getUPICType() { return new ArrayList<>(mUPICType); }

    public boolean isHWC_Device() {
        if(getType().equals(TYPE_DC)) {
            String sid = getSid();
            String firstToken = sid.split(":")[0];
        }
        return false;
    }

    /**
     * Returns the dbt15_mode string when it passes the numeric check. Otherwise it returns "0",
     * which includes the case where the key was absent, and logs each rejection.
     */
    public String isDBTmode() {
        if(Helper.isNonNegativeNumeric(mDBTmode)) {
            return mDBTmode;
        }else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone +
                    " mDBTmode is " + mDBTmode);
            return "0";
        }
    }
}
