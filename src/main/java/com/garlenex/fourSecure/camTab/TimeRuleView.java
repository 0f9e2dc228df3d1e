/*
 * Draws a horizontal timeline where x maps to seconds through secondsPerPixel, with the width
 * spanning 2 × mBorderTime seconds around mCurrentTime. Drag moves shift mCurrentTime directly. A
 * fast release starts a Scroller fling in pixel units, which computeScroll turns back into seconds
 * on each frame. Every value change goes through setCurrentTime, which clamps, notifies and
 * redraws. Recorded parts are shaded in the lower half, and minute ticks are labelled with clock
 * times derived from mEnterTime.
 */
package com.garlenex.fourSecure.camTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.List;
import java.util.Locale;

/**
 * Timeline ruler over the last 24 hours for SD-card playback. Its value is in seconds from the
 * start of the window: 0 is 24 hours ago and 86400 is now. The centre line marks the value; the
 * view shows mBorderTime seconds on each side of it. Dragging or flinging moves the value, and the
 * fling-stop listener fires when the ruler comes to rest.
 */
public class TimeRuleView extends View {

    /**
     * Seconds in 24 hours: both the top of the value range and the modulus for clock times.
     */
    private static final int MAX_TIME_VALUE = 86400;

    /**
     * Half of the visible span, in seconds.
     */
    private int mBorderTime = 900;
    /**
     * Clock time of now in seconds of the day, used for the tick labels, and its minute and second
     * as the caller gives them.
     */
    private int mEnterTime = 0;
    private int mEnterSec = 0;
    private int mEnterMin = 0;
    /**
     * Starts at the right end, so the ruler first shows the latest time.
     */
    private int mCurrentTime = MAX_TIME_VALUE;

    private List<TimePart> mTimePartList;
    private OnTimeChangedListener mOnTimeChangedListener;
    private OnFlingStopListener mOnFlingStopListener;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPartPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mLastX;
    /**
     * True only while a fling runs; computeScroll does nothing otherwise.
     */
    private boolean mFlinging = false;

    public static class TimePart {
        /**
         * Seconds from the window start, 0..86400.
         */
        public int startTime;
        public int endTime;
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(int time);
    }

    public interface OnFlingStopListener {
        void onFlingStopped();
    }

