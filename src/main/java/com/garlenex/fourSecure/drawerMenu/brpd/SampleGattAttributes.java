package com.garlenex.fourSecure.drawerMenu.brpd;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics a BRPD offers, keyed by UUID string.
 */
public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<>();
    public static final String BRPD_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String BRPD_NOTIFY = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        attributes.put(BRPD_SERVICE, "BRPD Service");
        attributes.put(BRPD_NOTIFY, "BRPD Notify");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    /**
     * The name of a known UUID, else defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
