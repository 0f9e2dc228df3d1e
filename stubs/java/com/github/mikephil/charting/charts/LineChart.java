/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart, a JitPack artifact): not
 * served by Maven Central. Plain, with only the members the app calls (healthcareTab/,
 * haTab/device/deviceDetail/PowerSwitchMeterDetailFragment), written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * A line chart that keeps the data it is given and draws it plainly: grid and labels of the x
 * axis and the left/right value axes, each data set as a line through its points with circles,
 * the legend and the description. Touch, drag and scale settings are kept but nothing moves.
 */
public class LineChart extends View {

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private LineData mData;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDrawGridBackground = false;
    private boolean mDrawBorders = false;
    private int mBorderColor = Color.BLACK;
    private float mBorderWidth = 1f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public LineData getData() {
        return mData;
    }

    /**
     * Here setData also redraws the chart. MPAndroidChart's setData recomputes the chart from the
     * data but leaves the redraw to a later invalidate() by the caller.
     */
    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /**
     * Axis ranges are worked out again on every draw here, so this call only redraws. In
     * MPAndroidChart it recomputes the axis ranges and offsets and does not redraw by itself.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float legendHeight = mLegend.isEnabled() && mData != null ? dp(mLegend.getTextSize()) + dp(10) : 0;
        boolean legendTop = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float xLabelHeight = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? dp(mXAxis.getTextSize()) + dp(6) : 0;
        // Each enabled y axis gets a fixed 40 dp margin (10 dp when it is off), however wide its
        // labels are. MPAndroidChart sizes these offsets from the measured labels and legend, so
        // long labels can run past the view edge here. Example: density 2, both axes on and a 400
        // px wide view with no padding give a plot from x 80 to 320.
        RectF plot = new RectF(
                getPaddingLeft() + (mAxisLeft.isEnabled() ? dp(40) : dp(10)),
                getPaddingTop() + dp(10) + (legendTop ? legendHeight : 0)
                        + (mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabelHeight : 0),
                w - getPaddingRight() - (mAxisRight.isEnabled() ? dp(40) : dp(10)),
                h - getPaddingBottom() - dp(10) - (legendTop ? 0 : legendHeight)
                        - (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? xLabelHeight : 0));
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, mPaint);
        }

        float[] xRange = range(mXAxis, true, null);
        float[] leftRange = range(mAxisLeft, false, YAxis.AxisDependency.LEFT);
        float[] rightRange = range(mAxisRight, false, YAxis.AxisDependency.RIGHT);

        drawXAxis(canvas, plot, xRange);
        drawYAxis(canvas, plot, mAxisLeft, leftRange, true);
        drawYAxis(canvas, plot, mAxisRight, rightRange, false);

        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mBorderColor);
            mPaint.setStrokeWidth(dp(mBorderWidth));
            canvas.drawRect(plot, mPaint);
        }

        // With no data, the axes are still drawn over a 0 to 1 range and no message appears.
        // MPAndroidChart instead draws only its no-data text.
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
                drawDataSet(canvas, plot, set, xRange, yRange);
            }
            if (mLegend.isEnabled()) {
                drawLegend(canvas, legendTop ? getPaddingTop() + dp(4) : h - getPaddingBottom() - legendHeight + dp(4));
            }
        }

        if (mDescription.isEnabled() && mDescription.getText() != null && !mDescription.getText().isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextSize(dp(8));
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), plot.right, h - getPaddingBottom() - dp(2), mPaint);
        }
    }

    /** The axis' fixed bounds where set, else the bounds of the data it shows. */
    private float[] range(AxisBase axis, boolean x, YAxis.AxisDependency side) {
        // Data bounds are used exactly, with no space added. MPAndroidChart's y axes add 10
        // percent of the range above and below by default, so here the highest and lowest points
        // sit on the plot's edges. Example: y values 20 and 80 give a left range of exactly 20 to
        // 80.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                if (!x && set.getAxisDependency() != side) {
                    continue;
                }
                for (Entry e : set.getEntries()) {
                    float v = x ? e.getX() : e.getY();
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if (axis.getFixedMinimum() != null) {
            min = axis.getFixedMinimum();
        }
        if (axis.getFixedMaximum() != null) {
            max = axis.getFixedMaximum();
        }
        if (min == Float.MAX_VALUE || max == -Float.MAX_VALUE) {
            min = 0;
            max = 1;
        }
        if (max <= min) {
            max = min + 1;
        }
        return new float[] {min, max};
    }