    public TimeRuleView(Context context) {
        this(context, null);
    }

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(2);
        mPartPaint.setColor(Color.argb(160, 0x4c, 0xaf, 0x50));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10);
        mIndicatorPaint.setColor(Color.rgb(255, 192, 56));
        mIndicatorPaint.setStrokeWidth(4);
    }

    /**
     * Formats seconds as a 24-hour clock time, wrapping values outside one day; for example 118800
     * gives 09:00:00 and -60 gives 23:59:00.
     */
    public static String formatTimeHHmmss(int seconds) {
        // Adding the modulus after the first remainder lifts Java's negative remainders into
        // 0..86399. For example, -60 % 86400 is -60, and adding 86400 gives 86340.
        int value = ((seconds % MAX_TIME_VALUE) + MAX_TIME_VALUE) % MAX_TIME_VALUE;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", value / 3600, (value % 3600) / 60, value % 60);
    }

    public void setEnterTime(int enterTime) {
        mEnterTime = enterTime;
        invalidate();
    }

    public void setEnterSec(int enterSec) {
        mEnterSec = enterSec;
        invalidate();
    }

    public void setEnterMin(int enterMin) {
        mEnterMin = enterMin;
        invalidate();
    }

    public int getmBorderTime() {
        return mBorderTime;
    }

    public void setTimePartList(List<TimePart> timePartList) {
        mTimePartList = timePartList;
        invalidate();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public void setOnFlingStopListener(OnFlingStopListener listener) {
        mOnFlingStopListener = listener;
    }

    private float secondsPerPixel() {
        // With the default 900 and a 1080-pixel view this is 1800/1080 ≈ 1.67 seconds per pixel.
        // Before layout, a width of 0 yields 1, so no division by zero happens.
        return getWidth() > 0 ? (2f * mBorderTime) / getWidth() : 1f;
    }

    private void setCurrentTime(int time) {
        if (time < 0)
            time = 0;
        if (time > MAX_TIME_VALUE)
            time = MAX_TIME_VALUE;
        // The listener and redraw fire only on a real change, so pushing past either clamped end
        // repeats no callbacks.
        if (time != mCurrentTime) {
            mCurrentTime = time;
            if (mOnTimeChangedListener != null)
                mOnTimeChangedListener.onTimeChanged(mCurrentTime);
            invalidate();
        }
    }

    private void flingStopped() {
        mFlinging = false;
        if (mOnFlingStopListener != null)
            mOnFlingStopListener.onFlingStopped();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created at the start of a gesture and recycled on up or cancel.
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling without calling the fling-stop listener.
                mScroller.forceFinished(true);
                mFlinging = false;
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move applies only the change since the previous event. For example, 30 px
                // to the right at 1.67 s/px lowers the value by 50 seconds.
                float dx = event.getX() - mLastX;
                mLastX = event.getX();
                // Dragging right shows earlier times.
                setCurrentTime(mCurrentTime - Math.round(dx * secondsPerPixel()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is measured in pixels per second. Releases faster than 200 px/s start a
                // fling; slower ones end at once and fire the fling-stop listener.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocity) > 200) {
                    mFlinging = true;
                    // The Scroller works in pixels, so the current value and the 0..86400 range
                    // are divided by secondsPerPixel. Velocity is negated because dragging right
                    // lowers the value.
                    mScroller.fling((int) (mCurrentTime / secondsPerPixel()), 0, -velocity, 0,
                            0, (int) (MAX_TIME_VALUE / secondsPerPixel()), 0, 0);
                    invalidate();
                } else {
                    flingStopped();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mFlinging) {
            if (mScroller.computeScrollOffset()) {
                // Each frame turns the scroller's pixel position back into seconds; setCurrentTime
                // clamps it and notifies the listener.
                setCurrentTime(Math.round(mScroller.getCurrX() * secondsPerPixel()));
                invalidate();
            } else {
                // When the scroller finishes, the fling-stop listener fires once, and clearing
                // mFlinging makes later frames skip this block.
                flingStopped();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float spp = secondsPerPixel();
        float centerX = width / 2f;
        int leftValue = mCurrentTime - mBorderTime;
        int rightValue = mCurrentTime + mBorderTime;

        // recorded parts
        if (mTimePartList != null) {
            for (TimePart part : mTimePartList) {
                // Parts wholly outside the visible span are skipped; parts crossing an edge are
                // clipped to the view.
                if (part.endTime < leftValue || part.startTime > rightValue)
                    continue;
                float left = centerX + (part.startTime - mCurrentTime) / spp;
                float right = centerX + (part.endTime - mCurrentTime) / spp;
                canvas.drawRect(Math.max(0, left), height / 2f, Math.min(width, right), height, mPartPaint);
            }
        }

        canvas.drawLine(0, height - 1, width, height - 1, mLinePaint);

        // Ticks every minute, labelled every five minutes, on the clock time of each value. The
        // clock time of value v is mEnterTime + v - 86400.
        int firstTick = leftValue - ((mEnterTime + leftValue) % 60 + 60) % 60;
        // firstTick is the nearest value at or left of leftValue whose clock time is a whole
        // minute. For example, with mEnterTime 3630 and leftValue 85500, the sum 89130 leaves a
        // remainder of 30, so firstTick is 85470.
        for (int v = firstTick; v <= rightValue; v += 60) {
            // Ticks outside the 24-hour window are not drawn.
            if (v < 0 || v > MAX_TIME_VALUE)
                continue;
            float x = centerX + (v - mCurrentTime) / spp;
            int clock = mEnterTime + v - MAX_TIME_VALUE;
            // The positive modulo keeps negative clock times on five-minute marks. Value 85470
            // above gives clock 2700, which is minute 45, so it is a major tick labelled 00:45.
            boolean major = ((clock / 60) % 5 + 5) % 5 == 0;
            float tickHeight = major ? height / 3f : height / 6f;
            canvas.drawLine(x, height - tickHeight, x, height, mLinePaint);
            if (major)
                canvas.drawText(formatTimeHHmmss(clock).substring(0, 5), x, height / 3f, mTextPaint);
        }

        canvas.drawLine(centerX, 0, centerX, height, mIndicatorPaint);
    }
}
