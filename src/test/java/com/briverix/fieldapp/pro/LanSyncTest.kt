/*
 * Runs LanSyncModule's host as an HTTP server on the loopback address and plays the other phone,
 * through the harness's http command, raw sockets and HttpURLConnection. The host starts either
 * through startPairingHost, with a pin, an expiry, a group, a secret and a bundle, or by hosting a
 * project bundle for a linked group. port keeps the port of the last start, and http sends to it.
 * The tests check discovery, pairing, sync with tombstones, media serving, error statuses and that
 * stopAll frees the port; stopServers runs stopAll after every test.
 */
package com.briverix.fieldapp.pro

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

class LanSyncTest : AppTest() {
    /**
     * Set by host and by tests that start hosting themselves; every http request goes to this
     * port.
     */
    private var port = 0

    @After
    fun stopServers() {
        run("call LanSyncModule.stopAll")
    }

    /**
     * Starts a pairing host with secret s1, checks that it succeeded and keeps its port; expiresAt
     * is in epoch milliseconds, as the callers' currentTimeMillis shows.
     */
    private fun host(code: String, expiresAt: Long, group: String = "g1", bundle: String = "{\"project\":\"p1\"}") {
        val r = resolveMap("LanSyncModule.startPairingHost ${json(code, expiresAt, group, "s1", bundle)}")
        assertTrue(r.getBoolean("ok"))
        port = r.getInt("port")
    }

