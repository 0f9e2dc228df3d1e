/*
 * Draws a row of equal circles whose number and highlighted index are set from outside. Each
 * setter stores its value and calls invalidate, so the next onDraw repaints with it. One Paint is
 * shared by all dots and restyled for each one inside the loop.
 */
package com.garlenex.fourSecure.wifiSetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of step dots for the Wi-Fi setup wizard: count dots, the current one filled. A count of 0
 * draws nothing.
 */
public class CircleIndicator extends View {

    private int mCount = 0;
    private int mCurrent = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
        invalidate();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        mCurrent = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0)
            return;
        // Dots are spaced three radii apart and centred in the view.
        float radius = getHeight() / 4f;
        float step = radius * 3;
        // The row is centred on the outer dots' centres. For example, height 40 gives radius 10
        // and step 30; with width 200 and count 3, startX = (200 - 60) / 2 = 70, so the centres
        // fall at 70, 100 and 130.
        float startX = (getWidth() - step * (mCount - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            // If mCurrent is outside 0 to count - 1 (say -1), no dot is filled and every dot is
            // drawn as an outline.
            if (i == mCurrent) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.WHITE);
            } else {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.LTGRAY);
            }
            canvas.drawCircle(startX + step * i, y, radius, mPaint);
        }
    }
}
