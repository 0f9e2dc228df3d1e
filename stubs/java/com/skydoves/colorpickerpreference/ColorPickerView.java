/*
 * Stand-in for ColorPickerPreference 1.x (com.github.skydoves:colorpickerpreference): Maven Central
 * serves only 2.x, which moved these classes, changed their API and needs AndroidX, so it does not
 * fit android.support 28. A small working colour picker with only the members the app calls
 * (haTab/scene/EditActionFragment, haTab/group/GroupDetailFragment,
 * haTab/device/deviceDetail/HueDetailFragment), written from those callers.
 */
package com.skydoves.colorpickerpreference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round palette: the hue goes round the circle, the saturation grows from white at the centre to
 * the full colour at the rim. A touch on the palette moves the selector there and hands that
 * point's colour to the listener; selectCenter() does the same for the centre (white).
 */
public class ColorPickerView extends View {

    private ColorListener mColorListener;
    private Drawable mSelectorDrawable;
    private Point mSelectedPoint = new Point();
    private int mColor = Color.WHITE;
    private final Paint mPalettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorListener(ColorListener listener) {
        mColorListener = listener;
    }

    public void setSelectorDrawable(Drawable drawable) {
        mSelectorDrawable = drawable;
        invalidate();
    }

    public Point getSelectedPoint() {
        return new Point(mSelectedPoint);
    }

    public int getColor() {
        return mColor;
    }

    /** The picked colour's red, green and blue, 0..255 each. */
    public int[] getColorRGB() {
        return new int[] {Color.red(mColor), Color.green(mColor), Color.blue(mColor)};
    }

    public void selectCenter() {
        select(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
    }

    /** Nothing is saved between uses here; the selection goes back to the centre. */
    public void clearSavedData() {
        mSelectedPoint = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        mColor = Color.WHITE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (250 * getResources().getDisplayMetrics().density);
        int width = sizeFor(widthMeasureSpec, fallback);
        int height = sizeFor(heightMeasureSpec, width);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    private static int sizeFor(int spec, int wanted) {
        int size = MeasureSpec.getSize(spec);
        switch (MeasureSpec.getMode(spec)) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(size, wanted);
            default:
                return wanted;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                float radius = radius();
                float dx = event.getX() - cx;
                float dy = event.getY() - cy;
                float distance = (float) Math.hypot(dx, dy);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && distance > radius) {
                    return false;
                }
                if (distance > radius) {
                    dx = dx * radius / distance;
                    dy = dy * radius / distance;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                select(Math.round(cx + dx), Math.round(cy + dy));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private void select(int x, int y) {
        mSelectedPoint = new Point(x, y);
        mColor = colorAt(x, y);
        invalidate();
        if (mColorListener != null) {
            mColorListener.onColorSelected(new ColorEnvelope(mColor));
        }
    }

    /** The palette's colour at a point of the view: the hue by angle, the saturation by distance. */
    private int colorAt(int x, int y) {
        float radius = radius();
        if (radius <= 0) {
            return Color.WHITE;
        }
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360;
        }
        return Color.HSVToColor(new float[] {hue, saturation, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        if (radius <= 0) {
            return;
        }
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] {(i * 30) % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        Shader white = new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mPalettePaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
        canvas.drawCircle(cx, cy, radius, mPalettePaint);
        if (mSelectorDrawable != null) {
            int w = mSelectorDrawable.getIntrinsicWidth() > 0 ? mSelectorDrawable.getIntrinsicWidth() : (int) (radius / 5);
            int h = mSelectorDrawable.getIntrinsicHeight() > 0 ? mSelectorDrawable.getIntrinsicHeight() : (int) (radius / 5);
            mSelectorDrawable.setBounds(mSelectedPoint.x - w / 2, mSelectedPoint.y - h / 2,
                    mSelectedPoint.x + w / 2, mSelectedPoint.y + h / 2);
            mSelectorDrawable.draw(canvas);
        }
    }
}
