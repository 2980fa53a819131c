/*
 * Bridges a React Native call to a capture screen and returns its outcome through a promise.
 * launchCapture stores the caller's promise in a single pending slot, copies any non-null options
 * into Intent extras and starts PhotoSphereActivity under a fixed request code. The listener
 * registered at construction picks up the matching activity result, clears the slot, and resolves
 * the promise either with the returned uri and capture details or with a map marked cancelled.
 * Only one capture may be pending at a time, and a second call is rejected until the first result
 * arrives.
 */
package com.briverix.fieldapp.pro.photosphere

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class PhotoSphereModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the promise of the one capture in flight; it is set by launchCapture and cleared
     * before being settled, so each promise is settled once.
     */
    private var pendingPromise: Promise? = null

    companion object {
        private const val REQUEST_CODE_PHOTOSPHERE = 49360
    }

    private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results carrying other request codes are ignored, and so is a matching result that
            // arrives when no promise is pending.
            if (requestCode == REQUEST_CODE_PHOTOSPHERE) {
                val promise = pendingPromise
                if (promise != null) {
                    // Cleared before resolving so that a new capture can be started as soon as
                    // this one is settled.
                    pendingPromise = null

                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val uriStr = data.getStringExtra("uri")
                        // A successful result without a non-blank uri extra falls through to the
                        // cancelled map rather than rejecting.
                        if (!uriStr.isNullOrBlank()) {
                            val resultMap: WritableMap = Arguments.createMap()
                            resultMap.putBoolean("cancelled", false)
                            resultMap.putString("uri", uriStr)
                            // Missing extras fall back to defaults for a full equirectangular
                            // frame: an intent carrying only a uri yields mode "360", 360 by 180
                            // degrees of field of view, heading 0, 4096 by 2048 pixels and zero
                            // shots.
                            resultMap.putString("mode", data.getStringExtra("mode") ?: "360")
                            resultMap.putDouble("hFovDeg", data.getDoubleExtra("hFovDeg", 360.0))
                            resultMap.putDouble("vFovDeg", data.getDoubleExtra("vFovDeg", 180.0))
                            resultMap.putDouble("poseHeadingDeg", data.getDoubleExtra("poseHeadingDeg", 0.0))
                            resultMap.putInt("width", data.getIntExtra("width", 4096))
                            resultMap.putInt("height", data.getIntExtra("height", 2048))
                            resultMap.putInt("shotsCount", data.getIntExtra("shotsCount", 0))
                            promise.resolve(resultMap)
                            return
                        }
                    }

                    val cancelledMap: WritableMap = Arguments.createMap()
                    cancelledMap.putBoolean("cancelled", true)
                    promise.resolve(cancelledMap)
                }
            }
        }
    }

    init {
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String = "PhotoSphereModule"

    @ReactMethod
    fun launchCapture(options: ReadableMap?, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Current activity is null")
            return
        }

        // Checked after the activity check, so a missing activity is reported first even while a
        // capture is pending.
        if (pendingPromise != null) {
            promise.reject("ALREADY_CAPTURING", "A 360° Photo Sphere capture session is already active")
            return
        }

        // Stored before launching so the result listener can find it; the catch block clears it
        // again if the launch throws.
        pendingPromise = promise

        try {
            val intent = Intent(activity, PhotoSphereActivity::class.java)
            if (options != null) {
                // Each option is forwarded only when its key is present and non-null, so absent or
                // null options leave that extra out of the intent.
                if (options.hasKey("initialMode") && !options.isNull("initialMode")) {
                    intent.putExtra("initialMode", options.getString("initialMode"))
                }
                if (options.hasKey("latitude") && !options.isNull("latitude")) {
                    intent.putExtra("latitude", options.getDouble("latitude"))
                }
                if (options.hasKey("longitude") && !options.isNull("longitude")) {
                    intent.putExtra("longitude", options.getDouble("longitude"))
                }
                if (options.hasKey("altitude") && !options.isNull("altitude")) {
                    intent.putExtra("altitude", options.getDouble("altitude"))
                }
                if (options.hasKey("outputDir") && !options.isNull("outputDir")) {
                    intent.putExtra("outputDir", options.getString("outputDir"))
                }
                if (options.hasKey("lang") && !options.isNull("lang")) {
                    intent.putExtra("lang", options.getString("lang"))
                }
            }
            // The request code is what lets the listener above match the eventual result to this
            // launch.
            activity.startActivityForResult(intent, REQUEST_CODE_PHOTOSPHERE)
        } catch (e: Throwable) {
            pendingPromise = null
            promise.reject("LAUNCH_ERROR", e.message ?: "Failed to launch PhotoSphereActivity", e)
        }
    }
}
