/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): served only in AndroidX-era
 * versions, which do not fit android.support 28. Plain, written from the app's caller
 * (eventTab/EventDetailMapFragment): no tiles, the markers drawn on a plain grid around the camera
 * position, with their titles and positions as text.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A grid with the markers as red dots, placed around the camera's centre at the camera's zoom
 * (256 px for the whole world at zoom 0, doubling per level), and each marker's title and
 * position as the view's text.
 */
class MapView extends TextView {

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final Paint mGridPaint = new Paint();
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2f;

    MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(232, 236, 228));
        setTextColor(Color.BLACK);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setPadding(16, 16, 16, 16);
        mGridPaint.setColor(Color.rgb(200, 204, 196));
        mMarkerPaint.setColor(Color.RED);
        setContentDescription("map");
    }

    void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        updateText();
    }

    void setCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        if (update.zoom != null) {
            mZoom = update.zoom;
        }
        updateText();
    }

    private void updateText() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : mMarkers) {
            LatLng p = marker.getPosition();
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(marker.getTitle() == null ? "" : marker.getTitle());
            if (p != null) {
                text.append(String.format(Locale.US, " (%.5f, %.5f)", p.latitude, p.longitude));
            }
        }
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (int x = 0; x < w; x += 64) {
            canvas.drawLine(x, 0, x, h, mGridPaint);
        }
        for (int y = 0; y < h; y += 64) {
            canvas.drawLine(0, y, w, y, mGridPaint);
        }
        double pxPerDegree = 256 * Math.pow(2, mZoom) / 360.0;
        float radius = 12 * getResources().getDisplayMetrics().density;
        for (MarkerOptions marker : mMarkers) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            float x = (float) (w / 2.0 + (p.longitude - mTarget.longitude) * pxPerDegree);
            float y = (float) (h / 2.0 - (mercatorY(p.latitude) - mercatorY(mTarget.latitude)) * pxPerDegree);
            canvas.drawCircle(x, y, radius, mMarkerPaint);
        }
        super.onDraw(canvas);
    }

    /** Latitude on the Mercator projection, in the same degree units as longitude. */
    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + rad / 2)));
    }
}
