/*
 * Exposes a React Native bridge module for location and background tracking that does not depend
 * on Google Play services. It reports device facts such as Play services availability, a Huawei or
 * Honor brand, and battery-optimization exemption, and it starts or stops two foreground services.
 * It also reads GPS and network fixes straight from LocationManager and sends them to JS as
 * "GeoToolsNativeGnssUpdate" events. A throttled callback from the native tracking service becomes
 * "GeoToolsNativeTrackPulse" events. Listener registration and removal are posted to the main
 * looper through mainHandler, so activeLocationListener and isListening change on that thread,
 * except during teardown.
 */
package com.briverix.fieldapp.pro

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import expo.modules.location.services.LocationTaskService
import java.util.Locale

class GmsCompatModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * The continuous listener registered by startLocationUpdatesFallback. Each start replaces it,
     * and stop or instance teardown removes it. getCurrentLocationFallback uses its own local
     * listener and never touches this field.
     */
    private var activeLocationListener: LocationListener? = null
    /**
     * True only when the last start registered at least one provider. Stop and teardown reset it
     * to false.
     */
    private var isListening: Boolean = false
    /**
     * Every LocationManager registration in this module is posted here, and Looper.getMainLooper()
     * is passed to requestLocationUpdates. Callbacks, the one-shot timeout and the listener state
     * therefore all run on one thread.
     */
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())

    init {
        // Runs before the initializer of lastNativePulseEmitMs further down, because Kotlin runs
        // init blocks and property initializers in textual order. The callback reads that field
        // only when a fix arrives.
        attachNativeTrackingPulseCallback()
    }

    /** DeviceEventEmitter: tick nativo por cada fix capturado (como máximo cada 800 ms). */
    private fun attachNativeTrackingPulseCallback() {
        // Captures the application context rather than a per-call value. A pulse can therefore be
        // emitted whenever the service reports a fix, with or without a pending JS call.
        val rctx = reactApplicationContext
        GeoToolsTrackingForegroundService.setOnNativeFixCapturedListener { trackId ->
            val now = System.currentTimeMillis()
            // Example: fixes at 1000, 1500 and 1900 ms after the last emit window opened at 1000.
            // The fix at 1500 is dropped because 500 < 800, and the fix at 1900 passes because 900
            // ≥ 800.
            if (now - lastNativePulseEmitMs < 800) return@setOnNativeFixCapturedListener
            // The window is stamped before the React instance check. A fix skipped because JS is
            // not running still consumes the 800 ms window.
            lastNativePulseEmitMs = now
            try {
                if (!rctx.hasActiveReactInstance()) return@setOnNativeFixCapturedListener
                val m = Arguments.createMap()
                m.putString("trackId", trackId)
                m.putDouble("timestamp", now.toDouble())
                rctx
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit("GeoToolsNativeTrackPulse", m)
            } catch (t: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Volatile so that a write made on whatever thread invokes the fix callback is visible to the
     * next invocation on another thread.
     */
    @Volatile
    private var lastNativePulseEmitMs: Long = 0L

    override fun getName(): String {
        return "GmsCompatModule"
    }

    /**
     * Either grant is enough. The location methods gated by this check also run with only coarse
     * permission.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            reactApplicationContext,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            reactApplicationContext,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return fine || coarse
    }

    /**
     * Resolves true only for ConnectionResult.SUCCESS. Any other result code, such as missing,
     * disabled or needing an update, resolves false, and so does a thrown exception.
     */
    @ReactMethod
    fun isGmsAvailable(promise: Promise) {
        try {
            val availability = GoogleApiAvailability.getInstance()
            val resultCode = availability.isGooglePlayServicesAvailable(reactApplicationContext)
            val isAvailable = resultCode == ConnectionResult.SUCCESS
            promise.resolve(isAvailable)
        } catch (e: Throwable) {
            // If anything goes wrong, return false safely
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isHuaweiDevice(promise: Promise) {
        try {
            // Lowercasing with Locale.ROOT keeps the substring match independent of the device
            // language. Either manufacturer or brand containing "huawei" or "honor" counts.
            val manufacturer = android.os.Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: ""
            val brand = android.os.Build.BRAND?.lowercase(Locale.ROOT) ?: ""
            val isHuawei = manufacturer.contains("huawei") || brand.contains("huawei") ||
                    manufacturer.contains("honor") || brand.contains("honor")
            promise.resolve(isHuawei)
        } catch (e: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            // When PowerManager is missing or the query throws, the promise resolves true. An
            // unknown state is reported as already exempt.
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (pm == null) {
                promise.resolve(true)
                return
            }
            val pkg = reactApplicationContext.packageName
            promise.resolve(pm.isIgnoringBatteryOptimizations(pkg))
        } catch (t: Throwable) {
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun openBatteryOptimizationSettings(promise: Promise) {
        try {
            val pkg = reactApplicationContext.packageName
            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", pkg, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val direct = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val pm = reactApplicationContext.packageManager
            // The app-details screen is tried first. The general battery-optimization list opens
            // only when app details cannot be resolved. Resolving true means an activity was
            // launched, not that the user changed the setting.
            when {
                fallback.resolveActivity(pm) != null -> {
                    reactApplicationContext.startActivity(fallback)
                    promise.resolve(true)
                }
                direct.resolveActivity(pm) != null -> {
                    reactApplicationContext.startActivity(direct)
                    promise.resolve(true)
                }
                else -> promise.resolve(false)
            }
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun startFallbackForegroundService(title: String?, body: String?, promise: Promise) {
        try {
            // Below API 26 this returns true without starting any service.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                promise.resolve(true)
                return
            }

            val intent = Intent(reactApplicationContext, LocationTaskService::class.java)
            val serviceOptions = Bundle().apply {
                putString("notificationTitle", title ?: "GeoTools Track GPS Activo")
                putString("notificationBody", body ?: "Grabando recorrido en segundo plano")
                putString("notificationColor", "#0D9488")
                putBoolean("killServiceOnDestroy", false)
            }
            // The Expo LocationTaskService receives the package as appId and a fixed task name.
            // Notification title and body fall back to the Spanish defaults above when JS passes
            // null.
            val extras = Bundle().apply {
                putString("appId", reactApplicationContext.packageName)
                putString("taskName", "geotools-fallback-tracking")
                putBoolean("killService", false)
                putBundle("serviceOptions", serviceOptions)
            }
            intent.putExtras(extras)
            ContextCompat.startForegroundService(reactApplicationContext, intent)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stopFallbackForegroundService(promise: Promise) {
        try {
            val intent = Intent(reactApplicationContext, LocationTaskService::class.java)
            // stopService matches by component, so the intent needs no extras.
            reactApplicationContext.stopService(intent)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun startNativeForegroundTracking(
        trackId: String,
        minTimeMs: Double,
        minDistanceM: Double,
        title: String?,
        body: String?,
        promise: Promise
    ) {
        // A missing permission rejects with E_PERMISSION, while every later failure resolves
        // false. Callers must handle both outcomes.
        if (!hasLocationPermission()) {
            promise.reject("E_PERMISSION", "Location permission not granted")
            return
        }

        try {
            // Attaching again on each start installs the pulse callback again in case it was
            // cleared after construction.
            attachNativeTrackingPulseCallback()
            val intent = Intent(reactApplicationContext, GeoToolsTrackingForegroundService::class.java).apply {
                action = "com.briverix.fieldapp.pro.action.START_NATIVE_TRACKING"
                putExtra("track_id", trackId)
                // The interval is truncated and then clamped to 1–10 s, so 250 becomes 1000,
                // 1500.9 becomes 1500 and 30000 becomes 10000. Distance is clamped to 0–5 m, so 12
                // becomes 5.
                putExtra("min_time_ms", minTimeMs.toLong().coerceIn(1000L, 10000L))
                putExtra("min_distance_m", minDistanceM.toFloat().coerceIn(0f, 5f))
                putExtra("notif_title", title ?: "GeoTools Field App - Grabación de Track")
                putExtra("notif_body", body ?: "Grabando recorrido en segundo plano...")
            }
            ContextCompat.startForegroundService(reactApplicationContext, intent)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stopNativeForegroundTracking(promise: Promise) {
        try {
            // The persisted session is cleared before the stop request. The STOP action has no
            // effect on stopService, which matches only the component.
            GeoToolsTrackingForegroundService.clearPersistedSession(reactApplicationContext)
            val intent = Intent(reactApplicationContext, GeoToolsTrackingForegroundService::class.java).apply {
                action = "com.briverix.fieldapp.pro.action.STOP_NATIVE_TRACKING"
            }
            reactApplicationContext.stopService(intent)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun updateNativeTrackingTrackId(newTrackId: String, promise: Promise) {
        try {
            // Resolves true as soon as the service-side call returns without throwing.
            GeoToolsTrackingForegroundService.updateActiveTrackIdForSegmentSplit(reactApplicationContext, newTrackId)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun drainNativeTrackFixes(trackId: String?, promise: Promise) {
        try {
            // Each entry is read with optDouble, so missing fields get defaults: 0.0 for latitude,
            // longitude and altitude, and 25.0 for accuracy. A failure resolves an empty array,
            // which JS cannot tell apart from "no fixes".
            val list = GeoToolsTrackingForegroundService.drainDiskBuffer(reactApplicationContext, trackId)
            val arr = Arguments.createArray()
            for (o in list) {
                val coords = Arguments.createMap()
                coords.putDouble("latitude", o.optDouble("latitude", 0.0))
                coords.putDouble("longitude", o.optDouble("longitude", 0.0))
                coords.putDouble("altitude", o.optDouble("altitude", 0.0))
                coords.putDouble("accuracy", o.optDouble("accuracy", 25.0))
                // Negative or missing speed becomes null. For example, {"speed": -1} yields speed
                // null, while {"speed": 0} keeps 0.
                val sp = o.optDouble("speed", -1.0)
                if (sp >= 0.0) {
                    coords.putDouble("speed", sp)
                } else {
                    coords.putNull("speed")
                }
                // Negative or missing heading is sent as -1.0, not null, unlike speed.
                val hd = o.optDouble("heading", -1.0)
                if (hd >= 0.0) {
                    coords.putDouble("heading", hd)
                } else {
                    coords.putDouble("heading", -1.0)
                }
                val m = Arguments.createMap()
                m.putMap("coords", coords)
                // A fix with no stored timestamp is stamped with the time of draining.
                m.putDouble("timestamp", o.optDouble("timestamp", System.currentTimeMillis().toDouble()))
                arr.pushMap(m)
            }
            promise.resolve(arr)
        } catch (t: Throwable) {
            promise.resolve(Arguments.createArray())
        }
    }

    /**
     * Removes the continuous listener directly instead of posting to mainHandler. It does not stop
     * either foreground service or a pending one-shot request.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        try {
            val rctx = reactApplicationContext
            val lm = rctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val listener = activeLocationListener
            if (listener != null && lm != null) {
                lm.removeUpdates(listener)
            }
            activeLocationListener = null
            isListening = false
        } catch (_: Throwable) {
        }
    }

    /**
     * Builds the shape {coords, timestamp, mocked}. Absent fields get defaults: altitude 0,
     * accuracy 25, heading -1 and speed 0. Vertical accuracy is 0 below API 26. Speed defaults to
     * 0 here but to null in drainNativeTrackFixes.
     */
    internal fun locationToExpoMap(loc: Location): WritableMap {
        val coords = Arguments.createMap()
        coords.putDouble("latitude", loc.latitude)
        coords.putDouble("longitude", loc.longitude)
        coords.putDouble("altitude", if (loc.hasAltitude()) loc.altitude else 0.0)
        coords.putDouble("accuracy", if (loc.hasAccuracy()) loc.accuracy.toDouble() else 25.0)
        val altAcc =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && loc.hasVerticalAccuracy()) {
                loc.verticalAccuracyMeters.toDouble()
            } else {
                0.0
            }
        coords.putDouble("altitudeAccuracy", altAcc)
        coords.putDouble("heading", if (loc.hasBearing()) loc.bearing.toDouble() else -1.0)
        coords.putDouble("speed", if (loc.hasSpeed()) loc.speed.toDouble() else 0.0)

        val top = Arguments.createMap()
        top.putMap("coords", coords)
        top.putDouble("timestamp", loc.time.toDouble())
        // API 31+ uses Location.isMock, and older versions use the deprecated isFromMockProvider.
        val mocked =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                loc.isMock
            } else {
                @Suppress("DEPRECATION")
                loc.isFromMockProvider
            }
        top.putBoolean("mocked", mocked)
        return top
    }

    @SuppressLint("MissingPermission")
    private fun pickBestLastKnown(lm: LocationManager): Location? {
        var best: Location? = null
        // The fused provider is queried only on API 31+, where the constant exists. The order
        // below affects which fix wins, because each candidate is compared only with the current
        // best.
        val providers =
            buildList {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    add(LocationManager.FUSED_PROVIDER)
                }
                add(LocationManager.GPS_PROVIDER)
                add(LocationManager.NETWORK_PROVIDER)
                add(LocationManager.PASSIVE_PROVIDER)
            }
        for (p in providers) {
            try {
                // Providers missing on the device are skipped. An exception from one provider is
                // swallowed, so the remaining providers are still checked.
                if (lm.allProviders.contains(p)) {
                    val l = lm.getLastKnownLocation(p) ?: continue
                    if (best == null) {
                        best = l
                        continue
                    }
                    val bTime = best.time
                    val lTime = l.time
                    // A fix more than 60 s newer always wins, and one more than 60 s older is
                    // skipped. Within that window, the lower accuracy radius wins. Example: GPS at
                    // t=100 s with 20 m is kept over network at t=130 s with 50 m. Passive at
                    // t=200 s then replaces it, because 200 > 160.
                    if (lTime > bTime + 60_000L) best = l
                    else if (lTime < bTime - 60_000L) continue
                    else if (l.accuracy < best.accuracy) best = l
                }
            } catch (_: Throwable) {
            }
        }
        return best
    }

    @ReactMethod
    @SuppressLint("MissingPermission")
    fun startLocationUpdatesFallback(minTimeMs: Double, minDistanceM: Double, promise: Promise) {
        // Permission and LocationManager are checked on the calling thread, and failures reject at
        // once. Everything after that runs later on the main looper.
        if (!hasLocationPermission()) {
            promise.reject("E_PERMISSION", "Location permission not granted")
            return
        }
        val lm = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run {
            promise.reject("E_NO_LM", "LocationManager unavailable")
            return
        }
        mainHandler.post {
            try {
                // Any earlier listener is removed first, so repeated starts never leave two
                // listeners emitting duplicate events.
                activeLocationListener?.let {
                    try {
                        lm.removeUpdates(it)
                    } catch (_: Throwable) {
                    }
                }
                val listener =
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            try {
                                val rctx = reactApplicationContext
                                if (!rctx.hasActiveReactInstance()) return
                                rctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                    ?.emit("GeoToolsNativeGnssUpdate", locationToExpoMap(location))
                            } catch (_: Throwable) {
                            }
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                        override fun onProviderEnabled(provider: String) {}

                        override fun onProviderDisabled(provider: String) {}
                    }
                // The interval is clamped to 0.5–60 s, so 100 becomes 500. A negative distance
                // becomes 0.
                val intervalMs = minTimeMs.toLong().coerceIn(500L, 60_000L)
                val minDist = minDistanceM.toFloat().coerceAtLeast(0f)
                var registered = 0
                // Only GPS and network are registered here, though pickBestLastKnown also reads
                // fused and passive. One listener object serves both providers.
                for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    try {
                        if (lm.allProviders.contains(p)) {
                            lm.requestLocationUpdates(p, intervalMs, minDist, listener, Looper.getMainLooper())
                            registered++
                        }
                    } catch (_: Throwable) {
                    }
                }
                // The listener is stored even when no provider registered, in which case the
                // promise resolves false.
                activeLocationListener = listener
                isListening = registered > 0
                // Emits the best cached fix right away, so JS gets a position before the first
                // live update. No age limit is applied, so the fix can be old.
                pickBestLastKnown(lm)?.let { first ->
                    try {
                        val rctx = reactApplicationContext
                        if (rctx.hasActiveReactInstance()) {
                            rctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                ?.emit("GeoToolsNativeGnssUpdate", locationToExpoMap(first))
                        }
                    } catch (_: Throwable) {
                    }
                }
                promise.resolve(isListening)
            } catch (t: Throwable) {
                promise.reject("E_START_UPDATES", t.message, t)
            }
        }
    }

    @ReactMethod
    fun stopLocationUpdatesFallback(promise: Promise) {
        // Posted to the same handler as start, so it runs after any start that was posted before
        // it. It resolves true even when nothing was listening.
        mainHandler.post {
            try {
                val lm = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                activeLocationListener?.let { l ->
                    try {
                        lm?.removeUpdates(l)
                    } catch (_: Throwable) {
                    }
                }
                activeLocationListener = null
                isListening = false
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    @SuppressLint("MissingPermission")
    fun getCurrentLocationFallback(timeoutMs: Double, promise: Promise) {
        if (!hasLocationPermission()) {
            promise.reject("E_PERMISSION", "Location permission not granted")
            return
        }
        val lm = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run {
            promise.reject("E_NO_LM", "LocationManager unavailable")
            return
        }
        mainHandler.post {
            // Every way this request can end (a fix, the timeout, or failing to register) checks
            // and sets this flag first, so the promise settles exactly once. All three run on the
            // main looper, so a plain local is enough.
            var settled = false
            // Unlike the continuous start, providers must also be enabled here. With none enabled,
            // the request uses the best cached fix or rejects E_LOCATION_OFF.
            val providers =
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { p ->
                    try {
                        lm.allProviders.contains(p) && lm.isProviderEnabled(p)
                    } catch (_: Throwable) {
                        false
                    }
                }
            if (providers.isEmpty()) {
                val loc = pickBestLastKnown(lm)
                if (loc != null) promise.resolve(locationToExpoMap(loc))
                else promise.reject("E_LOCATION_OFF", "No location providers enabled")
                return@post
            }
            // A var because the timeout runnable is built before the listener exists and needs to
            // remove it later.
            var singleListener: LocationListener? = null
            // On expiry the listener is removed, and the request falls back to the best cached fix
            // or rejects E_TIMEOUT.
            val timeout =
                Runnable {
                    if (settled) return@Runnable
                    settled = true
                    try {
                        // singleListener is assigned before postDelayed is called. The runnable
                        // can only run after this block finishes on the same looper, so the value
                        // is set by then.
                        lm.removeUpdates(singleListener!!)
                    } catch (_: Throwable) {
                    }
                    pickBestLastKnown(lm)?.let { promise.resolve(locationToExpoMap(it)) }
                        ?: promise.reject("E_TIMEOUT", "GNSS location request timed out")
                }
            singleListener =
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        if (settled) return
                        settled = true
                        // Cancels the pending timeout, so a fix arriving first leaves no runnable
                        // behind.
                        mainHandler.removeCallbacks(timeout)
                        try {
                            // Removing by listener unregisters it from every provider it was
                            // registered with.
                            lm.removeUpdates(this)
                        } catch (_: Throwable) {
                        }
                        promise.resolve(locationToExpoMap(location))
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                    override fun onProviderEnabled(provider: String) {}

                    override fun onProviderDisabled(provider: String) {}
                }

            // For example, 1000 becomes 2500 and 60000 becomes 20000.
            val timeoutMsClamped = timeoutMs.toLong().coerceIn(2500L, 20_000L)
            mainHandler.postDelayed(timeout, timeoutMsClamped)
            var ok = false
            for (p in providers) {
                try {
                    // A 500 ms interval with 0 m distance means the first fix from either provider
                    // settles the request.
                    lm.requestLocationUpdates(p, 500L, 0f, singleListener!!, Looper.getMainLooper())
                    ok = true
                } catch (_: Throwable) {
                }
            }
            // If every registration threw, the timeout is cancelled and the best cached fix is
            // used, otherwise E_REGISTER is returned.
            if (!ok && !settled) {
                settled = true
                mainHandler.removeCallbacks(timeout)
                val loc = pickBestLastKnown(lm)
                if (loc != null) promise.resolve(locationToExpoMap(loc))
                else promise.reject("E_REGISTER", "Could not register LocationManager listener")
            }
        }
    }

    @ReactMethod
    fun getLastKnownLocationFallback(promise: Promise) {
        // Missing permission resolves null here rather than rejecting, unlike the other location
        // methods.
        if (!hasLocationPermission()) {
            promise.resolve(null)
            return
        }
        try {
            val lm = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run {
                promise.resolve(null)
                return
            }
            val l = pickBestLastKnown(lm)
            promise.resolve(if (l != null) locationToExpoMap(l) else null)
        } catch (t: Throwable) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun isNativeForegroundTrackingRunning(promise: Promise) {
        try {
            // Reads the service's running flag, and any failure reports false.
            promise.resolve(GeoToolsTrackingForegroundService.isServiceRunning().get())
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

}
