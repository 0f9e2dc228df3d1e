/*
 * A TextView that draws a red frame and follows touch drags to either move or resize itself within
 * a parent area. ACTION_DOWN picks the mode from where the touch lands and stops the parent from
 * intercepting. Each ACTION_MOVE applies the raw-coordinate change since the last event, clamped
 * to the border from setParentBorder. Up or cancel gives touches back to the parent.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A motion-detection region drawn as a framed box over the camera preview. Dragging inside it
 * moves it; dragging near its bottom-right corner resizes it. It stays within the parent border
 * given by setParentBorder. Position and size are in pixels of the parent.
 */
public class MotionDetectedRect extends TextView {

    private static final int MIN_SIZE = 40;

    /**
     * Zero until setParentBorder is called. With zero, the clamps pin the box at the top-left
     * corner and at the minimum size.
     */
    private int mParentWidth = 0;
    private int mParentHeight = 0;
    private float mLastRawX;
    private float mLastRawY;
    private boolean mResizing = false;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MotionDetectedRect(Context context) {
        this(context, null);
    }

    public MotionDetectedRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.RED);
        mFramePaint.setStrokeWidth(4);
        setTextColor(Color.RED);
    }

    public void setParentBorder(int width, int height) {
        mParentWidth = width;
        mParentHeight = height;
    }

    public void setSize(float width, float height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Sizes are truncated to whole pixels and take effect on the next layout pass.
        params.width = (int) width;
        params.height = (int) height;
        setLayoutParams(params);
    }

    public void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves during the drag, which
                // would shift view-local coordinates.
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                // A touch in the bottom-right quarter resizes; elsewhere it moves.
                mResizing = event.getX() > getWidth() * 0.75f && event.getY() > getHeight() * 0.75f;
                // Keeps the parent from taking over the gesture until up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mLastRawX;
                float dy = event.getRawY() - mLastRawY;
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                if (mResizing) {
                    // Width grows by dx but never past the parent's right edge nor below 40 px.
                    // For example, at x 500 in a 640-wide parent, the width is capped at 140.
                    float w = Math.max(MIN_SIZE, Math.min(getWidth() + dx, mParentWidth - getX()));
                    float h = Math.max(MIN_SIZE, Math.min(getHeight() + dy, mParentHeight - getY()));
                    setSize(w, h);
                } else {
                    // Position is clamped so the whole box stays inside the parent. For example, a
                    // width of 100 in a 640-wide parent limits x to 0..540.
                    float x = Math.max(0, Math.min(getX() + dx, mParentWidth - getWidth()));
                    float y = Math.max(0, Math.min(getY() + dy, mParentHeight - getHeight()));
                    setPosition((int) x, (int) y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions fall to TextView's own handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is inset 2 px, half of the 4 px stroke, so the stroke is not clipped at the
        // view edges.
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mFramePaint);
    }
}
