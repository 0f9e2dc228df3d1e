/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart, a JitPack artifact): not
 * served by Maven Central. Plain, with only the members the app calls (healthcareTab/,
 * haTab/device/deviceDetail/PowerSwitchMeterDetailFragment), written from those callers.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What every part of a chart has: on/off, text size (dp), text colour and an offset (dp). */
public abstract class ComponentBase {

    private boolean mEnabled = true;
    private float mTextSize = 10f;
    private int mTextColor = Color.BLACK;
    private float mYOffset = 5f;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }
}
