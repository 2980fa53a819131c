/*
 * Runs a small LAN host and client for a React Native app, so devices on the same network can find
 * each other and exchange a project bundle. JavaScript registers a project under a sync group and
 * secret, and may add a pairing PIN with an expiry. ensureServersRunning then starts a TCP HTTP
 * listener and a UDP responder on the shared thread pool. A peer finds a host with discoverUdp's
 * broadcast probe, which handleUdpMessage answers with IP, port and group; the peer then POSTs to
 * /pair with the PIN or to /sync with the secret, or GETs /media/ files. The hostedProjects and
 * hostedMediaByGroup maps and the volatile PIN fields are shared by the bridge thread, pool
 * workers and listener loops.
 */
package com.briverix.fieldapp.pro

import android.content.Context
import android.net.wifi.WifiManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every ReactMethod either finishes at once or hands its work to the executor, and always answers
 * through its Promise; discovery failures resolve with found=false instead of rejecting.
 */
class LanSyncModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "LanSyncModule"
    /**
     * A cached pool is used because the accept loop and the UDP loop each block a thread for their
     * whole lifetime, next to the threads for each HTTP client and each discovery call.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Starts at 8765 but is overwritten in ensureServersRunning with the port actually bound,
     * which may be one the OS chose; UDP replies, /ping and every lanUrl read it.
     */
    private var boundHttpPort: Int = 8765
    /**
     * Fixed on both sides: the listener binds it and discoverUdp sends probes to it, so host and
     * client must use the same value.
     */
    private val udpPort: Int = 8766
    @Volatile private var httpServer: ServerSocket? = null
    @Volatile private var udpSocket: DatagramSocket? = null
    @Volatile private var isRunning = false
    /**
     * Holds the pairing PIN in uppercase, its expiry as epoch milliseconds compared with
     * currentTimeMillis, and the group whose hostedProjects entry /pair returns; clearPairingPin
     * resets all three.
     */
    @Volatile private var activePin: String? = null
    @Volatile private var activePinExpiresAt: Long = 0L
    @Volatile private var activePinGroupId: String? = null
    /**
     * Keyed by syncGroupId; the start and update methods replace entries whole instead of mutating
     * them.
     */
    private val hostedProjects = ConcurrentHashMap<String, ProjectHostEntry>()
    /**
     * For each group, maps a media key (the single path segment after /media/) to a local file
     * path.
     */
    private val hostedMediaByGroup = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * bundleJson must parse as a JSON object, because /pair and /sync wrap it in JSONObject;
     * deletedRecordsJson is read as a JSON array and left out of the /sync reply if it does not
     * parse.
     */
    data class ProjectHostEntry(
        val syncGroupId: String,
        val syncSecret: String,
        @Volatile var bundleJson: String,
        @Volatile var deletedRecordsJson: String? = null,
    )

    /**
     * Drops the event when no JavaScript instance is active or emit throws, so a lost notification
     * never breaks the HTTP reply being built.
     */
    private fun emitEvent(eventName: String, params: WritableMap) {
        try {
            if (reactContext.hasActiveCatalystInstance()) {
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(eventName, params)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns false if either side is null or empty, so a stored empty secret matches nothing;
     * MessageDigest.isEqual compares all bytes instead of stopping at the first mismatch.
     */
    private fun constantTimeEquals(a: String?, b: String?): Boolean {
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) {
            return false
        }
        return MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }

    private fun collectBroadcastTargets(): List<InetAddress> {
        // A discovery host set as a system property (127.0.0.1 in the build) is the only target.
        System.getProperty("lansync.discoveryHost")?.takeIf { it.isNotBlank() }?.let { return listOf(InetAddress.getByName(it)) }
        // LinkedHashSet keeps insertion order and removes duplicates, such as an interface
        // broadcast that equals the derived .255 address.
        val result = LinkedHashSet<InetAddress>()
        try {
            result.add(InetAddress.getByName("255.255.255.255"))
        } catch (_: Exception) {
        }

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            for (nif in interfaces) {
                if (!nif.isUp || nif.isLoopback) continue
                val lowerName = nif.name.lowercase(Locale.ROOT)
                // Skip cellular data interfaces
                if (lowerName.startsWith("rmnet") || lowerName.startsWith("ccmni")) continue

                for (ifa in nif.interfaceAddresses) {
                    val addr = ifa.address
                    // Only IPv4 addresses pass, which the dotted split below relies on.
                    if (addr !is Inet4Address || addr.isLoopbackAddress) continue

                    ifa.broadcast?.let { result.add(it) }
                    val ip = addr.hostAddress ?: continue
                    val parts = ip.split(".")
                    // The size check keeps the prefix built only from a four-part dotted address.
                    if (parts.size == 4) {
                        val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
                        try {
                            result.add(InetAddress.getByName("$prefix.255"))
                        } catch (_: Exception) {
                        }
                        try {
                            result.add(InetAddress.getByName("$prefix.1"))
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }

        // These addresses are added even when no interface was found, so the probe always has
        // targets beyond the limited broadcast.
        listOf("192.168.43.1", "192.168.49.1", "192.168.137.1").forEach { gateway ->
            try {
                result.add(InetAddress.getByName(gateway))
            } catch (_: Exception) {
            }
        }

        return result.toList()
    }

    private fun discoverUdp(probeMessage: String, expectedPrefix: String, timeoutMs: Int, promise: Promise) {
        executor.execute {
            var lock: WifiManager.MulticastLock? = null
            var socket: DatagramSocket? = null
            try {
                val wifi = reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // On Android, Wi-Fi drops broadcast packets unless a MulticastLock is held; it is
                // not reference-counted, so the single release in finally frees it.
                lock = wifi?.createMulticastLock("GeoToolsLanDiscovery")
                lock?.apply {
                    setReferenceCounted(false)
                    acquire()
                }

                // The socket is left on an ephemeral port; handleUdpMessage replies to the probe's
                // source address and port, so replies come back to this socket.
                socket = DatagramSocket().apply {
                    broadcast = true
                    // The receive timeout sets the round length, so probes are sent again about
                    // every 350 ms.
                    soTimeout = 350
                }

                val targets = collectBroadcastTargets()
                val probeData = probeMessage.toByteArray(Charsets.UTF_8)
                // The budget is clamped: 10000 becomes 6000 and 100 becomes 500.
                val endAt = System.currentTimeMillis() + timeoutMs.coerceIn(500, 6000)
                // Replies longer than 1024 bytes are cut off at the buffer size.
                val recvBuf = ByteArray(1024)

                // Re-broadcast the probe each round until a matching reply arrives or time runs out
                while (System.currentTimeMillis() < endAt) {
                    for (target in targets) {
                        try {
                            socket.send(DatagramPacket(probeData, probeData.size, target, udpPort))
                        } catch (_: Exception) {
                        }
                    }

                    try {
                        val packet = DatagramPacket(recvBuf, recvBuf.size)
                        socket.receive(packet)
                        val packetText = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                        // A packet without the prefix, such as a stray probe, skips to the next
                        // round, which sends the probes again.
                        if (!packetText.startsWith(expectedPrefix)) continue
                        val parts = packetText.removePrefix(expectedPrefix).split(":")
                        if (parts.size >= 2) {
                            val ip = parts[0]
                            // A port field that is not a number falls back to 8765.
                            val port = parts[1].toIntOrNull() ?: 8765
                            // The group is empty when the reply carries only ip and port.
                            val groupId = if (parts.size >= 3) parts[2] else ""
                            promise.resolve(Arguments.createMap().apply {
                                putBoolean("found", true)
                                putString("ip", ip)
                                putInt("port", port)
                                putString("lanUrl", "http://$ip:$port")
                                putString("syncGroupId", groupId)
                            })
                            // Leaves the pool task; finally still closes the socket and releases
                            // the lock.
                            return@execute
                        }
                    } catch (_: SocketTimeoutException) {
                    }
                }

                // The budget ran out without a matching reply.
                promise.resolve(Arguments.createMap().apply { putBoolean("found", false) })
            } catch (e: Exception) {
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("found", false)
                    putString("error", e.message)
                })
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                try {
                    // The lock may be null or never acquired, so it is released only when held.
                    if (lock?.isHeld == true) {
                        lock.release()
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Synchronized with stopServersInternal so that concurrent start and update calls cannot both
     * bind. It returns early while the listener is open. Otherwise it clears old sockets and binds
     * TCP on all interfaces, preferring 8765 and falling back to an OS-assigned port. A UDP bind
     * failure is swallowed, so HTTP can run without discovery replies.
     */
    @Synchronized
    private fun ensureServersRunning() {
        if (isRunning && httpServer != null && httpServer?.isClosed == false) return
        // The nested call is allowed because both methods lock the same instance monitor, which is
        // reentrant.
        stopServersInternal()
        // Set before the loops start, because their loop conditions read it.
        isRunning = true
        val preferred = ServerSocket()
        val http = try {
            preferred.apply {
                // reuseAddress has to be set before bind to take effect; it lets the port be bound
                // again soon after a previous close.
                reuseAddress = true
                bind(InetSocketAddress("0.0.0.0", 8765))
            }
        } catch (_: Exception) {
            // The socket that failed to bind is closed so it does not leak.
            preferred.close()
            ServerSocket(0)
        }
        boundHttpPort = http.localPort
        httpServer = http

        // The accept loop only accepts; each connection is handed to another pool thread so one
        // client cannot hold up the next accept.
        executor.execute {
            while (isRunning && !http.isClosed) {
                try {
                    val client = http.accept()
                    executor.execute {
                        // A peer that stays silent past the timeout or drops the connection
                        // ends only its own request, not the pool thread.
                        try {
                            handleHttpClient(client)
                        } catch (_: Exception) {
                        }
                    }
                } catch (_: Exception) {
                    // accept throws when stopServersInternal closes the socket; with isRunning
                    // false the loop ends, otherwise it keeps accepting.
                    if (!isRunning) break
                }
            }
        }

        try {
            // DatagramSocket(null) is created unbound so reuseAddress and broadcast can be set
            // before bind.
            val udp = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress("0.0.0.0", udpPort))
            }
            udpSocket = udp

            executor.execute {
                // The one buffer is reused; each message is copied into a String before the next
                // receive overwrites it.
                val buf = ByteArray(1024)
                while (isRunning && !udp.isClosed) {
                    try {
                        val packet = DatagramPacket(buf, buf.size)
                        udp.receive(packet)
                        val msg = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                        handleUdpMessage(udp, packet, msg)
                    } catch (_: Exception) {
                        if (!isRunning) break
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun findBestLocalIp(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            var fallback: String? = null
            for (nif in interfaces) {
                if (!nif.isUp || nif.isLoopback) continue
                val name = nif.name.lowercase(Locale.ROOT)
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") || name.startsWith("tun")) continue
                for (addr in nif.inetAddresses.toList()) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val host = addr.hostAddress ?: continue
                        // The checks are substring matches, so a short piece like "ap" matches any
                        // name that contains it.
                        val isHotspotLike = name.contains("wlan") || name.contains("ap") || name.contains("swlan") || name.contains("rndis") || name.contains("eth")
                        if (isHotspotLike) return host
                        if (fallback == null) fallback = host
                    }
                }
            }
            fallback
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sends nothing when no local IP is found. A PIN probe is answered only while the uppercased
     * code equals the stored PIN and the expiry has not passed, and the reply carries the PIN's
     * group. A group probe is answered only when that exact trimmed group ID is hosted.
     */
    private fun handleUdpMessage(udp: DatagramSocket, packet: DatagramPacket, msg: String) {
        val myIp = findBestLocalIp() ?: return
        when {
            msg.startsWith("GEOTOOLS_FIND:") -> {
                val code = msg.removePrefix("GEOTOOLS_FIND:").trim().uppercase(Locale.ROOT)
                val localPin = activePin?.uppercase(Locale.ROOT)
                val now = System.currentTimeMillis()
                if (localPin != null && code == localPin && now <= activePinExpiresAt) {
                    val groupId = activePinGroupId ?: ""
                    val reply = "GEOTOOLS_HERE:$myIp:$boundHttpPort:$groupId".toByteArray(Charsets.UTF_8)
                    // The reply goes to the sender's address and port, which is the discovering
                    // socket's ephemeral port.
                    udp.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
                }
            }
            msg.startsWith("GEOTOOLS_SYNC_FIND:") -> {
                val groupId = msg.removePrefix("GEOTOOLS_SYNC_FIND:").trim()
                if (hostedProjects.containsKey(groupId)) {
                    val reply = "GEOTOOLS_SYNC_HERE:$myIp:$boundHttpPort:$groupId".toByteArray(Charsets.UTF_8)
                    udp.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
                }
            }
        }
    }

    /**
     * Parses a minimal HTTP/1.1 request: the request line, the headers (only Content-Length is
     * used), then exactly that many body bytes. It then dispatches on method and path prefix.
     * socket.use closes the connection after the one response, which matches the Connection: close
     * header.
     */
    private fun handleHttpClient(socket: Socket) {
        socket.use {
            // Each blocking read waits at most 15 seconds.
            socket.soTimeout = 15000
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            // A connection that closes before sending anything ends without a reply.
            val requestLine = readHeaderLine(input) ?: return
            val methodAndPath = requestLine.split(" ")
            if (methodAndPath.size < 2) return
            val method = methodAndPath[0].uppercase(Locale.ROOT)
            val rawTarget = methodAndPath[1]
            val (path, query) = splitPathAndQuery(rawTarget)

            var contentLength = 0
            while (true) {
                val line = readHeaderLine(input) ?: break
                if (line.isEmpty()) break
                val lower = line.lowercase(Locale.ROOT)
                if (lower.startsWith("content-length:")) {
                    // A Content-Length that is missing or malformed counts as 0, so no body is
                    // read.
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
            }

            // OPTIONS is answered before any body is read; the CORS headers from writeHttpResponse
            // answer the preflight.
            if (method == "OPTIONS") {
                writeHttpResponse(output, 200, JSONObject().toString())
                return
            }

            // Reject request bodies larger than 25 MiB
            if (contentLength > 25 * 1024 * 1024) {
                writeHttpResponse(output, 413, JSONObject().put("error", "PAYLOAD_TOO_LARGE").toString())
                return
            }

            // The read stops early at end of stream, and the string is built from only the bytes
            // that arrived.
            val body = if (contentLength > 0) {
                val data = ByteArray(contentLength)
                var totalRead = 0
                while (totalRead < contentLength) {
                    val count = input.read(data, totalRead, contentLength - totalRead)
                    if (count == -1) break
                    totalRead += count
                }
                String(data, 0, totalRead, Charsets.UTF_8)
            } else {
                ""
            }

            if (method == "GET" && path.startsWith("/ping")) {
                val response = JSONObject()
                    .put("ok", true)
                    .put("app", "GeoTools")
                    .put("port", boundHttpPort)
                writeHttpResponse(output, 200, response.toString())
                return
            }

            if (method == "GET" && path.startsWith("/media/")) {
                var relPath = path.removePrefix("/media/")
                // The raw key must be one non-empty segment; it is then URL-decoded and used only
                // as a lookup key in the group's map.
                if (relPath.isEmpty() || relPath.contains("/")) {
                    writeHttpResponse(output, 404, JSONObject().put("error", "MEDIA_NOT_FOUND").toString())
                    return
                }
                try {
                    // If decoding fails, the raw key is kept.
                    relPath = URLDecoder.decode(relPath, "UTF-8")
                } catch (_: Exception) {
                }
                // Group and secret come from the query string, for example
                // /media/p1.jpg?group=g&secret=s.
                val syncGroupId = query["group"]?.trim().orEmpty()
                val syncSecret = query["secret"]?.trim().orEmpty()
                val entry = hostedProjects[syncGroupId]
                // Authentication happens before the map lookup, so the two not-found errors are
                // only returned to a caller that passed it.
                if (entry == null || !constantTimeEquals(entry.syncSecret, syncSecret)) {
                    writeHttpResponse(output, 403, JSONObject().put("error", "UNAUTHORIZED_MEDIA").toString())
                    return
                }
                val mapped = hostedMediaByGroup[syncGroupId]?.get(relPath)
                if (mapped.isNullOrBlank()) {
                    writeHttpResponse(output, 404, JSONObject().put("error", "MEDIA_NOT_FOUND").toString())
                    return
                }
                val file = File(mapped)
                if (!file.exists() || !file.isFile || !file.canRead()) {
                    writeHttpResponse(output, 404, JSONObject().put("error", "MEDIA_FILE_MISSING").toString())
                    return
                }
                // Content-Length is taken from the file size before streaming, and the loop writes
                // at most that many bytes; if the file shrinks, fewer bytes follow than were
                // declared.
                val fileBytes = file.length()
                val header =
                    "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: image/jpeg\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Content-Length: $fileBytes\r\n" +
                        "Connection: close\r\n\r\n"
                // The header is written by hand instead of through writeHttpResponse because the
                // body is binary file data.
                output.write(header.toByteArray(Charsets.UTF_8))
                FileInputStream(file).use { stream ->
                    val buffer = ByteArray(32 * 1024)
                    var remaining = fileBytes
                    while (remaining > 0L) {
                        val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                        val read = stream.read(buffer, 0, toRead)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        remaining -= read.toLong()
                    }
                }
                output.flush()
                return
            }

            // Expects a JSON body with "code"; a body that does not parse becomes an empty object
            // and fails as INVALID_CODE. The checks run in order: PIN match (403), expiry (410),
            // hosted entry (404). On success it emits an event with the raw body and returns the
            // group, secret, host URL and bundle.
            if (method == "POST" && path.startsWith("/pair")) {
                val json = try {
                    JSONObject(body)
                } catch (_: Exception) {
                    JSONObject()
                }
                val incomingPin = json.optString("code", "").trim().uppercase(Locale.ROOT)
                val now = System.currentTimeMillis()
                // The volatile fields are copied into locals once, so the later checks and the
                // event use the same values.
                val localPin = activePin?.uppercase(Locale.ROOT)
                val localGroupId = activePinGroupId

                if (localPin == null || localGroupId == null || !constantTimeEquals(localPin, incomingPin)) {
                    writeHttpResponse(output, 403, JSONObject().put("error", "INVALID_CODE").toString())
                    return
                }
                // Expiry is checked only after the code matches, so a wrong code always gets 403.
                if (now > activePinExpiresAt) {
                    writeHttpResponse(output, 410, JSONObject().put("error", "EXPIRED_CODE").toString())
                    return
                }

                val entry = hostedProjects[localGroupId]
                if (entry == null) {
                    writeHttpResponse(output, 404, JSONObject().put("error", "PROJECT_NOT_HOSTED").toString())
                    return
                }

                emitEvent("onLanPeerSynced", Arguments.createMap().apply {
                    putString("type", "pair")
                    putString("syncGroupId", localGroupId)
                    putString("peerPayload", body)
                    putString("peerIp", socket.inetAddress?.hostAddress ?: "")
                })

                // hostLanUrl is an empty string when no local IP is found.
                val hostIp = findBestLocalIp() ?: ""
                val response = JSONObject()
                    .put("ok", true)
                    .put("syncGroupId", entry.syncGroupId)
                    .put("syncSecret", entry.syncSecret)
                    .put("hostLanUrl", if (hostIp.isNotEmpty()) "http://$hostIp:$boundHttpPort" else "")
                    .put("bundle", JSONObject(entry.bundleJson))
                writeHttpResponse(output, 200, response.toString())
                return
            }

            // Authenticates with the group and secret from the JSON body, emits an event with the
            // raw body, and returns the current bundle, plus deletedRecords when they are stored.
            if (method == "POST" && path.startsWith("/sync")) {
                val json = try {
                    JSONObject(body)
                } catch (_: Exception) {
                    JSONObject()
                }
                val syncGroupId = json.optString("syncGroupId", "")
                val syncSecret = json.optString("syncSecret", "")
                val entry = hostedProjects[syncGroupId]
                if (entry == null || !constantTimeEquals(entry.syncSecret, syncSecret)) {
                    writeHttpResponse(output, 403, JSONObject().put("error", "UNAUTHORIZED_SYNC").toString())
                    return
                }

                emitEvent("onLanPeerSynced", Arguments.createMap().apply {
                    putString("type", "sync")
                    putString("syncGroupId", syncGroupId)
                    putString("peerPayload", body)
                    putString("peerIp", socket.inetAddress?.hostAddress ?: "")
                })

                val response = JSONObject().put("ok", true).put("syncGroupId", entry.syncGroupId).put("bundle", JSONObject(entry.bundleJson))
                // Tombstones that are blank or do not parse are left out instead of failing the
                // reply.
                entry.deletedRecordsJson?.takeIf { it.isNotBlank() }?.let { deletedRaw ->
                    try {
                        response.put("deletedRecords", JSONArray(deletedRaw))
                    } catch (_: Exception) {
                    }
                }
                writeHttpResponse(output, 200, response.toString())
                return
            }

            writeHttpResponse(output, 404, JSONObject().put("error", "NOT_FOUND").toString())
        }
    }

    /**
     * Reads bytes up to LF and strips one trailing CR. It decodes as ISO-8859-1 so each byte
     * becomes one char. It returns null only at end of stream with nothing read; a partial line at
     * end of stream is returned as is. After 16 KiB without LF, what was read is returned and the
     * rest is read as the next line.
     */
    private fun readHeaderLine(input: BufferedInputStream): String? {
        val out = ByteArrayOutputStream(128)
        for (i in 0 until 16 * 1024) {
            val next = input.read()
            if (next == -1) {
                return if (out.size() == 0) null else out.toByteArray().toString(Charsets.ISO_8859_1)
            }
            if (next == '\n'.code) {
                val line = out.toByteArray()
                val trimmed = if (line.isNotEmpty() && line[line.size - 1] == '\r'.code.toByte()) {
                    line.copyOf(line.size - 1)
                } else {
                    line
                }
                return trimmed.toString(Charsets.ISO_8859_1)
            }
            out.write(next)
        }
        return out.toByteArray().toString(Charsets.ISO_8859_1)
    }

    /**
     * Splits at the first '?', then splits pairs on '&' and each pair at its first '='. For
     * example, "/media/a.jpg?group=g1&secret=x%20y&flag" gives path /media/a.jpg and {group=g1,
     * secret="x y", flag=""}. A repeated key keeps its last value; if decoding fails, the raw key
     * and value are stored.
     */
    private fun splitPathAndQuery(rawTarget: String): Pair<String, Map<String, String>> {
        val idx = rawTarget.indexOf('?')
        val path = if (idx >= 0) rawTarget.substring(0, idx) else rawTarget
        val queryRaw = if (idx >= 0 && idx + 1 < rawTarget.length) rawTarget.substring(idx + 1) else ""
        val query = mutableMapOf<String, String>()
        if (queryRaw.isNotEmpty()) {
            for (pair in queryRaw.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = if (eq >= 0) pair.substring(0, eq) else pair
                val value = if (eq >= 0 && eq + 1 < pair.length) pair.substring(eq + 1) else ""
                try {
                    query[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
                } catch (_: Exception) {
                    query[key] = value
                }
            }
        }
        return Pair(path, query)
    }

    /**
     * Clears isRunning first so the loops treat the exceptions from close as a stop signal;
     * closing unblocks accept and receive. Hosted projects, media maps and the PIN are kept, so a
     * later start or update serves the same data again.
     */
    @Synchronized
    private fun stopServersInternal() {
        isRunning = false
        try {
            httpServer?.close()
        } catch (_: Exception) {
        }
        try {
            udpSocket?.close()
        } catch (_: Exception) {
        }
        httpServer = null
        udpSocket = null
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars, so non-ASCII JSON is framed correctly; status
     * codes not in the table get the reason phrase "Error".
     */
    private fun writeHttpResponse(output: OutputStream, statusCode: Int, jsonBody: String) {
        val status = when (statusCode) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            410 -> "Gone"
            413 -> "Payload Too Large"
            else -> "Error"
        }
        val bytes = jsonBody.toByteArray(Charsets.UTF_8)
        val response =
            "HTTP/1.1 $statusCode $status\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: Content-Type, Authorization\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n"
        output.write(response.toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    /**
     * Stops /pair and PIN probe replies; hosted projects keep answering /sync and group probes.
     */
    @ReactMethod
    fun clearPairingPin(promise: Promise) {
        activePin = null
        activePinExpiresAt = 0L
        activePinGroupId = null
        promise.resolve(true)
    }

    /**
     * Trims and uppercases the code the same way the host stores its PIN, so PIN matching ignores
     * case.
     */
    @ReactMethod
    fun discoverByPin(code: String, timeoutMs: Int, promise: Promise) {
        val pin = code.trim().uppercase(Locale.ROOT)
        discoverUdp("GEOTOOLS_FIND:$pin", "GEOTOOLS_HERE:", timeoutMs, promise)
    }

    /**
     * Only trimmed here; the host compares the group ID exactly.
     */
    @ReactMethod
    fun discoverLinkedGroup(syncGroupId: String, timeoutMs: Int, promise: Promise) {
        val groupId = syncGroupId.trim()
        discoverUdp("GEOTOOLS_SYNC_FIND:$groupId", "GEOTOOLS_SYNC_HERE:", timeoutMs, promise)
    }

    /**
     * findBestLocalIp already catches its own errors, so this resolves null when no address is
     * found.
     */
    @ReactMethod
    fun getLocalIpAddress(promise: Promise) {
        try {
            val ip = findBestLocalIp()
            promise.resolve(ip)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun registerHostedMediaMap(syncGroupId: String, mediaMapJson: String, promise: Promise) {
        executor.execute {
            try {
                val groupId = syncGroupId.trim()
                if (groupId.isEmpty()) {
                    promise.reject("LAN_MEDIA_ERR", "syncGroupId is empty")
                    return@execute
                }
                val parsed = JSONObject(mediaMapJson)
                val map = mutableMapOf<String, String>()
                val keys = parsed.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val local = parsed.optString(key, "").trim()
                    if (key.isNotEmpty() && local.isNotEmpty()) {
                        map[key] = when {
                            local.startsWith("file://") -> {
                                try {
                                    URI(local).path ?: local.removePrefix("file://")
                                } catch (_: Exception) {
                                    local.removePrefix("file://")
                                }
                            }
                            else -> local
                        }
                    }
                }
                hostedMediaByGroup[groupId] = map
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("ok", true)
                    putInt("count", map.size)
                })
            } catch (e: Exception) {
                promise.reject("LAN_MEDIA_ERR", e.message, e)
            }
        }
    }

    /**
     * Replaces the group's entry but keeps any stored deletedRecordsJson. It sets the PIN, the
     * expiry (the JavaScript double truncated to Long) and the group before starting the servers,
     * so the first probe can already be answered. lanUrl is null when no local IP is found.
     */
    @ReactMethod
    fun startPairingHost(
        code: String,
        expiresAtMs: Double,
        syncGroupId: String,
        syncSecret: String,
        bundleJson: String,
        promise: Promise
    ) {
        executor.execute {
            try {
                val oldDeleted = hostedProjects[syncGroupId]?.deletedRecordsJson
                hostedProjects[syncGroupId] = ProjectHostEntry(
                    syncGroupId = syncGroupId,
                    syncSecret = syncSecret,
                    bundleJson = bundleJson,
                    deletedRecordsJson = oldDeleted
                )
                activePin = code.trim().uppercase(Locale.ROOT)
                activePinExpiresAt = expiresAtMs.toLong()
                activePinGroupId = syncGroupId
                ensureServersRunning()
                val myIp = findBestLocalIp()
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("ok", true)
                    putString("ip", myIp)
                    putInt("port", boundHttpPort)
                    putString("lanUrl", if (!myIp.isNullOrEmpty()) "http://$myIp:$boundHttpPort" else null)
                })
            } catch (e: Exception) {
                promise.reject("LAN_HOST_ERR", e.message, e)
            }
        }
    }

    /**
     * Works like startPairingHost but leaves the PIN alone; it keeps stored tombstones and
     * restarts the servers if they were stopped.
     */
    @ReactMethod
    fun updateHostedProjectBundle(syncGroupId: String, syncSecret: String, bundleJson: String, promise: Promise) {
        executor.execute {
            try {
                val oldDeleted = hostedProjects[syncGroupId]?.deletedRecordsJson
                hostedProjects[syncGroupId] = ProjectHostEntry(
                    syncGroupId = syncGroupId,
                    syncSecret = syncSecret,
                    bundleJson = bundleJson,
                    deletedRecordsJson = oldDeleted
                )
                ensureServersRunning()
                val myIp = findBestLocalIp()
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("ok", true)
                    putString("lanUrl", if (!myIp.isNullOrEmpty()) "http://$myIp:$boundHttpPort" else null)
                })
            } catch (e: Exception) {
                promise.reject("LAN_UPDATE_ERR", e.message, e)
            }
        }
    }

    /**
     * Unlike updateHostedProjectBundle, this replaces the tombstones; passing null clears them.
     */
    @ReactMethod
    fun updateHostedProjectBundleWithTombstones(
        syncGroupId: String,
        syncSecret: String,
        bundleJson: String,
        deletedRecordsJson: String?,
        promise: Promise
    ) {
        executor.execute {
            try {
                hostedProjects[syncGroupId] = ProjectHostEntry(
                    syncGroupId = syncGroupId,
                    syncSecret = syncSecret,
                    bundleJson = bundleJson,
                    deletedRecordsJson = deletedRecordsJson
                )
                ensureServersRunning()
                val myIp = findBestLocalIp()
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("ok", true)
                    putString("lanUrl", if (!myIp.isNullOrEmpty()) "http://$myIp:$boundHttpPort" else null)
                })
            } catch (e: Exception) {
                promise.reject("LAN_UPDATE_ERR", e.message, e)
            }
        }
    }

    /**
     * Only closes the sockets; hosted data and the PIN stay in place for a later start.
     */
    @ReactMethod
    fun stopAll(promise: Promise) {
        stopServersInternal()
        promise.resolve(true)
    }

    /**
     * These no-op methods are called by the JavaScript event-emitter wrapper; emitEvent sends
     * events whatever their listener counts.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
