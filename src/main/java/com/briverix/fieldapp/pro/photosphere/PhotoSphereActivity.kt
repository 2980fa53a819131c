/*
 * Runs a capture loop for a photo sphere. A rotation-vector listener keeps the latest device
 * rotation matrix, and each Capture has the camera app write into a temporary MediaStore image.
 * onActivityResult copies that image to the cache, pairs it with the current matrix and a field of
 * view, then deletes the MediaStore entry. Finish copies the shot list and stitches it on a
 * background thread, posting progress and the result back to the UI thread. Once stitching starts,
 * the stitching flag blocks further captures, finishes and sensor-driven status updates.
 */
package com.briverix.fieldapp.pro.photosphere

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.briverix.fieldapp.pro.R
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.atan
import kotlin.math.atan2

/**
 * Capture screen for a photo sphere: each Capture asks the camera app for a full-size photo, kept
 * with the last rotation-vector orientation read before the camera app opened; Finish stitches the
 * shots with PhotoSphereStitcher and returns the panorama to PhotoSphereModule.
 */
class PhotoSphereActivity : Activity(), SensorEventListener {

    /**
     * Context carrying the requested language; the layout and strings come from it, so the screen
     * can differ from the app locale.
     */
    private lateinit var localized: Context
    private lateinit var statusText: TextView
    private lateinit var outputDir: File
    private var sensorManager: SensorManager? = null
    /**
     * Row-major 3x3 rotation matrix, identity until the first sensor event, then overwritten in
     * place.
     */
    private val rotation = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    private val shots = ArrayList<PhotoSphereStitcher.CapturedFrame>()
    /**
     * MediaStore entry the camera app writes into; kept until onActivityResult, which deletes it
     * in every outcome.
     */
    private var pendingCaptureUri: Uri? = null
    private var stitching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lang = intent.getStringExtra("lang")
        localized = if (lang.isNullOrBlank()) this else {
            val config = Configuration(resources.configuration)
            config.setLocale(Locale(lang))
            createConfigurationContext(config)
        }
        setContentView(LayoutInflater.from(localized).inflate(R.layout.activity_photo_sphere, null))
        statusText = findViewById<TextView>(R.id.photo_sphere_status)!!
        findViewById<Button>(R.id.photo_sphere_capture)!!.setOnClickListener { capture() }
        findViewById<Button>(R.id.photo_sphere_finish)!!.setOnClickListener { finishCapture() }
        // Falls back to the app's external pictures dir, then to internal filesDir when external
        // storage is unavailable.
        outputDir = intent.getStringExtra("outputDir")?.let { File(it) }
            ?: getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
        outputDir.mkdirs()
        // An app that is not in front gets no rotation-vector events, so a shot's orientation is
        // the last one read before the camera app opened.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            // Without a rotation-vector sensor, every shot carries the identity matrix.
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        updateStatus()
    }

    override fun onDestroy() {
        sensorManager?.unregisterListener(this)
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        if (!stitching) updateStatus()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Compass heading of the back camera's view: the device's -Z axis turned into the world. */
    private fun headingDeg(rotMatrix: FloatArray): Float =
        ((Math.toDegrees(atan2(-rotMatrix[2], -rotMatrix[5]).toDouble()) + 360.0) % 360.0).toFloat()

    private fun updateStatus() {
        // Shows the shot count and the rounded heading; called on every sensor event until
        // stitching starts.
        statusText.text = localized.getString(
            R.string.photo_sphere_status, shots.size, Math.round(headingDeg(rotation)))
    }

    private fun capture() {
        if (stitching) return
        // The camera app writes into a new MediaStore image; no FileProvider is available.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "photosphere_shot_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        // If MediaStore refuses the insert, nothing starts and no pending uri is kept.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        pendingCaptureUri = uri
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(camera, REQUEST_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        // A result with no pending uri, for instance after the activity was recreated, is ignored.
        val uri = pendingCaptureUri ?: return
        pendingCaptureUri = null
        // The finally deletes the MediaStore entry whether the shot was kept, cancelled, or failed
        // to copy.
        try {
            if (resultCode == RESULT_OK) {
                // The stitcher reads this copy in cacheDir; the shot index and the time keep file
                // names apart.
                val shotFile = File(cacheDir, "shot_${shots.size + 1}_${System.currentTimeMillis()}.jpg")
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(shotFile).use { input.copyTo(it) }
                }
                // The small decode serves only to compare upright width and height; the bitmap is
                // recycled at once.
                val upright = PhotoSphereStitcher.decodeUprightBitmap(shotFile.absolutePath, 64)
                // A square or undecodable photo counts as neither portrait nor sideways, so it
                // keeps the sensor matrix and the landscape field of view.
                val portrait = upright != null && upright.height > upright.width
                val sideways = upright != null && upright.width > upright.height
                upright?.recycle()
                val (hFov, vFov) = fieldOfViewRad(portrait)
                val r = rotation
                // Sideways, the photo's right and up are the device's y and x axes, one of them negated.
                val s = if (r[6] >= 0f) 1f else -1f
                // r[6] is the device x axis's share of world up. With x up (s = 1), the photo's
                // right is device -y and its up is device +x. Turned the other way (s = -1), right
                // is +y and up is -x. Columns 0 and 1 are rebuilt from these; column 2, the
                // viewing axis, stays.
                val rotMatrix = if (!sideways) r.copyOf() else
                    floatArrayOf(-s * r[1], s * r[0], r[2], -s * r[4], s * r[3], r[5], -s * r[7], s * r[6], r[8])
                shots.add(PhotoSphereStitcher.CapturedFrame(shotFile.absolutePath, rotMatrix, hFov, vFov))
            }
        } finally {
            contentResolver.delete(uri, null, null)
        }
        updateStatus()
    }

    /** The back camera's field of view, turned to match the upright photo. */
    private fun fieldOfViewRad(portrait: Boolean): Pair<Float, Float> {
        // The 65 by 50 degree defaults are kept when the back camera reports no sensor size or
        // focal length, or when the query throws.
        var h = Math.toRadians(TYPICAL_HFOV_DEG).toFloat()
        var v = Math.toRadians(TYPICAL_VFOV_DEG).toFloat()
        try {
            val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in cm.cameraIdList) {
                val c = cm.getCameraCharacteristics(id)
                if (c.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) continue
                // The first back camera decides. If it lacks size or focal length, the loop ends
                // with the defaults rather than trying another camera.
                val size = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: break
                val focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: break
                // Pinhole angle 2·atan(half sensor / focal). For example, a 6.4 mm sensor at 4.7
                // mm focal gives 2·atan(0.681) ≈ 68.5°.
                h = 2f * atan(size.width / (2f * focal))
                v = 2f * atan(size.height / (2f * focal))
                break
            }
        } catch (_: Exception) {
        }
        // The sensor's wider side lies along the photo's wider side.
        return if (portrait == (h > v)) Pair(v, h) else Pair(h, v)
    }

    private fun finishCapture() {
        if (stitching) return
        // With no shots, Finish cancels at once, so the caller gets RESULT_CANCELED rather than an
        // empty panorama.
        if (shots.isEmpty()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        stitching = true
        // The worker thread gets its own copy of the list.
        val frames = ArrayList(shots)
        // The first shot's heading becomes the pose heading. A missing initialMode means "360",
        // and missing coordinate extras become null.
        val config = PhotoSphereStitcher.StitchConfig(
            mode = intent.getStringExtra("initialMode") ?: "360",
            poseHeadingDeg = headingDeg(frames[0].rotMatrix),
            outputFile = File(outputDir, "photosphere_${System.currentTimeMillis()}.jpg"),
            latitude = doubleExtra("latitude"),
            longitude = doubleExtra("longitude"),
            altitude = doubleExtra("altitude"),
        )
        // Stitching runs off the UI thread; progress and the final setResult and finish are posted
        // back with runOnUiThread.
        Thread {
            try {
                val result = PhotoSphereStitcher.stitch(frames, config) { progress, stage ->
                    runOnUiThread {
                        statusText.text = localized.getString(R.string.photo_sphere_stitching, progress, stage)
                    }
                }
                val data = Intent()
                    .putExtra("uri", Uri.fromFile(result.outputFile).toString())
                    .putExtra("mode", result.mode)
                    .putExtra("hFovDeg", result.hFovDeg.toDouble())
                    .putExtra("vFovDeg", result.vFovDeg.toDouble())
                    .putExtra("poseHeadingDeg", result.poseHeadingDeg.toDouble())
                    .putExtra("width", result.width)
                    .putExtra("height", result.height)
                    .putExtra("shotsCount", frames.size)
                runOnUiThread {
                    setResult(RESULT_OK, data)
                    finish()
                }
            } catch (e: Exception) {
                // Any failure ends with RESULT_CANCELED and no data; stitching stays true, so the
                // buttons do nothing until the activity closes.
                runOnUiThread {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        }.start()
    }

    /**
     * The hasExtra check tells a missing coordinate apart from a real 0.0.
     */
    private fun doubleExtra(name: String): Double? =
        if (intent.hasExtra(name)) intent.getDoubleExtra(name, 0.0) else null

    private companion object {
        const val REQUEST_CAPTURE = 1
        const val TYPICAL_HFOV_DEG = 65.0
        const val TYPICAL_VFOV_DEG = 50.0
    }
}
