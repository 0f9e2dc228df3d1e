/*
 * Configures a leaner build flavor as a FlavorBase subclass: it turns off SMS, the automation tab
 * and device status in the security tab, and sets PIN-code behaviour through a check type, a digit
 * count and a layout.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorSecu24Flavor extends FlavorBase {
    public boolean isEnableIncomingCalltoggle() {
        return false;
    }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin(){
        return RegisterUserActivity.RegisterType.PANEL;
    }

    public boolean isShowDeviceStatusInSecurityTab(){
        return false;
    }

    @Override
    public boolean isShowSMS() {
        return false;
    }

    @Override
    public boolean isShowAutomationTab() {
        return false;
    }

    @Override
    public int pinCodeCheckType() {
        return 0;
    }

    /**
     * PIN codes for this flavor are six digits long.
     */
    @Override
    public int pincodeDigits(){
        return 6;
    }

    @Override
    public int pinCodeLayoutResourceID() {
        return R.layout.fragment_pin_code_2;
    }

    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }

}