    /** Status and body of a request another phone sends. */
    private fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
        // The reply line reads "http <status> <body>".
        val line = run("http $method http://127.0.0.1:$port$path${body?.let { " $it" } ?: ""}").first { it.startsWith("http ") }
        // For "http 403 {...}" this gives 403 and "{...}": the status is the second token and the
        // body is everything after the second space.
        return line.split(' ')[1].toInt() to line.substringAfter(' ').substringAfter(' ')
    }

    @Test
    fun pairingFindsTheHostByPinAndHandsOverTheBundle() {
        host("AB12CD", System.currentTimeMillis() + 600_000)
        // A lower-case pin still finds the host started with AB12CD.
        val found = resolveMap("LanSyncModule.discoverByPin [\"ab12cd\", 3000]")
        assertTrue(found.getBoolean("found"))
        assertEquals(port, found.getInt("port"))
        assertEquals("g1", found.getString("syncGroupId"))
        assertFalse(resolveMap("LanSyncModule.discoverByPin [\"ZZ99ZZ\", 600]").getBoolean("found"))

        // Pairing hands over the secret and the bundle and emits one onLanPeerSynced event of type
        // pair.
        val lines = run("http POST http://127.0.0.1:$port/pair {\"code\":\"ab12cd\"}")
        val paired = JSONObject(lines.first { it.startsWith("http 200 ") }.removePrefix("http 200 "))
        assertEquals("s1", paired.getString("syncSecret"))
        assertEquals("p1", paired.getJSONObject("bundle").getString("project"))
        assertEquals("pair", (events(lines, "onLanPeerSynced").single() as JSONObject).getString("type"))
    }

    @Test
    fun linkedGroupSyncServesTheBundleWithTombstones() {
        val deleted = "[{\"id\":\"r9\"}]"
        // Hosting a bundle with tombstones starts a server on its own, and the port is read from
        // the end of lanUrl.
        val r = resolveMap("LanSyncModule.updateHostedProjectBundleWithTombstones ${json("g2", "s2", "{\"v\":1}", deleted)}")
        port = r.getString("lanUrl").substringAfterLast(':').toInt()
        val found = resolveMap("LanSyncModule.discoverLinkedGroup [\"g2\", 3000]")
        assertTrue(found.getBoolean("found"))
        assertEquals("g2", found.getString("syncGroupId"))

        // This update sends no tombstones, yet the sync reply below still carries r9 next to the
        // new v of 2.
        resolve("LanSyncModule.updateHostedProjectBundle ${json("g2", "s2", "{\"v\":2}")}")
        val lines = run("http POST http://127.0.0.1:$port/sync {\"syncGroupId\":\"g2\",\"syncSecret\":\"s2\"}")
        val synced = JSONObject(lines.first { it.startsWith("http 200 ") }.removePrefix("http 200 "))
        assertEquals(2, synced.getJSONObject("bundle").getInt("v"))
        assertEquals("r9", synced.getJSONArray("deletedRecords").getJSONObject(0).getString("id"))
        assertEquals("sync", (events(lines, "onLanPeerSynced").single() as JSONObject).getString("type"))
    }

    @Test
    fun mediaIsServedToTheLinkedGroupOnly() {
        resolve("LanSyncModule.updateHostedProjectBundle ${json("g2", "s2", "{}")}")
        // A pairing host with an expired pin is started only for its port; media is checked
        // against the linked group g2, not the pairing group g9.
        port = resolveMap("LanSyncModule.startPairingHost ${json("X", 0, "g9", "s9", "{}")}").getInt("port")
        val photo = File(player.app.filesDir, "a.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val gone = File(player.app.filesDir, "gone.jpg")
        val map = JSONObject().put("a.jpg", "file://${photo.absolutePath}").put("gone.jpg", gone.absolutePath)
        // The count includes gone.jpg although its file does not exist; sources may be file URIs
        // or plain paths.
        assertEquals(2, resolveMap("LanSyncModule.registerHostedMediaMap ${json("g2", map.toString())}").getInt("count"))
        // A blank group id is rejected.
        assertTrue(reject("LanSyncModule.registerHostedMediaMap ${json(" ", "{}")}").startsWith("LAN_MEDIA_ERR"))

        // Read directly, because http returns the body as a line of text and this check needs the
        // raw bytes.
        val conn = URL("http://127.0.0.1:$port/media/a.jpg?group=g2&secret=s2").openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        assertTrue(photo.readBytes().contentEquals(conn.inputStream.readBytes()))
        // A wrong secret gives 403, an unregistered name 404, and a registered name whose file is
        // missing also 404.
        assertEquals(403, http("GET", "/media/a.jpg?group=g2&secret=bad").first)
        assertEquals(404, http("GET", "/media/b.jpg?group=g2&secret=s2").first)
        assertEquals(404, http("GET", "/media/gone.jpg?group=g2&secret=s2").first)
    }

    @Test
    fun serverAnswersErrorsAndStops() {
        host("AB12CD", System.currentTimeMillis() + 600_000)
        assertTrue(resolve("LanSyncModule.getLocalIpAddress") is String)
        assertEquals(port, JSONObject(http("GET", "/ping").second).getInt("port"))
        assertEquals(403, http("POST", "/pair", "{\"code\":\"WRONG1\"}").first)
        assertEquals(403, http("POST", "/sync", "{\"syncGroupId\":\"g1\",\"syncSecret\":\"bad\"}").first)
        assertEquals(404, http("GET", "/nothing").first)
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("POST /sync HTTP/1.1\r\nContent-Length: 30000000\r\n\r\n".toByteArray())
            val answer = String(s.getInputStream().readBytes())
            assertTrue(answer, answer.startsWith("HTTP/1.1 413"))
        }
        // A peer that drops the connection mid-request ends that request only: nothing escapes the
        // pool thread (which would end the app on a phone).
        val uncaught = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught.add(e) } }
        try {
            Socket("127.0.0.1", port).use { s ->
                s.getOutputStream().write("GET /ping HTTP/1.1\r\n".toByteArray())
                // A linger time of 0 makes the close reset the connection in the middle of the
                // request.
                s.setSoLinger(true, 0)
            }
            player.pass(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), synchronized(uncaught) { uncaught.toList() })
        // Once the pin is cleared, even the right code is refused.
        resolve("LanSyncModule.clearPairingPin")
        assertEquals(403, http("POST", "/pair", "{\"code\":\"AB12CD\"}").first)
        // An expiry one second in the past gives 410 rather than 403.
        host("AB12CD", System.currentTimeMillis() - 1000)
        assertEquals(410, http("POST", "/pair", "{\"code\":\"AB12CD\"}").first)

        resolve("LanSyncModule.stopAll")
        // Nothing listens on the port any more: it can be bound again (the accepting thread lets
        // go of it a moment after the close).
        val free = (1..50).any {
            player.pass(20)
            runCatching { ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress("0.0.0.0", port)) } }.isSuccess
        }
        assertTrue(free)
    }
}
