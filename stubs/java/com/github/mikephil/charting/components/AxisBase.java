/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart, a JitPack artifact): not
 * served by Maven Central. Plain, with only the members the app calls (healthcareTab/,
 * haTab/device/deviceDetail/PowerSwitchMeterDetailFragment), written from those callers.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its range (fixed by setAxisMin/MaxValue, else taken from the data), how many labels,
 * how they are written, and how its line and grid lines look.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;
    private boolean mCenterAxisLabels = false;
    private boolean mGranularityEnabled = false;
    private float mGranularity = 1f;
    private ValueFormatter mValueFormatter;
    private Float mAxisMinimum;
    private Float mAxisMaximum;
    private float mAxisLineWidth = 1f;
    private float mGridLineWidth = 1f;
    private int mAxisLineColor = Color.GRAY;
    private int mGridColor = Color.rgb(160, 160, 160);
    private int mLabelCount = 6;
    private boolean mForceLabels = false;

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setAxisMinValue(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaximum = max;
    }

    public Float getFixedMinimum() {
        return mAxisMinimum;
    }

    public Float getFixedMaximum() {
        return mAxisMaximum;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public void setGridLineWidth(float width) {
        mGridLineWidth = width;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setLabelCount(int count, boolean force) {
        // Any count from 0 up is kept, whereas MPAndroidChart clamps it to 2 through 25. So here 0
        // gives no labels, and a forced 1 gives a single label at min.
        mLabelCount = Math.max(0, count);
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /**
     * The label values between min and max: labelCount evenly spaced values when forced, else
     * steps of at least the granularity (when enabled) with no more than labelCount labels.
     */
    public float[] labelValues(float min, float max) {
        if (mLabelCount <= 0 || max <= min) {
            return new float[0];
        }
        if (mForceLabels) {
            if (mLabelCount == 1) {
                return new float[] {min};
            }
            float[] values = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                values[i] = min + (max - min) * i / (mLabelCount - 1);
            }
            return values;
        }
        // The step is the raw range divided by labelCount, not rounded to a readable value as
        // MPAndroidChart rounds it. Example: 0 to 50 with 5 labels gives step 10 and values 0, 10,
        // 20, 30, 40 and 50.
        float step = (max - min) / mLabelCount;
        if (mGranularityEnabled && step < mGranularity) {
            step = mGranularity;
        }
        float first = (float) Math.ceil(min / step) * step;
        if (mCenterAxisLabels) {
            first += step / 2;
            if (first - step >= min) {
                first -= step;
            }
        }
        int n = (int) Math.floor((max - first) / step) + 1;
        n = Math.max(0, Math.min(n, 100));
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = first + step * i;
        }
        return values;
    }

    /** A label's text: through the value formatter when one is set. */
    public String formatLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value);
        }
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.getDefault(), "%.1f", value);
    }
}