    private void drawXAxis(Canvas canvas, RectF plot, float[] range) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        for (float v : mXAxis.labelValues(range[0], range[1])) {
            float px = plot.left + (v - range[0]) / (range[1] - range[0]) * plot.width();
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(mXAxis.getGridColor());
                mPaint.setStrokeWidth(dp(mXAxis.getGridLineWidth()));
                canvas.drawLine(px, plot.top, px, plot.bottom, mPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mXAxis.getTextColor());
                mPaint.setTextSize(dp(mXAxis.getTextSize()));
                mPaint.setTextAlign(Paint.Align.CENTER);
                float py = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                        ? plot.bottom + dp(mXAxis.getTextSize()) + dp(3)
                        : plot.top - dp(4);
                canvas.drawText(mXAxis.formatLabel(v), px, py, mPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
            float py = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? plot.bottom : plot.top;
            canvas.drawLine(plot.left, py, plot.right, py, mPaint);
        }
    }

    private void drawYAxis(Canvas canvas, RectF plot, YAxis axis, float[] range, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        for (float v : axis.labelValues(range[0], range[1])) {
            float py = plot.bottom - (v - range[0]) / (range[1] - range[0]) * plot.height();
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(axis.getGridColor());
                mPaint.setStrokeWidth(dp(axis.getGridLineWidth()));
                canvas.drawLine(plot.left, py, plot.right, py, mPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(axis.getTextColor());
                mPaint.setTextSize(dp(axis.getTextSize()));
                mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(axis.formatLabel(v), left ? plot.left - dp(4) : plot.right + dp(4),
                        py + dp(axis.getTextSize()) / 2 + dp(axis.getYOffset()) / 4, mPaint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && range[0] < 0 && range[1] > 0) {
            float py = plot.bottom - (0 - range[0]) / (range[1] - range[0]) * plot.height();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.GRAY);
            mPaint.setStrokeWidth(dp(1));
            canvas.drawLine(plot.left, py, plot.right, py, mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(axis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
            float px = left ? plot.left : plot.right;
            canvas.drawLine(px, plot.top, px, plot.bottom, mPaint);
        }
    }

    private void drawDataSet(Canvas canvas, RectF plot, LineDataSet set, float[] xRange, float[] yRange) {
        List<Entry> entries = set.getEntries();
        float prevX = 0;
        float prevY = 0;
        mPaint.setStrokeWidth(dp(set.getLineWidth()));
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float px = plot.left + (e.getX() - xRange[0]) / (xRange[1] - xRange[0]) * plot.width();
            float py = plot.bottom - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * plot.height();
            if (i > 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(set.getColor());
                canvas.drawLine(prevX, prevY, px, py, mPaint);
            }
            prevX = px;
            prevY = py;
        }
        for (Entry e : entries) {
            float px = plot.left + (e.getX() - xRange[0]) / (xRange[1] - xRange[0]) * plot.width();
            float py = plot.bottom - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * plot.height();
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, dp(set.getCircleRadius()), mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, dp(set.getCircleRadius()) / 2, mPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getValueTextColor());
                mPaint.setTextSize(dp(mData.getValueTextSize()));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(formatValue(e.getY()), px, py - dp(set.getCircleRadius()) - dp(2), mPaint);
            }
        }
    }

    private static String formatValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.getDefault(), "%.1f", value);
    }

    private void drawLegend(Canvas canvas, float top) {
        float textSize = dp(mLegend.getTextSize());
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        float square = textSize * 0.8f;
        float gap = dp(6);
        float total = 0;
        for (LineDataSet set : mData.getDataSets()) {
            total += square + dp(3) + mPaint.measureText(set.getLabel() == null ? "" : set.getLabel()) + gap;
        }
        // The legend is always centred across the view, though never left of the left padding.
        // MPAndroidChart places it by its horizontal alignment, which is left by default. Example:
        // a 400 px view with legend entries 300 px wide in total starts them at x 50.
        float x = Math.max(getPaddingLeft(), (getWidth() - total) / 2);
        for (LineDataSet set : mData.getDataSets()) {
            String label = set.getLabel() == null ? "" : set.getLabel();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, top + (textSize - square) / 2, x + square, top + (textSize + square) / 2, mPaint);
            x += square + dp(3);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(label, x, top + textSize * 0.85f, mPaint);
            x += mPaint.measureText(label) + gap;
        }
    }
}
