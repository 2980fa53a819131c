/*
 * Builds the test scene and the camera's view of it by casting rays. rotation gives the
 * device-to-world matrix for a heading. view sends a ray through each pixel with that matrix and
 * reads the source at the ray's longitude and latitude. rotationVector turns the same matrix,
 * turned sideways if asked, into the quaternion the sensor would report.
 */
package com.briverix.fieldapp.pro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Test frames for the photo sphere: a known equirectangular picture (heading 0 at its centre) and
 * the views a phone held upright at a heading sees of it, with the camera of the start command's
 * device (sensor 6.4 x 4.8 mm, focal length 4.7 mm; portrait photos).
 */
object SphereFrames {
    /**
     * Half of the 4.8 mm side over 4.7 mm, doubled, gives about 54 degrees across a portrait
     * photo; V_FOV uses 6.4 mm and gives about 68.5 degrees.
     */
    val H_FOV = 2 * kotlin.math.atan(2.4 / 4.7)
    val V_FOV = 2 * kotlin.math.atan(3.2 / 4.7)

    /**
     * Sky fills the top half and ground the bottom half; 32 shapes spaced evenly around the
     * horizon, varied in colour, height and size, make each heading look different.
     */
    fun source(width: Int = 1024): Bitmap {
        val height = width / 2
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(120, 170, 230); c.drawRect(0f, 0f, width.toFloat(), height / 2f, p)
        p.color = Color.rgb(90, 140, 60); c.drawRect(0f, height / 2f, width.toFloat(), height.toFloat(), p)
        val colors = intArrayOf(Color.RED, Color.YELLOW, Color.MAGENTA, Color.BLUE, Color.WHITE, Color.BLACK, Color.CYAN, Color.rgb(255, 128, 0))
        for (i in 0 until 32) {
            // 5 and 8 share no factor, so the 32 shapes run through all eight colours.
            p.color = colors[(i * 5) % colors.size]
            val x = (i + 0.5f) * width / 32f
            // (i*7)%5 runs over 0 to 4, placing shape centres between 35% and 65% of the height.
            val y = height * (0.35f + 0.3f * (((i * 7) % 5) / 4f))
            val r = width / 80f * (1 + (i % 3))
            if (i % 2 == 0) c.drawCircle(x, y, r, p) else c.drawRect(x - r, y - r, x + r, y + r * 1.6f, p)
        }
        return bmp
    }

    /** Row-major rotation matrix (device to world: east, north, up) of a phone upright at heading. */
    fun rotation(headingDeg: Double): DoubleArray {
        val t = Math.toRadians(headingDeg)
        // At heading 0, device x points east, device y up and device -z north, so the camera,
        // looking along -z, faces north; at heading 90 it faces east.
        return doubleArrayOf(cos(t), 0.0, -sin(t), -sin(t), 0.0, -cos(t), 0.0, 1.0, 0.0)
    }

    /**
     * The rotation vector (x, y, z, w) that the rotation-vector sensor reports for it; sideways,
     * the phone's top is turned to the left (its x axis up).
     */
    fun rotationVector(headingDeg: Double, sideways: Boolean = false): FloatArray {
        val u = rotation(headingDeg)
        // Sideways, the new x column is the old y and the new y is the old -x, so device x points
        // up.
        val m = if (!sideways) u else doubleArrayOf(u[1], -u[0], u[2], u[4], -u[3], u[5], u[7], -u[6], u[8])
        // The usual matrix-to-quaternion formulas: maxOf keeps a rounding error from going below
        // zero, and each sign comes from the matching off-diagonal difference.
        val w = sqrt(maxOf(0.0, 1 + m[0] + m[4] + m[8])) / 2
        val x = Math.copySign(sqrt(maxOf(0.0, 1 + m[0] - m[4] - m[8])) / 2, m[7] - m[5])
        val y = Math.copySign(sqrt(maxOf(0.0, 1 - m[0] + m[4] - m[8])) / 2, m[2] - m[6])
        val z = Math.copySign(sqrt(maxOf(0.0, 1 - m[0] - m[4] + m[8])) / 2, m[3] - m[1])
        // Returned in the order x, y, z, w of Android's rotation-vector values.
        return floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), w.toFloat())
    }

    /** The upright photo; wider than tall, it was taken sideways and the camera's FOVs swap. */
    fun view(source: Bitmap, headingDeg: Double, width: Int, height: Int): Bitmap {
        val m = rotation(headingDeg)
        val (hFov, vFov) = if (width > height) V_FOV to H_FOV else H_FOV to V_FOV
        val tx = tan(hFov / 2)
        val ty = tan(vFov / 2)
        val out = IntArray(width * height)
        for (j in 0 until height) for (i in 0 until width) {
            // Pixel centres on the image plane at distance 1: x runs from -tx on the left to tx on
            // the right, and y from ty at the top to -ty at the bottom.
            val x = (2 * (i + 0.5) / width - 1) * tx
            val y = (1 - 2 * (j + 0.5) / height) * ty
            // Device ray (x, y, -1) turned into the world.
            val e = m[0] * x + m[1] * y - m[2]
            val n = m[3] * x + m[4] * y - m[5]
            val u = m[6] * x + m[7] * y - m[8]
            // Longitude 0 is north and grows towards the east.
            val lon = atan2(e, n)
            val lat = asin(u / sqrt(e * e + n * n + u * u))
            // Longitude 0 lands on the middle column and latitude 0 on the middle row; at heading
            // 90 the centre pixel reads at 0.75 of the width.
            val sx = ((lon / (2 * PI) + 0.5) * source.width).toInt().coerceIn(0, source.width - 1)
            val sy = ((0.5 - lat / PI) * source.height).toInt().coerceIn(0, source.height - 1)
            out[j * width + i] = source.getPixel(sx, sy)
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888)
    }
}
