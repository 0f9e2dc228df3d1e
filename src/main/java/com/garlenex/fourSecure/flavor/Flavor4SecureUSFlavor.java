/*
 * Sets the feature switches for one app flavor by overriding FlavorBase; its overrides match those
 * of Flavor4SecureEUFlavor. It registers by panel before login and turns on a fixed set of
 * features. Several more are gated on the static Panel.Companion.isZXPanel, read at call time. The
 * panel-management methods derive from isEnableSingleAccountMultiplePanels, which is fixed to
 * true.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4SecureUSFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowNewUser() {
        return true;
    }

    @Override
    public boolean isEnableSingleAccountMultiplePanels() {
        return true;
    }

    @Override
    public boolean isShowInstallerPasscode() {
        return true;
    }

    @Override
    public boolean isEnableMotionDetected() {
        return true;
    }

    @Override
    public boolean isSupportGeofencing() {
        return true;
    }

    @Override
    public boolean isShowWifiWizard() {
        return true;
    }

    @Override
    public boolean isShowVDP() {
        return true;
    }

    @Override
    public boolean isEnableServicePlanLevel() {
        return true;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isSupportZXRegistration() {
        return true;
    }

    @Override
    public boolean isSupportOneTimeBypass() {
        return true;
    }

    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }


    // *************************************************************
    //                     Force Restrict
    // *************************************************************
    public boolean isShowFingerprint() {
        // Returns false whether or not the panel is ZX, so fingerprint is off for this flavor.
        if (Panel.Companion.isZXPanel()) {
            return false;
        }
        return false;
    }

    public boolean isShowAreaType() {
        // Area types show only when the base class allows them and the current panel is not ZX.
        if (super.isShowAreaType() == false || Panel.Companion.isZXPanel()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isSupportModeChange() {
        if (Panel.Companion.isZXPanel()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isShowPanelNameAtSettings() {
        // isEnableSingleAccountMultiplePanels returns true here, so this yields true unless a
        // subclass overrides that switch. isShowPanelManagement and isHideAccountList follow the
        // same switch, the former inverted.
        if (isEnableSingleAccountMultiplePanels()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isShowPanelManagement() {
        if (isEnableSingleAccountMultiplePanels()) {
            return false;
        } else {
            return true;
        }
    }


    public boolean isShowCode() {
        if (Panel.Companion.isZXPanel()) {
            return false;
        } else {
            return true;
        }
    }


    public boolean isShowDeviceBypass() {
        // Device bypass and code display are both withheld only for ZX panels.
        if (Panel.Companion.isZXPanel()) {
            return false;
        } else {
            return true;
        }
    }


    public boolean isHideAccountList() {
        if (isEnableSingleAccountMultiplePanels()) {
            return true;
        } else {
            return false;
        }
    }

}
