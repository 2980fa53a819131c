/*
 * Exercises GmsCompatModule through the script bridge and Robolectric's LocationManager shadow. It
 * covers device checks and settings intents, the fallback and native foreground services, clamping
 * of location requests, one-shot current location, and the choice among last known fixes. Script
 * lines such as grant, fix and install change the simulated device. Legacy GPS requests are read
 * back from the shadow to check the interval and distance actually requested.
 */
package com.briverix.fieldapp.pro

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GmsCompatTest : AppTest() {
    /**
     * A getter, so each use reads the manager of the app the player is currently running.
     */
    private val lm get() = player.app.getSystemService(LocationManager::class.java)

    private fun latitude(fix: Any?) = (fix as JSONObject).getJSONObject("coords").getDouble("latitude")

    @Test
    fun deviceQuestionsAndSettings() {
        // Without the services package the check is false; installing it flips the answer.
        assertEquals(false, resolve("GmsCompatModule.isGmsAvailable"))
        run("install com.google.android.gms")
        assertEquals(true, resolve("GmsCompatModule.isGmsAvailable"))
        assertEquals(false, resolve("GmsCompatModule.isHuaweiDevice"))
        // Only the manufacturer string changes between the two isHuaweiDevice calls.
        run("manufacturer HONOR")
        assertEquals(true, resolve("GmsCompatModule.isHuaweiDevice"))
        assertEquals(false, resolve("GmsCompatModule.isIgnoringBatteryOptimizations"))
        // Opening battery settings resolves true and starts the app-details settings screen.
        val settings = run("call GmsCompatModule.openBatteryOptimizationSettings")
        assertTrue(settings.toString(), settings.containsAll(listOf(
            "resolve GmsCompatModule.openBatteryOptimizationSettings true", "started android.settings.APPLICATION_DETAILS_SETTINGS")))
    }

    @Test
    fun fallbackForegroundServiceShowsItsNotificationUntilStopped() {
        // The given title is shown as is, while a null body falls back to a default text.
        val started = run("call GmsCompatModule.startFallbackForegroundService [\"Track on\", null]")
        assertTrue(started.toString(), started.containsAll(listOf(
            "started expo.modules.location.services.LocationTaskService",
            "notification Track on | Grabando recorrido en segundo plano")))
        assertTrue(run("call GmsCompatModule.stopFallbackForegroundService").contains("stopped expo.modules.location.services.LocationTaskService"))
    }

    @Test
    fun locationUpdatesAreEmittedUntilStoppedWithClampedRequests() {
        // Without a location permission the start is rejected with E_PERMISSION.
        assertTrue(reject("GmsCompatModule.startLocationUpdatesFallback [1000, 0]").startsWith("E_PERMISSION"))
        // A network fix placed before the start is emitted at once as the first update.
        run("grant ACCESS_FINE_LOCATION", "fix network 4.5 -74.0 30")
        // A request of 100 ms and -3 m comes out as 500 ms and 0 m; a later 120000 ms comes out as
        // 60000 ms.
        val started = run("call GmsCompatModule.startLocationUpdatesFallback [100, -3]")
        assertEquals(listOf(4.5), events(started, "GeoToolsNativeGnssUpdate").map { latitude(it) })
        val request = shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).single()
        assertEquals(500L, request.intervalMillis)
        assertEquals(0f, request.minUpdateDistanceMeters)
        assertEquals(listOf(4.6), events(run("fix gps 4.6 -74.0 5"), "GeoToolsNativeGnssUpdate").map { latitude(it) })
        // After stopping and a short wait, a new GPS fix produces no event.
        run("call GmsCompatModule.stopLocationUpdatesFallback", "wait 600")
        assertTrue(events(run("fix gps 4.7 -74.0 5"), "GeoToolsNativeGnssUpdate").isEmpty())

        run("call GmsCompatModule.startLocationUpdatesFallback [120000, 2]")
        assertEquals(60_000L, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
    }

    @Test
    fun nativeTrackingClampsIntervalAndDistance() {
        // Coarse permission is enough to start native tracking. A request of 30000 ms and 12.5 m
        // comes out as 10000 ms and 5 m, and a null title and body give the default notification.
        run("grant ACCESS_COARSE_LOCATION", "call GmsCompatModule.startNativeForegroundTracking [\"t\", 30000, 12.5, null, null]")
        val request = shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).single()
        assertEquals(10_000L, request.intervalMillis)
        assertEquals(5f, request.minUpdateDistanceMeters)
        assertTrue(player.output.contains("notification GeoTools Field App - Grabación de Track | Grabando recorrido en segundo plano..."))
    }

    @Test
    fun currentLocationWaitsForAFixThenFallsBackToTheLastKnownOrTimesOut() {
        // Without permission, the last-known lookup resolves null rather than rejecting.
        assertEquals(JSONObject.NULL, resolve("GmsCompatModule.getLastKnownLocationFallback"))
        run("grant ACCESS_FINE_LOCATION")
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The timeout is raised to 2.5 s at least.
        val t0 = SystemClock.uptimeMillis()
        // A 1000 ms request with no fix rejects with E_TIMEOUT, no earlier than 2500 ms after the
        // call.
        assertTrue(reject("GmsCompatModule.getCurrentLocationFallback [1000]").startsWith("E_TIMEOUT"))
        assertTrue(SystemClock.uptimeMillis() - t0 >= 2500)

        // A GPS fix arriving 100 ms into a 5000 ms wait resolves the pending call with that fix.
        val lines = run("call& GmsCompatModule.getCurrentLocationFallback [5000]", "wait 100", "fix gps 4.61 -74.0 5")
        assertEquals(4.61, latitude(JSONObject(lines.first { it.startsWith("resolve") }.substringAfter("Fallback "))), 1e-9)

        // The network fix becomes known to the manager, and a 2500 ms call then resolves with it.
        run("fix network 4.62 -74.0 3")
        assertEquals(4.62, latitude(resolve("GmsCompatModule.getCurrentLocationFallback [2500]")), 1e-9)
    }

    private fun lastKnown(provider: String, lat: Double, time: Long, accuracy: Float) =
        shadowOf(lm).setLastKnownLocation(provider, Location(provider).also {
            it.latitude = lat; it.time = time; it.accuracy = accuracy
        })

    @Test
    fun bestLastKnownPrefersFreshnessThenAccuracy() {
        run("grant ACCESS_FINE_LOCATION")
        // The network fix is 30 s newer and more accurate, at 5 m against 20 m, so it wins.
        lastKnown(LocationManager.GPS_PROVIDER, 1.0, 100_000, 20f)
        lastKnown(LocationManager.NETWORK_PROVIDER, 2.0, 130_000, 5f)
        assertEquals(2.0, latitude(resolve("GmsCompatModule.getLastKnownLocationFallback")), 0.0)
        // The network fix is still 30 s newer but now ±50 m, so the older, more accurate GPS fix
        // wins.
        lastKnown(LocationManager.NETWORK_PROVIDER, 2.0, 130_000, 50f)
        assertEquals(1.0, latitude(resolve("GmsCompatModule.getLastKnownLocationFallback")), 0.0)
        // Now 70 s newer, the network fix wins despite its ±500 m accuracy.
        lastKnown(LocationManager.NETWORK_PROVIDER, 2.0, 170_000, 500f)
        assertEquals(2.0, latitude(resolve("GmsCompatModule.getLastKnownLocationFallback")), 0.0)
        lastKnown(LocationManager.GPS_PROVIDER, 1.0, 240_000, 90f)
        // The GPS fix at ±90 m is 70 s newer than the passive fix at ±1 m, and the GPS fix wins.
        lastKnown(LocationManager.PASSIVE_PROVIDER, 3.0, 170_000, 1f)
        assertEquals(1.0, latitude(resolve("GmsCompatModule.getLastKnownLocationFallback")), 0.0)
    }
}
