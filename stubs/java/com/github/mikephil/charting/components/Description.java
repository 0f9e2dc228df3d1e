/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart, a JitPack artifact): not
 * served by Maven Central. Plain, with only the members the app calls (healthcareTab/,
 * haTab/device/deviceDetail/PowerSwitchMeterDetailFragment), written from those callers.
 */
package com.github.mikephil.charting.components;

/** A text drawn in the chart's lower right corner. */
public class Description extends ComponentBase {

    private String mText = "Description Label";

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
