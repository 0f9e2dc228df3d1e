/*
 * Configures one app flavor by overriding FlavorBase with fixed feature switches, an eight-digit
 * new-user value and the two service fragments. None of its methods consult the panel type, so its
 * answers do not change with the current panel.
 */
package com.garlenex.fourSecure.flavor;

import android.support.v4.app.Fragment;

import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicFragment;
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumFragment;

public class FlavorBPFlavor extends FlavorBase {

    @Override
    public boolean isShowInstallerPasscode() {
        return true;
    }

    @Override
    public boolean isShowNewUser() {
        return true;
    }


    @Override
    public int newUserDigits() {
        // Returns a fixed 8 in place of the base class value.
        return 8;
    }

    @Override
    public boolean isShowServiceAndPayment() {
        return true;
    }

    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }

    @Override
    public boolean isHideLockinAutomation() {
        return true;
    }

    @Override
    public boolean isFilterBlaupunktMotionDevice() {
        return true;
    }


    @Override
    public boolean isShowBlaupunktMasterCode() {
        return true;
    }

    @Override
    public boolean isShowBlaupunktFirstTimeRegistration() {
        return true;
    }

    @Override
    public boolean isShowGSMInfoInHomeTab() {
        return true;
    }

    @Override
    public Fragment getServiceBasicFragment() {
        // Both service fragment getters create a new fragment instance on every call.
        return ServiceBasicFragment.Companion.newInstance();
    }

    @Override
    public Fragment getServicePremiumFragment() {
        return ServicePremiumFragment.Companion.newInstance();
    }
}
