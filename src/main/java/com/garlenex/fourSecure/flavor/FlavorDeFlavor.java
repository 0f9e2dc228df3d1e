/*
 * Variant that keeps the base defaults except for these overrides: incoming-call toggle off, IP
 * replaced by domain, pin check type 0, the second pin layout and six pin digits.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorDeFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isEnableIncomingCalltoggle() { return false; }

    @Override
    public boolean isReplaceIPtoDomain() { return true; }

    @Override
    public boolean isShowSMS() { return false; }

    @Override
    public int pinCodeCheckType() { return 0; }

    @Override
    public int pinCodeLayoutResourceID() {return R.layout.fragment_pin_code_2;}

    @Override
    public int pincodeDigits() {return 6;}
}
