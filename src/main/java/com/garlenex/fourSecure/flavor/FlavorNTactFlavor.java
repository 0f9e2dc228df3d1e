package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.register.CountryCode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The build's flavor: registration and the user's settings show the phone number under a locked US
 * country code, the time zone, the panel location and the full name, all required; service plan
 * levels basic, premium and premium plus.
 */
public class FlavorNTactFlavor extends FlavorBase {

    @Override
    public boolean isShowPhoneNumber_ntact() {
        return true;
    }

    @Override
    public CountryCode getLockCountryCode() {
        return CountryCode.UnitedStates;
    }

    @Override
    public boolean isShowTimeZone() {
        return true;
    }

    @Override
    public boolean isShowPanelLocation() {
        return true;
    }

    @Override
    public boolean isShowFullName() {
        return true;
    }

    @Override
    public ArrayList<Integer> getRequireCheckingResId() {
        return new ArrayList<>(Arrays.asList(
                R.id.first_name_text_field,
                R.id.last_name_text_field,
                R.id.phone_number_text_field,
                R.id.account_no_editText,
                R.id.time_zone_spinner,
                R.id.address_text_field,
                R.id.city_text_field,
                R.id.state_spinner,
                R.id.zip_code_text_field));
    }

    @Override
    public boolean isEnableServicePlanLevel() {
        return true;
    }

    /**
     * 0 -> 1 (basic), 1 -> 2 (premium), 2 -> 3 (premium plus), 3 -> 4 (a plan without SMS
     * reports).
     */
    @Override
    public int mapVoucherLevelToCustomizeLevel(int voucherLevel) {
        switch (voucherLevel) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 0:
            default:
                return 1;
        }
    }

    @Override
    public ArrayList<Integer> getVoucherLevel() {
        return new ArrayList<>(Arrays.asList(1, 2, 3));
    }
}
