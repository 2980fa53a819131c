/*
 * Records GPS fixes for one track id into an append-only JSON-lines file in filesDir while running
 * as a location foreground service. onStartCommand writes the start intent's settings to
 * SharedPreferences and then always reads them back, so a sticky restart with a null intent
 * resumes the same session. Clearing those preferences makes a later restart stop itself. Each fix
 * is appended under bufferLock and then reported through onNativeFixCaptured. drainDiskBuffer
 * takes the same lock to remove one track's lines and rewrite the rest. activeTrackId is
 * process-wide state read by the listener and changed by segment splits.
 */
package com.briverix.fieldapp.pro

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that records GPS fixes of a track to a buffer on disk, so they survive while
 * JS is paused. GmsCompatModule starts and stops it, drains the buffer and turns each fix's
 * callback into a "GeoToolsNativeTrackPulse" event. The session is persisted, so a restart by the
 * system without an intent goes on with it.
 */
class GeoToolsTrackingForegroundService : Service() {

    private var locationManager: LocationManager? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Fixes that arrive while activeTrackId is null are dropped.
            val trackId = activeTrackId ?: return
            // The fix is on disk before the callback fires, so a listener that drains on the
            // callback finds it.
            appendFix(applicationContext, location, trackId)
            onNativeFixCaptured?.invoke(trackId)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = prefs(this)
        // Only an explicit start overwrites the session; a restart with a null intent, or any
        // other action, keeps what was persisted. Missing interval and distance extras default to
        // 1000 ms and 0 m.
        if (intent?.action == ACTION_START) {
            prefs.edit()
                .putString(KEY_TRACK_ID, intent.getStringExtra("track_id"))
                .putLong(KEY_MIN_TIME, intent.getLongExtra("min_time_ms", 1000L))
                .putFloat(KEY_MIN_DISTANCE, intent.getFloatExtra("min_distance_m", 0f))
                .putString(KEY_TITLE, intent.getStringExtra("notif_title"))
                .putString(KEY_BODY, intent.getStringExtra("notif_body"))
                .apply()
        }
        val trackId = prefs.getString(KEY_TRACK_ID, null)
        // With no persisted track id, for instance after clearPersistedSession, the service stops
        // and asks not to be recreated.
        if (trackId == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        activeTrackId = trackId
        // Entering the foreground on every start command, restarts included, keeps the
        // notification up while recording.
        startInForeground(prefs.getString(KEY_TITLE, null), prefs.getString(KEY_BODY, null))
        // Calling this again replaces any earlier registration, because requestUpdates removes the
        // listener first.
        requestUpdates(prefs.getLong(KEY_MIN_TIME, 1000L), prefs.getFloat(KEY_MIN_DISTANCE, 0f))
        running.set(true)
        // Lets the system recreate a killed service; the recreated service gets a null intent and
        // resumes from the persisted prefs.
        return START_STICKY
    }

    private fun startInForeground(title: String?, body: String?) {
        // From API 26 a notification needs a channel; creating the same channel id again does not
        // add a second one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "GPS tracking", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
        // From API 29 the foreground service type is given explicitly as location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates(minTimeMs: Long, minDistanceM: Float) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Removes the listener through the previously stored manager, so a second start doesn't
        // leave the old registration active alongside the new one.
        locationManager?.removeUpdates(listener)
        try {
            // Callbacks are delivered on the main looper, so onLocationChanged and the file append
            // run on the main thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, listener, Looper.getMainLooper())
            // Set only on success, so onDestroy unregisters only a listener that was actually
            // registered.
            locationManager = lm
        } catch (_: SecurityException) {
            // The permission was taken back: the service keeps its notification and records
            // nothing.
        }
    }

    override fun onDestroy() {
        // Unregisters before clearing running, so no fix is appended after the flag turns false.
        // The persisted session is left as it is here.
        locationManager?.removeUpdates(listener)
        locationManager = null
        running.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_START = "com.briverix.fieldapp.pro.action.START_NATIVE_TRACKING"
        private const val CHANNEL_ID = "geotools_native_tracking"
        private const val NOTIFICATION_ID = 7301
        private const val PREFS = "geotools_native_tracking"
        private const val KEY_TRACK_ID = "track_id"
        private const val KEY_MIN_TIME = "min_time_ms"
        private const val KEY_MIN_DISTANCE = "min_distance_m"
        private const val KEY_TITLE = "notif_title"
        private const val KEY_BODY = "notif_body"
        private const val BUFFER_FILE = "native_track_fixes.jsonl"

        /**
         * Process-wide flag; isServiceRunning returns the AtomicBoolean itself, so callers see
         * later changes.
         */
        private val running = AtomicBoolean(false)
        /**
         * Serialises appends with the read-filter-rewrite in drainDiskBuffer; otherwise a fix
         * appended during a drain could be overwritten by the rewrite.
         */
        private val bufferLock = Any()

        @Volatile
        private var activeTrackId: String? = null

        @Volatile
        private var onNativeFixCaptured: ((String) -> Unit)? = null

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun bufferFile(context: Context) = File(context.filesDir, BUFFER_FILE)

        fun isServiceRunning(): AtomicBoolean = running

        fun setOnNativeFixCapturedListener(listener: (String) -> Unit) {
            onNativeFixCaptured = listener
        }

        fun clearPersistedSession(context: Context) {
            // With the prefs empty, a later sticky restart finds no track id and stops.
            prefs(context).edit().clear().apply()
        }

        /** Fixes recorded from now on belong to newTrackId. */
        fun updateActiveTrackIdForSegmentSplit(context: Context, newTrackId: String) {
            // The in-memory id changes at once. The persisted id is rewritten only if a session is
            // stored, so a split never creates a session.
            activeTrackId = newTrackId
            val prefs = prefs(context)
            if (prefs.contains(KEY_TRACK_ID)) prefs.edit().putString(KEY_TRACK_ID, newTrackId).apply()
        }

        private fun appendFix(context: Context, location: Location, trackId: String) {
            val fix = JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("timestamp", location.time)
                .put("trackId", trackId)
            // Optional fields are written only when the fix has them, so they are absent from the
            // line rather than zero.
            if (location.hasAltitude()) fix.put("altitude", location.altitude)
            if (location.hasAccuracy()) fix.put("accuracy", location.accuracy.toDouble())
            if (location.hasSpeed()) fix.put("speed", location.speed.toDouble())
            if (location.hasBearing()) fix.put("heading", location.bearing.toDouble())
            synchronized(bufferLock) {
                // One JSON object per line; the trailing newline keeps the next append on a line
                // of its own.
                bufferFile(context).appendText(fix.toString() + "\n")
            }
        }

        /** Removes and returns the buffered fixes of trackId (all of them when null). */
        fun drainDiskBuffer(context: Context, trackId: String?): List<JSONObject> {
            synchronized(bufferLock) {
                val file = bufferFile(context)
                if (!file.exists()) return emptyList()
                // Blank lines are skipped, and a null trackId drains every fix. Example: lines for
                // tracks a, b, a drained with "a" return both a fixes and leave only b. A
                // malformed line throws before the rewrite, leaving the file unchanged.
                val (drained, kept) = file.readLines()
                    .filter { it.isNotBlank() }
                    .map { JSONObject(it) }
                    .partition { trackId == null || it.optString("trackId") == trackId }
                // Kept fixes are written back in their original order, each on its own line.
                file.writeText(kept.joinToString("") { it.toString() + "\n" })
                return drained
            }
        }
    }
}
