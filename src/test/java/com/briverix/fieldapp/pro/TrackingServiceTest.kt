/*
 * Drives the foreground tracking service through GmsCompatModule and directly through its
 * companion functions. The first test needs the location permission, then starts tracking, feeds
 * GPS fixes and checks the pulses, the drained fixes, the switch to a new track id and the stop.
 * The second restarts the service with no intent after the player is closed. It checks that the
 * persisted session goes on recording to the old track until the id changes, that each drain
 * returns its own track's fixes, and that with the session cleared the service stops itself.
 */
package com.briverix.fieldapp.pro

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackingServiceTest : AppTest() {

    /**
     * Drained fixes are removed, so a second drain right after returns nothing.
     */
    private fun drain(trackId: String?) = resolve("GmsCompatModule.drainNativeTrackFixes ${json(trackId)}") as JSONArray

    @Test
    fun nativeTrackingRecordsFixesAndSplitsSegments() {
        // Without the location permission the start is rejected.
        assertTrue(reject("GmsCompatModule.startNativeForegroundTracking [\"t1\", 500, 3, \"T\", \"B\"]").startsWith("E_PERMISSION"))
        run("grant ACCESS_FINE_LOCATION")
        val started = run("call GmsCompatModule.startNativeForegroundTracking [\"t1\", 500, 3, \"Tracking\", \"Recording\"]")
        // The last two start arguments become the notification's title and text.
        assertTrue(started.toString(), started.containsAll(listOf(
            "resolve GmsCompatModule.startNativeForegroundTracking true",
            "started ${GeoToolsTrackingForegroundService::class.java.name}",
            "notification Tracking | Recording")))
        assertEquals(true, resolve("GmsCompatModule.isNativeForegroundTrackingRunning"))

        val pulses = run("fix gps 4.60 -74.10 5", "wait 1100", "fix gps 4.61 -74.09 6", "wait 1100", "fix gps 4.62 -74.08 7")
        assertEquals(listOf("t1", "t1", "t1"), events(pulses, "GeoToolsNativeTrackPulse").map { (it as JSONObject).getString("trackId") })
        val fixes = drain(null)
        assertEquals(3, fixes.length())
        val first = fixes.getJSONObject(0).getJSONObject("coords")
        assertEquals(4.60, first.getDouble("latitude"), 1e-9)
        assertEquals(-74.10, first.getDouble("longitude"), 1e-9)
        assertEquals(5.0, first.getDouble("accuracy"), 1e-9)
        assertTrue(first.isNull("speed"))
        assertEquals(-1.0, first.getDouble("heading"), 1e-9)
        assertEquals(0, drain(null).length())

        run("call GmsCompatModule.updateNativeTrackingTrackId [\"t2\"]", "wait 1100", "fix gps 4.63 -74.07 5")
        // The t1 fixes were drained above and the fix after the switch belongs to t2, so t1 has
        // nothing left.
        assertEquals(0, drain("t1").length())
        assertEquals(1, drain("t2").length())

        assertTrue(run("call GmsCompatModule.stopNativeForegroundTracking").contains("stopped ${GeoToolsTrackingForegroundService::class.java.name}"))
        assertEquals(false, resolve("GmsCompatModule.isNativeForegroundTrackingRunning"))
    }

    /**
     * Time and elapsed realtime are set to now so the fix counts as current.
     */
    private fun location(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = -74.0; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun restartWithoutIntentGoesOnWithThePersistedSessionAndDrainKeepsOtherTracks() {
        run("grant ACCESS_FINE_LOCATION", "call GmsCompatModule.startNativeForegroundTracking [\"a\", 1000, 0, \"T\", \"B\"]",
            "fix gps 1.0 -74.0 5", "wait 1100")
        player.close()
        // The system restarts the killed service with no intent.
        val lm = player.app.getSystemService(LocationManager::class.java)
        val restarted = Robolectric.buildService(GeoToolsTrackingForegroundService::class.java, null as Intent?).create()
        // Flags 0 and start id 2, together with the null intent passed to buildService.
        restarted.startCommand(0, 2)
        assertTrue(GeoToolsTrackingForegroundService.isServiceRunning().get())
        shadowOf(lm).simulateLocation(location(2.0))
        player.pass(1100)
        GeoToolsTrackingForegroundService.updateActiveTrackIdForSegmentSplit(player.app, "b")
        shadowOf(lm).simulateLocation(location(3.0))
        player.pass(10)

        val a = GeoToolsTrackingForegroundService.drainDiskBuffer(player.app, "a")
        // Both the fix from before the close and the one after the restart went to track a, the
        // persisted id.
        assertEquals(listOf(1.0, 2.0), a.map { it.getDouble("latitude") })
        // With null, the drain returns what is left: the fix recorded after the switch to b.
        val b = GeoToolsTrackingForegroundService.drainDiskBuffer(player.app, null)
        assertEquals(listOf(3.0), b.map { it.getDouble("latitude") })
        assertEquals("b", b[0].getString("trackId"))

        restarted.destroy()

        // Once the session is cleared, a restart without an intent has no track and stops itself.
        GeoToolsTrackingForegroundService.clearPersistedSession(player.app)
        val again = Robolectric.buildService(GeoToolsTrackingForegroundService::class.java, null as Intent?).create()
        again.startCommand(0, 3)
        // isStoppedBySelf shows that the service stopped itself.
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
        again.destroy()
    }
}
