/*
 * Runs PhotoSphereActivity through the module's launchCapture and plays the camera and the
 * rotation-vector sensor with frames from SphereFrames. Eight shots at known headings are taken
 * and finished, and the promise is awaited by polling. The resolved JSON is checked for size, shot
 * count and heading. The saved panorama is then checked for its GPano metadata, its EXIF position
 * and colours that match the source scene along the horizon. A second test checks that leaving
 * with no shots resolves as cancelled.
 */
package com.briverix.fieldapp.pro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import com.briverix.fieldapp.pro.photosphere.PhotoSphereActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import kotlin.math.abs

class PhotoSphereTest : AppTest() {
    private val screen = PhotoSphereActivity::class.java.name

    /**
     * The resolved value is the JSON that follows "launchCapture " on the resolve line.
     */
    private fun settledCapture(lines: List<String>) =
        JSONObject(lines.first { it.startsWith("resolve PhotoSphereModule.launchCapture ") }.substringAfter("launchCapture "))

    @Test
    fun eightShotsStitchIntoAGeotaggedSphereThatLooksLikeTheScene() {
        val source = SphereFrames.source(512)
        val start = run("call& PhotoSphereModule.launchCapture [{\"latitude\": 4.65, \"longitude\": -74.05, \"altitude\": 2600, \"lang\": \"en\"}]")
        assertTrue(start.contains("started $screen"))
        // A second launch while the first is still pending is rejected.
        assertTrue(reject("PhotoSphereModule.launchCapture [{}]").startsWith("ALREADY_CAPTURING"))
        // Headings 20, 65, ..., 335; the second shot is taken with the phone sideways.
        for (k in 0 until 8) {
            val frame = File(player.app.cacheDir, "frame$k.jpg")
            val sideways = k == 1
            val (width, height) = if (sideways) 200 to 150 else 150 to 200
            frame.outputStream().use { SphereFrames.view(source, 20 + k * 45.0, width, height).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Each shot is a click on the capture button, followed by the frame file and the
            // rotation vector for its heading.
            run("click photo_sphere_capture", "shot $frame " + SphereFrames.rotationVector(20 + k * 45.0, sideways).joinToString(" "))
        }
        val lines = ArrayList(run("click photo_sphere_finish"))
        val end = System.currentTimeMillis() + 120_000
        // Stitching finishes later, so this polls in 200 ms steps, for up to two minutes, until a
        // resolve line appears.
        while (lines.none { it.startsWith("resolve ") } && System.currentTimeMillis() < end) lines += run("wait 200")
        val result = settledCapture(lines)
        assertEquals(false, result.getBoolean("cancelled"))
        assertEquals("360", result.getString("mode"))
        assertEquals(4096, result.getInt("width"))
        assertEquals(2048, result.getInt("height"))
        assertEquals(8, result.getInt("shotsCount"))
        assertEquals(20.0, result.getDouble("poseHeadingDeg"), 0.5)

        val pano = File(Uri.parse(result.getString("uri")).path!!)
        // ISO 8859-1 maps every byte to one character, so the XMP marker can be found inside the
        // binary JPEG.
        assertTrue(String(pano.readBytes(), Charsets.ISO_8859_1).contains("GPano:ProjectionType"))
        val latLong = FloatArray(2)
        assertTrue(ExifInterface(pano.path).getLatLong(latLong))
        assertEquals(4.65f, latLong[0], 1e-4f)
        assertEquals(-74.05f, latLong[1], 1e-4f)

        // Along the horizon the panorama, centred on the first shot's heading, shows the scene:
        // around each heading from there it has the source's mean colour.
        val image = BitmapFactory.decodeFile(pano.path)
        for (heading in listOf(-135.0, -90.0, -45.0, 0.0, 45.0, 90.0, 135.0)) {
            // Heading 90 gives u 0.75, column 3072 of 4096; the source column adds 20/360 because
            // the panorama is centred on the 20-degree first shot.
            val u = 0.5 + heading / 360
            val p = IntArray(3)
            val s = IntArray(3)
            for (dy in -8..8) for (dx in -24..24) {
                // The panorama is 8 times the width of the 512-pixel source, so steps of 8 pixels
                // here match steps of 1 there, and 64 pixels above the middle match 8 in the
                // source.
                val a = image.getPixel((u * image.width).toInt() + dx * 8, image.height / 2 - 64 + dy * 8)
                val b = source.getPixel(((u + 20.0 / 360) * source.width).toInt() + dx, source.height / 2 - 8 + dy)
                p[0] += Color.red(a); p[1] += Color.green(a); p[2] += Color.blue(a)
                s[0] += Color.red(b); s[1] += Color.green(b); s[2] += Color.blue(b)
            }
            // Each channel sum over the 17 x 49 samples is compared and divided by the sample
            // count, giving the mean difference added over the three channels.
            val diff = (0..2).sumOf { abs(p[it] - s[it]) } / (17 * 49)
            assertTrue("heading $heading differs by $diff", diff < 40)
        }
    }

    @Test
    fun backOrFinishWithoutShotsResolvesCancelled() {
        run("call& PhotoSphereModule.launchCapture [null]")
        // A back press before any shot closes the screen and resolves as cancelled.
        val back = run("back")
        assertTrue(back.contains("finished $screen"))
        assertEquals(true, settledCapture(back).getBoolean("cancelled"))

        run("call& PhotoSphereModule.launchCapture [{\"initialMode\": \"180\"}]")
        // Finishing with no shots, here in 180 mode, also resolves as cancelled.
        val finish = run("click photo_sphere_finish")
        assertEquals(true, settledCapture(finish).getBoolean("cancelled"))
    }
}
