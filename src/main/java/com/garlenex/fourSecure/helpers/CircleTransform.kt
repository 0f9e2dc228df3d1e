/*
 * Picasso transformation that cuts the centred square of the shorter side and paints it through a
 * clamped shader as a filled circle on a new bitmap of that size.
 */
package com.garlenex.fourSecure.helpers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to a circle of the shorter side's diameter, centred.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // E.g. 300×200: size 200, x 50, y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val config = source.config ?: Bitmap.Config.ARGB_8888

        // The subset can be the source itself, so the source is recycled only when a copy was
        // made.
        val squared = Bitmap.createBitmap(source, x, y, size, size)
        if (squared != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squared.recycle()
        return bitmap
    }

    override fun key(): String {
        return "circle"
    }
}
