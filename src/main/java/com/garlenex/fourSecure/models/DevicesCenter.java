/*
 * Keeps one shared, in-memory list of panel devices and a matching list of camera wrappers, both
 * filled from the device-status REST command. Each requestDataUpdate variant first sets the merge
 * mode from the request body and then sends the command with one of the nested listeners. On a
 * successful reply the listener merges the data into the device list with
 * updateDevicesFromJsonResponse, resyncs the camera wrappers with getIPCamDevices, and then calls
 * back the caller. The predicates and the getter methods filter that same list by type string,
 * area, room or group. invalidateInstance stops the cameras, notifies the registered pager
 * adapters and drops the singleton, so the next getInstace call starts from empty lists.
 */
package com.garlenex.fourSecure.models;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a DataCenter.DataService: invalidateInstance and the two-argument and four-argument
 * requestDataUpdate methods are the overridden entry points.
 */
public class DevicesCenter implements DataCenter.DataService {
    
    
    
    /**
     * Single-method filter handed to Helper.filterList by getDevices(Predicate); the constants
     * below are the stock filters.
     */
    public interface Predicate<T> { boolean apply(T type); }
    /**
     * Each type predicate calls equals on the device's type string, so it needs a non-null type
     * and an exact, case-sensitive match.
     */
    public static final Predicate<Device> DCPredicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getType().equals("device_type.door_contact");}};
    /**
     * Covers the three infrared and outdoor camera types, which are separate from the two IP types
     * matched by IPCAMPredicate.
     */
    public static final Predicate<Device> IRCAMPredicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getType().equals("device_type.ir_camera") || device.getType().equals("device_type.ir_camcoder") || device.getType().equals("device_type.out_view");}};
    public static final Predicate<Device> BRPDPredicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getType().equals("device_type.brpd") || device.getType().equals("device_type.wtr");}};
    /**
     * getIPCamDevices uses this predicate to decide which devices get an IPCamDevice wrapper, so a
     * type added here also gets a camera wrapper and channels.
     */
    public static final Predicate<Device> IPCAMPredicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getType().equals("device_type.ipcam") || device.getType().equals("device_type.vdp");}};
    public static final Predicate<Device> HAPredicate = new Predicate<Device>() { public boolean apply(Device device) { return isHA_Device(device);}};
    /**
     * Keeps HA devices whose type is none of the five camera-like types named here.
     */
    public static final Predicate<Device> NonCameraHAPredicate = new Predicate<Device>() { public boolean apply(Device device) { return isHA_Device(device) && !device.getType().equals("device_type.ipcam") && !device.getType().equals("device_type.vdp") && !device.getType().equals("device_type.ir_camera") && !device.getType().equals("device_type.ir_camcoder")&& !device.getType().equals("device_type.out_view");}};
    /**
     * Matches every device that is not in either HA list, which includes cameras, door contacts
     * and any type string the switches do not list.
     */
    public static final Predicate<Device> SensorPredicate = new Predicate<Device>() { public boolean apply(Device device) { return !isHA_Device(device);}};
    public static final Predicate<Device> AllDevicesPredicate = new Predicate<Device>() { public boolean apply(Device device) { return true;}};
    /**
     * Works on camera wrappers rather than devices and reads the type from the wrapped Device,
     * matching the same two types as IPCAMPredicate.
     */
    public static final Predicate<IPCamDevice> AllCamerasPredicate = new Predicate<IPCamDevice>() { public boolean apply(IPCamDevice camera) { return camera.getDeviceData().getType().equals("device_type.ipcam") || camera.getDeviceData().getType().equals("device_type.vdp");}};
    
    /**
     * Area predicates compare the area string exactly, so an area stored as "01" or " 1" does not
     * match "1".
     */
    public static final Predicate<Device> Area1Predicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getArea().equals("1");}};
    public static final Predicate<Device> Area2Predicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getArea().equals("2");}};
    public static final Predicate<Device> Area3Predicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getArea().equals("3");}};
    public static final Predicate<Device> Area4Predicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getArea().equals("4");}};
    public static final Predicate<Device> Area5Predicate = new Predicate<Device>() { public boolean apply(Device device) { return device.getArea().equals("5");}};

    
    /**
     * A device counts as faulted whenever its fault status string is non-empty, whatever text it
     * holds.
     */
    public static final Predicate<Device> FaultDevicesPredicate = new Predicate<Device>() { public boolean apply(Device device) { return !device.getStatusFault().isEmpty();}};
    
    
    
    /**
     * ALL_DEVICES makes the merge a full sync that also removes missing devices; SPECIFIC_DEVICES
     * only replaces or appends the devices that are in the reply.
     */
    private enum GetStatusType {ALL_DEVICES,SPECIFIC_DEVICES}
    
    /**
     * Null until the first getInstace call, and reset to null by invalidateInstance.
     */
    private static DevicesCenter sDevicesCenter;
    /**
     * Written by every request method just before it builds its response listener. Each listener
     * copies the value into its own final field when it is built, so a later request that changes
     * this field does not change how an earlier reply is merged.
     */
    private GetStatusType mGetStatusType = GetStatusType.ALL_DEVICES;
    
    /**
     * The master list. getDevices() returns this same object, so a caller that edits the returned
     * list edits the shared state.
     */
    private ArrayList<Device> mDevices;
    /**
     * Wrappers kept in step with the IP-camera devices by getIPCamDevices; each wrapper's channels
     * are stopped with killChannels before it is dropped.
     */
    private ArrayList<IPCamDevice> mIpcamDevices;
    /**
     * Adapters are held through weak references so that registering does not keep them alive; they
     * are notified only from invalidateInstance.
     */
    private ArrayList<WeakReference<FragmentPagerAdapter>> mFragmentPagerAdapters;
    private ArrayList<WeakReference<FragmentStatePagerAdapter>> mFragmentStatePagerAdapters;
    
    private DevicesCenter() {
        mDevices = new ArrayList<>();
        mIpcamDevices = new ArrayList<>();
        mFragmentPagerAdapters = new ArrayList<>();
        mFragmentStatePagerAdapters = new ArrayList<>();
    }
    
    /**
     * Lazily builds the singleton; synchronized so that two threads calling at the same time get
     * the same instance. After invalidateInstance the next call builds a new, empty center, and
     * listeners already in flight call getInstace when their reply arrives, so they write into
     * that new instance.
     */
    public static synchronized DevicesCenter getInstace() {
        if (sDevicesCenter == null) {
            sDevicesCenter = new DevicesCenter();
        }
        return sDevicesCenter;
    }
    
    /**
     * The order matters here: camera channels are stopped and their status reset before the lists
     * are cleared, and the lists are emptied before the adapters are notified, so each adapter
     * reloads against empty data. Finally the singleton field is nulled; anyone still holding this
     * object can use it, but getInstace no longer returns it.
     */
    @Override
    public synchronized void invalidateInstance() {
        //clean up ipcam devices
        for (IPCamDevice IPCamDevice : mIpcamDevices) {
            IPCamDevice.mCurrentStatus = "";
            IPCamDevice.killChannels();
        }
        // Wrappers are dropped only after killChannels has run on each of them, so none is left
        // holding open channels.
        mIpcamDevices.clear();
        
        // devices list
        mDevices.clear();
        
        // Adapters whose referents have already been garbage collected give null and are skipped.
        // The reference list is then cleared, so each adapter has to register again with the next
        // instance.
        for (WeakReference<FragmentPagerAdapter> adapterRef : mFragmentPagerAdapters) {
            FragmentPagerAdapter adapter = adapterRef.get();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        mFragmentPagerAdapters.clear();
        
        for (WeakReference<FragmentStatePagerAdapter> adapterRef : mFragmentStatePagerAdapters) {
            FragmentStatePagerAdapter adapter = adapterRef.get();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        mFragmentStatePagerAdapters.clear();
        
        // singleton instance
        sDevicesCenter = null;
    }
    
    /**
     * Stops the channels but keeps the wrappers in mIpcamDevices, unlike invalidateInstance, so
     * later calls to getIPCamDevices return the same wrapper objects.
     */
    public synchronized void invalidateIPCams() {
        if (mIpcamDevices != null) {
            for (IPCamDevice IPCamDevice : mIpcamDevices) {
                IPCamDevice.killChannels();
            }
        }
    }
    
    
    /**
     * Returns the live list, not a copy; the merge code below calls this method and mutates what
     * it returns.
     */
    public ArrayList<Device> getDevices() {
        return mDevices;
    }
    
    /**
     * When the SXML version is 6 and the list is empty, a placeholder VDP device is added to the
     * shared list itself, not just to the result. It is added before filtering, whatever the
     * predicate, so a call with Area1Predicate still leaves the placeholder in mDevices. Example:
     * version 6, empty list, IPCAMPredicate gives a one-element list holding a vdp device with
     * area "0", zone "0", and the panel MAC id as its sid.
     */
    public ArrayList<Device> getDevices(Predicate<Device> predicate) {
        if(GlobalInfo.INSTANCE.getSXML_Version() == 6 && mDevices.size() == 0) {
            Device VDP = new Device(new JSONObject());
            VDP.setArea("0");
            VDP.setZone("0");
            VDP.setSid(GlobalInfo.INSTANCE.getSMacID());
            VDP.setName("VDP");
            VDP.setType("device_type.vdp");
            mDevices.add(VDP);
        }
        // Only the filtering is delegated; the placeholder insertion above has already changed
        // mDevices by this point.
        return Helper.filterList(mDevices, predicate);
    }
    
    /**
     * Linear scan that returns the first device with an equal sid, or null when none matches; a
     * device with a null sid makes the equals call throw.
     */
    public Device getDeviceBySID(String sid) {
        Device deviceBySID = null;
        for (Device device : mDevices) {
            if(device.getSid().equals(sid)) {
                deviceBySID = device;
                break;
            }
        }
        return deviceBySID;
    }
    
    /**
     * First device matching both area and zone, or null. getDeviceByZoneAndArea performs the same
     * lookup but takes its parameters in the reverse order.
     */
    public Device getDeviceByAreaZone(String area, String zone) {
        Device deviceByZONE = null;
        for (Device device : mDevices) {
            if(device.getArea().equals(area) && device.getZone().equals(zone)) {
                deviceByZONE = device;
                break;
            }
        }
        return deviceByZONE;
    }
    
    /**
     * Every call adds a new entry, so registering the same adapter twice makes invalidateInstance
     * notify it twice.
     */
    public void registerDatasetChangedForViewPagerAdapter(FragmentPagerAdapter adapter) {
        mFragmentPagerAdapters.add(new WeakReference<>(adapter));
    }
    
    public void registerDatasetChangedForViewPagerStateAdapter(FragmentStatePagerAdapter adapter) {
        mFragmentStatePagerAdapters.add(new WeakReference<>(adapter));
    }
    
    /**
     * Returns the first device in the given list whose sid equals the argument, or null; it is
     * used to look up devices held back while the user is interacting.
     */
    private Device getDeviceInAListBySID(String sid, ArrayList<Device> list){
        for(Device device : list){
            if(device.getSid().equals(sid))return device;
        }
        return null;
    }
    
    /**
     * Returns false when "data" is missing or is not an array, or when an element fails to parse,
     * and true otherwise. In ALL_DEVICES mode, with old list [A,B,C] and reply [B',D]: A and C are
     * removed giving [B], B' replaces B at index 0, and D is appended, giving [B',D]. Devices that
     * survive keep their old relative order, and new ones are appended in reply order.
     */
    private boolean updateDevicesFromJsonResponse(JSONObject jsonObject, GetStatusType type) {
        
        // 全装置状態取得
        JSONArray devices;
        try {
            // Reading "data" as an array throws instead of returning a value when the key is
            // absent or holds another type, so such a reply ends in the catch below.
            devices = jsonObject.getJSONArray("data");
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
            return false;
        }
        if(devices != null) {
            
            // Both maps are keyed by sid. If the reply holds two entries with the same sid, the
            // later one wins, but the map keeps the position where that sid was first inserted.
            if (type == GetStatusType.ALL_DEVICES) {
                Map<String, Device> newDevices = new LinkedHashMap<>();
                Map<String, Device> oldDevices = new LinkedHashMap<>();
                
                try {
                    // All elements are parsed before mDevices is touched, so a JSONException in
                    // this loop returns false and leaves the list exactly as it was.
                    for(int i = 0; i < devices.length(); i++){
                        Device device = new Device(devices.getJSONObject(i));
                        newDevices.put(device.getSid(), device);
                    }
                    
                    for (Device device : getDevices()) {
                        oldDevices.put(device.getSid(), device);
                    }
                    
                    // Removals run before the replacement pass, so the indexOf positions found
                    // below are positions in the already-pruned list.
                    for(String key: oldDevices.keySet()){
                        if(!newDevices.containsKey(key)){
                            getDevices().remove(oldDevices.get(key));
                        }
                    }
                    
                    // Walking newDevices in insertion order means unseen devices are appended in
                    // the same order as in the reply.
                    for(String key: newDevices.keySet()){
                        if(!oldDevices.containsKey(key)){
                            getDevices().add(newDevices.get(key));
                        }else{
                            // replace the old entry in place with the new one
                            int indexInOld = getDevices().indexOf(oldDevices.get(key));
                            // set swaps the new object into the old one's slot, so list positions,
                            // and any UI order built on them, stay stable across polls.
                            getDevices().set(indexInOld, newDevices.get(key));
                            
                        }
                        
                    }
                    
                    newDevices.clear();
                    oldDevices.clear();
                    
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                    return false;
                }
                
            } else {
                // 1. save the devices for user interacting
                ArrayList<Device> oldDevice = checkUserInteraction();
                // parsing the new device update
                for(int i = 0; i < devices.length(); i++){
                    // In this mode each element is applied as soon as it is parsed, so a
                    // JSONException at element i returns false with elements 0 to i-1 already
                    // merged. checkUserInteraction always returns an empty list, so the lookup
                    // below gives null and every element takes the replace-or-append path.
                    try {
                        JSONObject deviceJson = devices.getJSONObject(i);
                        if (deviceJson != null){
                            Device newDevice = new Device(deviceJson);
                            // if interaction, then cache old and skip update.
                            Device device = getDeviceInAListBySID(newDevice.getSid(), oldDevice);
                            // Example: list [A,B] and reply [B',X] give [A,B',X]. Devices missing
                            // from a partial reply are never removed.
                            if (device == null){
                                boolean hasFound = false;
                                int idx = 0;
                                // The index is counted by hand because the for-each loop gives no
                                // index. set does not change the list's size, and the loop breaks
                                // right after it, so the iteration is not disturbed.
                                for (Device olDevice: getDevices()) {
                                    if (olDevice.getSid().equals(newDevice.getSid())) {
                                        getDevices().set(idx, newDevice);
                                        hasFound = true;
                                        break;
                                    }
                                    idx++;
                                }
                                if (!hasFound) {
                                    getDevices().add(newDevice);
                                }
                            } else {
                                // The held-back device is appended at the end rather than put in
                                // place of an existing entry with the same sid.
                                getDevices().add(device);
                                LogUtils.INSTANCE.d("climax.4secure", device.getName() + " / " + device.getZone() + " is interacting, insert old device in polled list");
                            }
                        }
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                        return false;
                    }
                }
            }
            // The count is read through getInstace(), which is the current singleton and not
            // necessarily the instance that ran this merge.
            LogUtils.INSTANCE.d("climax.4secure", "parseGetDeviceStatusResponse " + DevicesCenter.getInstace().getDevices().size() + " devices");
            return true;
            
            
        } else {
            return false;
        }
    }
    
    
    /**
     * Sorts the list in place by area compared as case-insensitive text, so "10" sorts before "2".
     * Collections.sort is stable, so devices with the same area keep their current order.
     */
    private void sortByAreas(ArrayList<Device> deviceList) {
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return device1.getArea().compareToIgnoreCase(device2.getArea());
            }
        });
    }
    
    /**
     * Builds a new empty list on every call, so the size checks in the request methods always pass
     * and the held-back list in the partial merge is always empty.
     */
    private ArrayList<Device> checkUserInteraction() {
        return new ArrayList<>();
    }
    
    /**
     * Sends the request through the fragment with the progress-dialog flag set to true. Both
     * listeners keep a strong reference to the caller's listener, so it stays reachable until the
     * request completes.
     */
    @Override
    public void requestDataUpdate(JSONObject jsonBody, CommandFragment fragment, DataCenter.OnDataCenterUpdatedListener listener, boolean isJsonObject) {
        // 干渉が発生中
        if (checkUserInteraction().size() != 0) {
            // The request is dropped without any callback, so the caller's listener hears nothing
            // in this case.
            return;
        }
        
        // A null body is sent as an empty object, which selects the full-sync mode. A non-null
        // body is passed on as the same object.
        JSONObject sendData = (jsonBody == null ? new JSONObject() : jsonBody);
        // The response listener made next takes the mode of its own request. Any "deviceId" key
        // selects the partial mode, whatever its value.
        mGetStatusType = sendData.has("deviceId") ? GetStatusType.SPECIFIC_DEVICES : GetStatusType.ALL_DEVICES;
        // DeviceStatusResponseListener reads mGetStatusType in its field initializer while it is
        // being built here, which is why the mode has to be assigned on the line before.
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS(), GlobalInfo.INSTANCE.getSToken(), sendData, new DeviceStatusResponseListener(fragment, true, listener), new DeviceStatusErrorListener(fragment, true, listener), isJsonObject, null);
    }
    
    
    /**
     * Sends the request without a fragment. The caller's listener is held only through a weak
     * reference, so a listener that has been garbage collected gets no success or failure
     * callback.
     */
    @Override
    public void requestDataUpdate(JSONObject jsonBody, DataCenter.OnDataCenterUpdatedListener listener) {
        // 干渉が発生中
        if (checkUserInteraction().size() != 0) {
            // Returns silently, exactly as the fragment variant does.
            return;
        }
        
        Command command = new Command();
        
        JSONObject sendData = (jsonBody == null ? new JSONObject() : jsonBody);
        // Set before the listeners are built, for the same reason as in the fragment variant.
        mGetStatusType = sendData.has("deviceId") ? GetStatusType.SPECIFIC_DEVICES : GetStatusType.ALL_DEVICES;
        WeakReference<DataCenter.OnDataCenterUpdatedListener> weakReference = new WeakReference<>(listener);
        command.sendCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS(), GlobalInfo.INSTANCE.getSToken(), sendData, new DeviceStatusNoFragmentResponseListener(weakReference), new DeviceStatusNoFragmentErrorListener(weakReference), null);
    }
    
    /**
     * Same as the no-fragment request except for its response listener, which calls
     * onDataUpdatedSuccessfulForControl on success and gives no callback when the merge returns
     * false.
     */
    public void requestDataUpdateForControl(JSONObject jsonBody, DataCenter.OnDataCenterUpdatedListener listener) {
        // 干渉が発生中
        if (checkUserInteraction().size() != 0) {
            return;
        }
        
        Command command = new Command();
        
        JSONObject sendData = (jsonBody == null ? new JSONObject() : jsonBody);
        mGetStatusType = sendData.has("deviceId") ? GetStatusType.SPECIFIC_DEVICES : GetStatusType.ALL_DEVICES;
        WeakReference<DataCenter.OnDataCenterUpdatedListener> weakReference = new WeakReference<>(listener);
        // The error path reuses the ordinary no-fragment error listener, so a network error still
        // reaches onDataUpdatedFailed.
        command.sendCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS(), GlobalInfo.INSTANCE.getSToken(), sendData, new DeviceStatusNoFragmentResponseListenerForControl(weakReference), new DeviceStatusNoFragmentErrorListener(weakReference), null);
    }
    
    /**
     * Exact match against twenty controllable type strings. A switch on a null String throws a
     * NullPointerException, so a device with a null type fails here instead of returning false.
     */
    public static boolean isControllable_HA_Device(Device device) {
        switch (device.getType()) {
            case "device_type.dimmer":
            case "device_type.dimmer_meter":
            case "device_type.door_lock":
            case "device_type.hue":
            case "device_type.power_switch_meter":
            case "device_type.power_switch_sensor":
            case "device_type.radiator":
            case "device_type.shutter":
            case "device_type.switch":
            case "device_type.thermostat":
            case "device_type.upic":
            case "device_type.window_covering":
            case "device_type.wss":
            case "device_type.dido50":
            case "device_type.dio52_do":
            case "device_type.dio52_di":
            case "device_type.taiseia_hvac":
            case "device_type.scs":
            case "device_type.vcm":
            case "device_type.dbt":
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Exact match against seven measuring-only types; none of them appears in the controllable
     * list, so the two lists do not overlap.
     */
    public static boolean isSensor_HA_Device(Device device) {
        switch (device.getType()) {
            case "device_type.temperature_sensor":
            case "device_type.light_meter":
            case "device_type.room_sensor":
            case "device_type.power_meter":
            case "device_type.aqs":
            case "device_type.lmht":
            case "device_type.co2_detector":
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Union of the two lists above; any other type, including cameras and unknown strings, counts
     * as a sensor for SensorPredicate and is left out of the HA getters.
     */
    public static boolean isHA_Device(Device device) {
        return isControllable_HA_Device(device) || isSensor_HA_Device(device);
    }
    
    /**
     * Candidates are power switches, dio52_do and vcm. The method returns the candidates that are
     * not yet in groupID, for example to offer devices to add to a group. Example with groupID
     * "3": a device with group IDs "1,3" is left out, "1,4" is kept, and a null list is kept. An
     * empty groupID keeps every candidate.
     */
    public ArrayList<Device> getGroup_Switches(String groupID)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.power_switch_meter":
                case "device_type.power_switch_sensor":
                case "device_type.dio52_do":
                case "device_type.vcm":
                    filter = true;
                    break;
            }
            // A dio52_do device is kept only when its mode is "1" or "2"; in any other mode it is
            // dropped even though the switch above matched it.
            if (device.getType().equals("device_type.dio52_do")) {
                String dev_mode = device.getDIO52Mode();
                if (!(dev_mode.equals("1") || dev_mode.equals("2"))) filter = false;
            }

            if (filter) {
                // "".equals(groupID) is false for null, so a null groupID takes the membership
                // branch, matches no entry, and keeps every candidate.
                if (!"".equals(groupID)){
                    String groupIDs = device.getGroupID();
                    Boolean inGroup = false;

                    if (groupIDs != null){
                        // The split does not trim, so a stored "1, 3" yields " 3", which does not
                        // equal "3", and the device is treated as outside group 3.
                        String[] groupIDArray = groupIDs.split(",");
                        for (int i = 0; i < groupIDArray.length; i++){
                            String groupID_Single = groupIDArray[i];
                            if (groupID_Single.equals(groupID)) {
                                inGroup = true;
                                break;
                            }
                        }

                        if (!inGroup){
                            devices.add(device);
                        }
                    } else {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Same exclusion logic as getGroup_Switches, applied to dimmer, dimmer_meter and hue devices,
     * with no mode check.
     */
    public ArrayList<Device> getGroup_Dimmers(String groupID)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.dimmer":
                case "device_type.dimmer_meter":
                case "device_type.hue":
                    filter = true;
                    break;
                default:
                    break;
            }
            if (filter) {
                if (groupID != ""){
                    String groupIDs = device.getGroupID();
                    Boolean inGroup = false;

                    if (groupIDs != null){
                        String[] groupIDArray = groupIDs.split(",");
                        for (int i = 0; i < groupIDArray.length; i++){
                            String groupID_Single = groupIDArray[i];
                            if (groupID_Single.equals(groupID)) {
                                inGroup = true;
                                break;
                            }
                        }

                        if (!inGroup){
                            devices.add(device);
                        }
                    } else {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Same exclusion logic, limited to hue devices; hue devices are also candidates in
     * getGroup_Dimmers.
     */
    public ArrayList<Device> getGroup_Hues(String groupID)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.hue":
                    filter = true;
                    break;
            }
            if (filter) {
                if (groupID != ""){
                    String groupIDs = device.getGroupID();
                    Boolean inGroup = false;

                    if (groupIDs != null){
                        String[] groupIDArray = groupIDs.split(",");
                        for (int i = 0; i < groupIDArray.length; i++){
                            String groupID_Single = groupIDArray[i];
                            if (groupID_Single.equals(groupID)) {
                                inGroup = true;
                                break;
                            }
                        }

                        if (!inGroup){
                            devices.add(device);
                        }
                    } else {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Same exclusion logic, limited to shutter devices; window_covering is not included.
     */
    public ArrayList<Device> getGroup_Shutters(String groupID)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.shutter":
                    filter = true;
                    break;
            }
            if (filter) {
                if (groupID != ""){
                    String groupIDs = device.getGroupID();
                    Boolean inGroup = false;

                    if (groupIDs != null){
                        String[] groupIDArray = groupIDs.split(",");
                        for (int i = 0; i < groupIDArray.length; i++){
                            String groupID_Single = groupIDArray[i];
                            if (groupID_Single.equals(groupID)) {
                                inGroup = true;
                                break;
                            }
                        }

                        if (!inGroup){
                            devices.add(device);
                        }
                    } else {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Same exclusion logic, limited to radiator devices.
     */
    public ArrayList<Device> getGroup_Radiators(String groupID)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.radiator":
                    filter = true;
                    break;
            }
            if (filter) {
                if (groupID != ""){
                    String groupIDs = device.getGroupID();
                    Boolean inGroup = false;

                    if (groupIDs != null){
                        String[] groupIDArray = groupIDs.split(",");
                        for (int i = 0; i < groupIDArray.length; i++){
                            String groupID_Single = groupIDArray[i];
                            if (groupID_Single.equals(groupID)) {
                                inGroup = true;
                                break;
                            }
                        }

                        if (!inGroup){
                            devices.add(device);
                        }
                    } else {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Same exclusion logic, limited to thermostat devices; taiseia_hvac is not included even
     * though getHA_HVACs lists it.
     */
    public ArrayList<Device> getGroup_Thermostats(String groupID)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.thermostat":
                    filter = true;
                    break;
            }
            if (filter) {
                if (groupID != ""){
                    String groupIDs = device.getGroupID();
                    Boolean inGroup = false;

                    if (groupIDs != null){
                        String[] groupIDArray = groupIDs.split(",");
                        for (int i = 0; i < groupIDArray.length; i++){
                            String groupID_Single = groupIDArray[i];
                            if (groupID_Single.equals(groupID)) {
                                inGroup = true;
                                break;
                            }
                        }

                        if (!inGroup){
                            devices.add(device);
                        }
                    } else {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }
    
    /**
     * Thirteen types with no group or mode filter. Unlike getGroup_Switches, this includes
     * dio52_di and every dio52_do device whatever its mode.
     */
    public ArrayList<Device> getHA_Switches() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.dimmer":
                case "device_type.dimmer_meter":
                case "device_type.power_switch_meter":
                case "device_type.power_switch_sensor":
                case "device_type.shutter":
                case "device_type.window_covering":
                case "device_type.wss":
                case "device_type.hue":
                case "device_type.dido50":
                case "device_type.dio52_do":
                case "device_type.dio52_di":
                case "device_type.scs":
                case "device_type.vcm":
                    filter = true;
                    break;
            }
            if (filter) {
                devices.add(device);
            }
        }
        
        return devices;
    }
    
    /**
     * Returns every door_lock device in list order.
     */
    public ArrayList<Device> getHA_Locks() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.door_lock":
                    filter = true;
                    break;
            }
            if (filter) {
                devices.add(device);
            }
        }
        
        return devices;
    }
    
    
    /**
     * Thermostats, radiators and taiseia_hvac devices, in list order.
     */
    public ArrayList<Device> getHA_HVACs() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.thermostat":
                case "device_type.radiator":
                case "device_type.taiseia_hvac":
                    filter = true;
                    break;
            }
            if (filter) {
                devices.add(device);
            }
        }
        
        return devices;
    }
    
    /**
     * HA devices whose type is not in the fifteen cases above. What remains is switch, dio52_do,
     * dio52_di, taiseia_hvac, dbt and all seven sensor types, so dio52 and taiseia_hvac devices
     * show up both here and in getHA_Switches or getHA_HVACs.
     */
    public ArrayList<Device> getHA_Others() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device: mDevices) {
            boolean filter = false;
            switch (device.getType()){
                case "device_type.thermostat":
                case "device_type.radiator":
                case "device_type.door_lock":
                case "device_type.dimmer":
                case "device_type.dimmer_meter":
                case "device_type.power_switch_meter":
                case "device_type.power_switch_sensor":
                case "device_type.shutter":
                case "device_type.window_covering":
                case "device_type.wss":
                case "device_type.upic":
                case "device_type.hue":
                case "device_type.dido50":
                case "device_type.scs":
                case "device_type.vcm":
                    break;
                default:
                    if (isHA_Device(device))
                        filter = true;
                    break;
            }
            if (filter) {
                devices.add(device);
            }
        }
        
        return devices;
    }
    
    /**
     * Same lookup as getDeviceByAreaZone but with zone first; swapping the arguments silently
     * searches for the wrong device.
     */
    public Device getDeviceByZoneAndArea(String zone, String AreaIndex) {
        Device dev = null;
    
        for (Device device : mDevices) {
            if (device.getZone().equals(zone) && device.getArea().equals(AreaIndex)) {
                dev = device;
                break;
            }
        }
    
        return dev;
    }
    
    /**
     * Devices with a null room ID are skipped; a null argument matches nothing, because
     * equals(null) is false.
     */
    public ArrayList<Device> getDevicesByRoomID(String RoomID) {
        ArrayList<Device> Devices = new ArrayList<>();
    
        for (Device device : getDevices()) {
            if (device.getRoomID() != null && device.getRoomID().equals(RoomID)) {
                Devices.add(device);
            }
        }
    
        return Devices;
    }
    
    /**
     * Matches an exact entry in the comma-separated list. The break keeps a device from being
     * added twice when its list repeats an ID, such as "2,2".
     */
    public ArrayList<Device> getDevicesByGroupID(String GroupID) {
        ArrayList<Device> Devices = new ArrayList<>();
    
        for (Device device : getDevices()) {
            String groupIDs = device.getGroupID();
            if (groupIDs != null) {
                String[] groupIDArray = groupIDs.split(",");
                for (int i = 0; i < groupIDArray.length; i++) {
                    String RealGroupID = groupIDArray[i];
                    if (RealGroupID.equals(GroupID)) {
                        Devices.add(device);
                        break;
                    }
                }
            }
        }
    
        return Devices;
    }
    
    /**
     * Null areas are skipped here, unlike the area predicates, which would throw on them.
     */
    public ArrayList<Device> getDevicesByArea(String areaIx) {
        ArrayList<Device> Devices = new ArrayList<>();
    
        for (Device device : getDevices()) {
            if (device.getArea() != null && device.getArea().equals(areaIx)) {
                Devices.add(device);
            }
        }
    
        return Devices;
    }
    
    /**
     * Null types are skipped, so this lookup does not throw where the type predicates and switches
     * would.
     */
    public ArrayList<Device> getDevicesByType(String type) {
        ArrayList<Device> Devices = new ArrayList<>();
    
        for (Device device : getDevices()) {
            if (device.getType() != null && device.getType().equals(type)) {
                Devices.add(device);
            }
        }
    
        return Devices;
    }
    
    /**
     * Only a null room ID counts as "no room"; an empty string counts as a room, so such devices
     * are left out.
     */
    public ArrayList<Device> getNonRoomDevices() {
        ArrayList<Device> Devices = new ArrayList<>();
    
        for (Device device : getDevices()) {
            if (device.getRoomID() == null && isHA_Device(device)) {
                Devices.add(device);
            }
        }
    
        return Devices;
    }

    
      /**
       * Brings the wrappers in line with the current IP-camera devices and returns the live
       * wrapper list. Example: wrappers [A,B] and devices [B,C] mean A's channels are stopped and
       * A removed, giving [B], then C is wrapped and appended, giving [B,C]. Because it calls
       * getDevices(IPCAMPredicate), on version 6 with an empty list it also inserts the
       * placeholder VDP.
       */
      public ArrayList<IPCamDevice> getIPCamDevices() {
          ArrayList<Device> newListIPCams = getInstace().getDevices(IPCAMPredicate);
          
          ArrayList<IPCamDevice> ipcamForDeletion = new ArrayList<>();
          
          // for delete. if they are gone from new list of ipcam, but exist in old list of ipcam list
          for(int i=0; i<mIpcamDevices.size(); ++i){
              IPCamDevice IPCamDevice = mIpcamDevices.get(i);
              Device device = containsDevice(newListIPCams, IPCamDevice.getDeviceData().getSid());
              if(device==null){
                  ipcamForDeletion.add(IPCamDevice);
              }
          }
        
          // for delete. just destroy that channels and remove that device from ipcam list
          for(IPCamDevice IPCamDevice : ipcamForDeletion){
              IPCamDevice.killChannels();
              mIpcamDevices.remove(IPCamDevice);
              LogUtils.INSTANCE.w("climax.4secure", "[IPCAM] delete no longer existed ipcam: zone"+ IPCamDevice.getDeviceData().getZone());
          }
          
          
          //for update. Add if devices not exist and update details
          for(int j=0; j<newListIPCams.size(); ++j){
              Device device = newListIPCams.get(j);
              IPCamDevice IPCamDevice  = containsIPCamDevice(mIpcamDevices, device.getSid());
              if(IPCamDevice==null){
                  mIpcamDevices.add(new IPCamDevice(device));
              }else{
                  // just update ip cam device details if something changed
                  if(!IPCamDevice.getDeviceData().getName().equals(device.getName())){
                      IPCamDevice.getDeviceData().setName(device.getName());
                  }
                  if(!IPCamDevice.getDeviceData().getArea().equals(device.getArea())){
                      IPCamDevice.getDeviceData().setArea(device.getArea());
                  }
                  if(!IPCamDevice.getDeviceData().getZone().equals(device.getZone())){
                      IPCamDevice.getDeviceData().setZone(device.getZone());
                  }
              }
          }
          
          // collects one camera by sid; the list is not used afterwards
          ArrayList<IPCamDevice> groupingIPCAM = new ArrayList<>();
          if(mIpcamDevices.size()>0){
              groupingIPCAM.add(containsIPCamDevice(mIpcamDevices, "XF:001d94046c7d"));
          }
          
         return mIpcamDevices;
    }
    
    
    /**
     * Each lookup first runs a full camera resync, which can stop and remove wrappers, and then
     * returns the first wrapper with an equal sid, or null.
     */
    public IPCamDevice getCamDeviceBySid(String sid) {
        IPCamDevice cam = null;
        
        for(IPCamDevice camera: getIPCamDevices()){
            if(camera.getDeviceData().getSid().equals(sid)){
                return camera;
            }
        }
        
        return cam;
    }

  
    /**
     * Returns the first wrapper whose wrapped Device has an equal sid, or null.
     */
    private IPCamDevice containsIPCamDevice(ArrayList<IPCamDevice> sourceList, String sid){
        for(IPCamDevice device: sourceList){
            if(device.getDeviceData().getSid().equals(sid)){
                return device;
            }
        }
        return null;
    }
    
    /**
     * Returns the first device with an equal sid, or null; getIPCamDevices uses it to detect
     * wrappers whose camera is gone.
     */
    private Device containsDevice(ArrayList<Device> sourceList, String sid){
        for(Device device: sourceList){
            if(device.getSid().equals(sid)){
                return device;
            }
        }
        return null;
    }
    
    
    /**
     * On a network error it calls onDataUpdatedFailed only if the weakly held listener is still
     * reachable; otherwise the error is dropped.
     */
    private static class DeviceStatusNoFragmentErrorListener implements Response.ErrorListener {
        private WeakReference<DataCenter.OnDataCenterUpdatedListener> mListenerWeakReference;
        
        public DeviceStatusNoFragmentErrorListener(WeakReference<DataCenter.OnDataCenterUpdatedListener> weakReference) {
            mListenerWeakReference = weakReference;
        }
        
        @Override
        public void onErrorResponse(VolleyError error) {
            DataCenter.OnDataCenterUpdatedListener listener = mListenerWeakReference.get();
            if (listener != null) listener.onDataUpdatedFailed();
        }
    }
    
    /**
     * Reply handler for requestDataUpdateForControl. The merge runs even when the listener has
     * been collected, because it is evaluated before the null check; the camera resync and the
     * callback run only when the merge succeeds and the listener is alive. A merge that returns
     * false gives no callback at all.
     */
    private static class DeviceStatusNoFragmentResponseListenerForControl implements Response.Listener<JSONObject> {
        /**
         * Captures the mode from the singleton when the listener is built, which is right after
         * the request method has set it.
         */
        private final GetStatusType mType = getInstace().mGetStatusType;
        private WeakReference<DataCenter.OnDataCenterUpdatedListener> mListenerWeakReference;
        
        public DeviceStatusNoFragmentResponseListenerForControl(WeakReference<DataCenter.OnDataCenterUpdatedListener> weakReference) {
            mListenerWeakReference = weakReference;
        }
        
        @Override
        public void onResponse(JSONObject response) {
            // The result of this check alone decides whether the reply is merged; an unsuccessful
            // reply never touches the device list.
            boolean successful = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            DataCenter.OnDataCenterUpdatedListener listener = mListenerWeakReference.get();
            
            if (successful) {
                if (getInstace().updateDevicesFromJsonResponse(response, mType) && listener != null) {
                    getInstace().getIPCamDevices();
                    listener.onDataUpdatedSuccessfulForControl();
                }
            } else {
                if (listener != null) listener.onDataUpdatedFailed();
            }
        }
    }
    
    /**
     * Same flow as the control variant, except that a merge returning false is reported as
     * onDataUpdatedFailed, provided the listener is still reachable.
     */
    private static class DeviceStatusNoFragmentResponseListener implements Response.Listener<JSONObject> {
        private final GetStatusType mType = getInstace().mGetStatusType;
        
        private WeakReference<DataCenter.OnDataCenterUpdatedListener> mListenerWeakReference;
        
        public DeviceStatusNoFragmentResponseListener(WeakReference<DataCenter.OnDataCenterUpdatedListener> weakReference) {
            mListenerWeakReference = weakReference;
        }
        
        @Override
        public void onResponse(JSONObject jsonObject) {
            boolean successful = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject);
            DataCenter.OnDataCenterUpdatedListener listener = mListenerWeakReference.get();
            
            if (successful) {
                // The && short-circuits after the merge, so the device list is updated even when
                // no listener remains to hear about it.
                if (getInstace().updateDevicesFromJsonResponse(jsonObject, mType) && listener != null) {
                    getInstace().getIPCamDevices();
                    listener.onDataUpdatedSuccessful();
                } else if (listener != null) {
                    listener.onDataUpdatedFailed();
                }
            } else {
                if (listener != null) listener.onDataUpdatedFailed();
            }
        }
    }
    
    /**
     * Fragment-side error handler. Its superclass is given the device-status command, and
     * onErrorExecute passes the failure on to the caller's listener.
     */
    private static class DeviceStatusErrorListener extends VolleyErrorListener {
        
        /**
         * This field holds a strong reference to the listener, unlike the no-fragment listeners.
         */
        private DataCenter.OnDataCenterUpdatedListener mListener;
        
        public DeviceStatusErrorListener(CommandFragment commandFragmentTemplate, boolean isProgressDialog, DataCenter.OnDataCenterUpdatedListener listener) {
            super(commandFragmentTemplate, isProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS());
            mListener = listener;
        }
        
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment cmdTemplate) {
            if (mListener != null) mListener.onDataUpdatedFailed();
        }
    }
    
    /**
     * Fragment-side counterpart of DeviceStatusNoFragmentResponseListener, with the same merge,
     * resync and callback order, but it holds the caller's listener strongly.
     */
    private static class DeviceStatusResponseListener extends VolleyResponseListener {
        /**
         * Takes its mode from the singleton while requestDataUpdate builds it, right after the
         * mode has been assigned there.
         */
        private final GetStatusType mType = getInstace().mGetStatusType;
        
        private DataCenter.OnDataCenterUpdatedListener mListener;
        
        public DeviceStatusResponseListener(CommandFragment commandFragmentTemplate, boolean isProgressDialog, DataCenter.OnDataCenterUpdatedListener listener) {
            super(commandFragmentTemplate, isProgressDialog);
            mListener = listener;
        }
        
        @Override
        public void onResponseExecute(JSONObject jsonObject, CommandFragment cmdTemplate) {
            boolean successful = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject);
            
            if (successful) {
                // A reply that passes the check but fails to parse is reported as a failure. The
                // camera resync runs only after a successful merge and only when a listener is
                // set.
                if (getInstace().updateDevicesFromJsonResponse(jsonObject, mType) && mListener != null) {
                    getInstace().getIPCamDevices();
                    mListener.onDataUpdatedSuccessful();
                } else if (mListener != null) {
                    mListener.onDataUpdatedFailed();
                }
            } else {
                if (mListener != null) mListener.onDataUpdatedFailed();
            }
        }
    }
    
}
