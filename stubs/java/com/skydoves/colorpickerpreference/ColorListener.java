/*
 * Stand-in for ColorPickerPreference 1.x (com.github.skydoves:colorpickerpreference): Maven Central
 * serves only 2.x, which moved these classes, changed their API and needs AndroidX, so it does not
 * fit android.support 28. A small working colour picker with only the members the app calls
 * (haTab/scene/EditActionFragment, haTab/group/GroupDetailFragment,
 * haTab/device/deviceDetail/HueDetailFragment), written from those callers.
 */
package com.skydoves.colorpickerpreference;

public interface ColorListener {

    void onColorSelected(ColorEnvelope envelope);
}
