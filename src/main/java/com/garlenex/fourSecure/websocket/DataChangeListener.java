/*
 * Holds callback registries keyed by a caller tag, from, for the different kinds of live update.
 * Device-status and mode-change callbacks are DataCenter.OnDataCenterUpdatedListener maps, and
 * event-report callbacks are OnDataChangeListener. Each from holds at most one listener per kind,
 * and registering again replaces the earlier one. Types that a method does not store for are
 * accepted and ignored. WebsocketReceiver extends this class and reads these maps when it
 * dispatches messages.
 */
package com.garlenex.fourSecure.websocket;

import com.garlenex.fourSecure.models.DataCenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class DataChangeListener {
    public static final String DATA_TYPE_ALARM        = "ALARM";        // alarm
    public static final String DATA_TYPE_DAVICE_STATUS= "DEVICE_STATUS";// device update
    public static final String DATA_TYPE_MODE_CHANGE  = "MODE_CHANGE";  // panel status update(mode change)
    public static final String DATA_TYPE_PANEL_ONLINE = "PANEL_ONLINE";
    public static final String DATA_TYPE_REPORT       = "REPORT";       // event report
    /**
     * A source-only marker annotation with no members; it documents the expected string constants
     * but does not restrict what callers pass.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType {}

    // devices center live updater
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mDevicesStatusListener = new HashMap<>();
    // mode change live updater
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mModeChangeListener = new HashMap<>();
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mEventReportListener = null;
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mEventAlarmListener = null;
    /**
     * Report listeners, keyed by from.
     */
    protected HashMap<String, OnDataChangeListener> mEventDataChangeListener = new HashMap<>();

    /**
     * Recreates either map if it is null, and ignores a null listener. Only device-status and
     * mode-change registrations are stored. For example, registering "home" twice for
     * DEVICE_STATUS keeps only the second listener. A null type throws NullPointerException in the
     * switch.
     */
    public void setOnDataChangeListener(@DataType String type, String from, DataCenter.OnDataCenterUpdatedListener listener) {
        if(mDevicesStatusListener == null)
            mDevicesStatusListener = new HashMap<>();
        if(mModeChangeListener == null)
            mModeChangeListener = new HashMap<>();
        if(listener == null)
            return;

        switch (type) {
            case DATA_TYPE_ALARM: {

                break;
            }
            case DATA_TYPE_DAVICE_STATUS: {
                if(mDevicesStatusListener.containsKey(from))
                    mDevicesStatusListener.remove(from);

                mDevicesStatusListener.put(from, listener);
                break;
            }
            case DATA_TYPE_MODE_CHANGE: {
                if(mModeChangeListener.containsKey(from))
                    mModeChangeListener.remove(from);

                mModeChangeListener.put(from, listener);
                break;
            }
            case DATA_TYPE_PANEL_ONLINE: {
                break;
            }
            case DATA_TYPE_REPORT: {
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only REPORT registrations are stored; every other type is ignored.
     */
    public void setOnDataChangeListener(@DataType String type, String from, OnDataChangeListener listener) {
        if(listener == null)
            return;

        switch (type) {
            case DATA_TYPE_ALARM: {

                break;
            }
            case DATA_TYPE_DAVICE_STATUS: {
                break;
            }
            case DATA_TYPE_MODE_CHANGE: {
                break;
            }
            case DATA_TYPE_PANEL_ONLINE: {
                break;
            }
            case DATA_TYPE_REPORT: {
                if(mEventDataChangeListener.containsKey(from))
                    mEventDataChangeListener.remove(from);

                mEventDataChangeListener.put(from, listener);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears only the device-status map; mode-change and report listeners stay registered.
     */
    public void removeAllListener(){
        if(mDevicesStatusListener != null){
            mDevicesStatusListener.clear();
        }
    }
    /**
     * Only device-status listeners can be removed this way; other types, or a from that was never
     * registered, do nothing.
     */
    public void removeOnDataChangeListener(@DataType String type, String from) {
        switch (type) {
            case DATA_TYPE_ALARM: {

                break;
            }
            case DATA_TYPE_DAVICE_STATUS: {

                if(mDevicesStatusListener != null) {
                    if(mDevicesStatusListener.containsKey(from))
                        mDevicesStatusListener.remove(from);
                }
                break;
            }
            case DATA_TYPE_MODE_CHANGE: {
                break;
            }
            case DATA_TYPE_PANEL_ONLINE: {
                break;
            }
            case DATA_TYPE_REPORT: {
                break;
            }
            default: {
                break;
            }
        }
    }
}
