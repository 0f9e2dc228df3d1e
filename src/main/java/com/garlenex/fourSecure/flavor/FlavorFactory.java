/*
 * Creates, on the first request, the single flavor object that decides this build's
 * variant-specific behaviour. Its class is picked by the flavor name compiled into BuildConfig.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.BuildConfig;

/**
 * Gives the flavor of this build, chosen once by BuildConfig.FLAVOR; an unknown name keeps the
 * base defaults.
 */
public class FlavorFactory {

    /**
     * Null until the first call to getFlavorInstance.
     */
    private static FlavorBase sFlavorInstance;

    /**
     * Synchronized so that concurrent first calls create one instance. Every later call returns
     * that same object.
     */
    public static synchronized FlavorBase getFlavorInstance() {
        if (sFlavorInstance == null) {
            sFlavorInstance = createFlavor(BuildConfig.FLAVOR);
        }
        return sFlavorInstance;
    }

    private static FlavorBase createFlavor(String flavor) {
        // Maps each known flavor name to its class; "4secureUS", for example, gives
        // Flavor4SecureUSFlavor. Names must match exactly, case included.
        switch (flavor) {
            case "ntact":
                return new FlavorNTactFlavor();
            case "4secureEU":
                return new Flavor4SecureEUFlavor();
            case "4secureSecom":
                return new Flavor4SecureSecomFlavor();
            case "4secureTW":
                return new Flavor4SecureTWFlavor();
            case "4secureUS":
                return new Flavor4SecureUSFlavor();
            case "bp":
                return new FlavorBPFlavor();
            case "de":
                return new FlavorDeFlavor();
            case "myZeno":
                return new FlavorMyZenoFlavor();
            case "sp":
                return new FlavorSPFlavor();
            case "secomMerge":
                return new FlavorSecomMergeFlavor();
            case "secu24":
                return new FlavorSecu24Flavor();
            case "tel":
                return new FlavorTelFlavor();
            default:
                return new FlavorBase();
        }
    }
}
