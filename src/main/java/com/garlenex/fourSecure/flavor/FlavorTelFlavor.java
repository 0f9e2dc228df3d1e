/*
 * Configures another build flavor as a FlavorBase subclass, switching on QR-code setup, the Wi-Fi
 * wizard, geofencing and IP-to-domain replacement, and hiding the R3 QR code.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.models.wifi_setup_item;

import java.util.ArrayList;

public class FlavorTelFlavor extends FlavorBase {
    /**
     * Offers only the VDP setup item, in a new list on each call.
     */
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        ArrayList<wifi_setup_item> items = new ArrayList<>();
        wifi_setup_item item_setup_type = new wifi_setup_item();
        item_setup_type.setNType(Constants.WIFI_SETUP_ITEM_VDP);
        items.add(item_setup_type);
        return items;
    }

    public boolean isHideR3QRcode() {
        return true;
    }

    public boolean isReplaceIPtoDomain() {
        return true;
    }

    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isShowWifiWizard() {
        return true;
    }

    public boolean isSupportGeofencing() {
        return true;
    }
}
