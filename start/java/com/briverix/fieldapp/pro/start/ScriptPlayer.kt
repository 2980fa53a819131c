// The start command's player (not part of the app): inside Robolectric it plays the JS side, the
// user, the device and the system for the app that MainApplication builds, one script line at a
// time, and prints what the app answers. See README "Start".
package com.briverix.fieldapp.pro.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.SizeF
import com.briverix.fieldapp.pro.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every reported line goes both into output and to print, so StartCommand can swap print for a
 * file writer. The constructor replaces whatever DeviceEventManagerModule.jsListeners held with
 * this player's listener, so a second player built in the same process takes over all events, and
 * close empties the list again.
 */
class ScriptPlayer(private val print: (String) -> Unit = { println(it) }) {

    val app = RuntimeEnvironment.getApplication()!!
    /** Every line printed so far. */
    val output: MutableList<String> = Collections.synchronizedList(ArrayList())

    // caller is the activity that launched this one, or null for script starts and plain starts. A
    // requestCode of -1 or below means no result is sent back. finishedActivities uses both
    // fields.
    private class Running(val controller: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int)
    // A camera request the app sent outside itself. shot writes the picture to output and answers
    // requestCode on activity.
    private class Capture(val activity: Activity, val requestCode: Int, val output: Uri)

    // Kept in start order: the last entry that is neither finishing nor destroyed is the activity
    // in front.
    private val activities = ArrayList<Running>()
    // Keyed by component, so starting a running service again reuses its controller and only runs
    // another onStartCommand.
    private val services = HashMap<ComponentName, ServiceController<out Service>>()
    // An identity set, so each Notification object is printed once however often settle sees it,
    // while a newly built notification with the same text is printed again.
    private val shownNotifications = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    private var pendingCapture: Capture? = null
    // Registered with the SensorManager in init; shot sends one event from it before it answers a
    // capture.
    private val rotationSensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    init {
        DeviceEventManagerModule.jsListeners.clear()
        DeviceEventManagerModule.jsListeners.add(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) = say("event $eventName ${toJson(data)}")
        })
        // Without this, a SensorManager lookup for the rotation-vector type finds no sensor.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(rotationSensor)
        // One back-facing camera with id "0", a 6.4 × 4.8 mm sensor and a single 4.7 mm focal
        // length, so camera2 queries get these exact values.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.7f))
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // The Settings app answers the screens the app opens.
        val settings = ResolveInfo().apply {
            // Both intents below resolve to this one Settings activity, so a package-manager query
            // for either finds a handler rather than none.
            activityInfo = shadowOf(app.packageManager)
                .addActivityIfNotPresent(ComponentName("com.android.settings", "com.android.settings.Settings"))
        }
        // The details intent matches only with this app's own package URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null)), settings)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings)
    }

    private fun say(line: String) {
        output.add(line)
        print(line)
    }

    // Stops at the first line that throws; StartCommand still closes the player in its finally
    // block.
    fun runScript(lines: List<String>) = lines.forEach { run(it) }

    /** Plays one script line and returns the lines it printed. */
    fun run(line: String): List<String> {
        // Taking the size first lets run return exactly the lines added by this command, including
        // event and promise lines printed meanwhile.
        val from = output.size
        // Everything after '#' is dropped. $ROOT becomes the JVM's working directory and $FILES
        // the app's files directory, for example "shot $ROOT/a.jpg 0 0 0 1 # tilt" becomes "shot
        // /work/a.jpg 0 0 0 1".
        val text = line.substringBefore('#').trim()
            .replace("\$ROOT", File("").absolutePath).replace("\$FILES", app.filesDir.absolutePath)
        // Blank and comment-only lines print nothing and skip settle.
        if (text.isEmpty()) return emptyList()
        // command is the first word, and rest is everything after it, trimmed. For example, "fix
        // gps 52.1 4.3 5" gives command fix and words [gps, 52.1, 4.3, 5].
        val command = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A missing word throws IndexOutOfBoundsException and a bad number throws
        // NumberFormatException. "back" does nothing when no activity is in front. http splits
        // rest with a limit of 3, so "http POST url {"a": 1}" keeps the body's spaces.
        when (command) {
            "start" -> start(rest)
            "newintent" -> newIntent(rest)
            "back" -> foreground()?.onBackPressed()
            "call" -> call(rest, wait = true)
            "call&" -> call(rest, wait = false)
            "wait" -> pass(rest.toLong())
            "grant" -> shadowOf(app).grantPermissions(*words.map { permission(it) }.toTypedArray())
            "fix" -> fix(words[0], words[1].toDouble(), words[2].toDouble(), words[3].toFloat())
            "manufacturer" -> { ShadowBuild.setManufacturer(rest); ShadowBuild.setBrand(rest) }
            "install" -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = rest })
            "shot" -> shot(File(words[0]), words.drop(1).map { it.toFloat() }.toFloatArray())
            "click" -> click(rest)
            "http" -> http(words[0], words[1], rest.split(Regex("\\s+"), 3).getOrNull(2))
            else -> throw IllegalArgumentException("Unknown command: $line")
        }
        // Settling after every command means the services, activities and notifications the
        // command caused are played and printed before the lines are collected.
        settle()
        // A copy, because output keeps growing after this returns.
        return ArrayList(output.subList(from, output.size))
    }

    // "CAMERA" becomes "android.permission.CAMERA". A name that contains a dot is taken as already
    // complete.
    private fun permission(name: String) = if (name.contains('.')) name else "android.permission.$name"

    // Splits at the first '=': "a=b=c" puts string extra a with value "b=c", "a" alone puts a with
    // "", and an empty string adds nothing.
    private fun extra(intent: Intent, keyValue: String) {
        if (keyValue.isNotEmpty()) intent.putExtra(keyValue.substringBefore('='), keyValue.substringAfter('=', ""))
    }

    private fun alive() = activities.filter { !it.controller.get().isFinishing && !it.controller.get().isDestroyed }

    // Null when every started activity is finishing or destroyed.
    private fun foreground(): Activity? = alive().lastOrNull()?.controller?.get()

    // Builds the same launcher intent a home-screen tap sends.
    private fun start(keyValue: String) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        extra(intent, keyValue)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Only the first activity started this way is the task root; later ones are not.
        if (alive().isNotEmpty()) shadowOf(controller.get()).setIsTaskRoot(false)
        // The activity is added before onCreate, so if onCreate calls finish, finishedActivities
        // still finds and destroys it.
        activities.add(Running(controller, null, -1))
        // Printed before create, so this line comes before anything onCreate prints.
        say("started ${intent.component!!.className}")
        controller.create()
        // When onCreate already called finish, the rest of the lifecycle is skipped.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
    }

    private fun newIntent(keyValue: String) {
        // Goes to the most recent live MainActivity; throws NoSuchElementException when there is
        // none.
        val running = alive().last { it.controller.get() is MainActivity }
        val intent = Intent(app, MainActivity::class.java)
        extra(intent, keyValue)
        running.controller.newIntent(intent)
    }

    // Looked up on every call, so a React context created after the player was built is found.
    private fun modules() = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
        ?.nativeModules ?: throw IllegalStateException("React is not started: use start first")

    // spec is "Module.method [json array]", for example "Mod.doIt ["x", 2]". The name is split at
    // its first dot, and a missing array means no arguments.
    private fun call(spec: String, wait: Boolean) {
        val name = spec.substringBefore(' ')
        val args = spec.substringAfter(' ', "").trim().let { if (it.isEmpty()) JSONArray() else JSONArray(it) }
        // Both lookups throw NoSuchElementException when nothing matches. For overloaded
        // @ReactMethods, the first that reflection lists is used, and Java does not fix that
        // order.
        val module = modules().first { it.getName() == name.substringBefore('.') }
        val method = module.javaClass.methods.first {
            it.name == name.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
        }
        // Set by resolve or by either reject. It is atomic because a module may settle the promise
        // from another thread while the wait loop reads it.
        val settled = AtomicBoolean(false)
        val promise = object : Promise {
            override fun resolve(value: Any?) = settle("resolve $name ${toJson(value)}")
            // The two-argument reject forwards with no throwable; the throwable is never printed
            // either way.
            override fun reject(code: String, message: String?) = reject(code, message, null)
            override fun reject(code: String, message: String?, throwable: Throwable?) = settle("reject $name $code $message")
            private fun settle(line: String) {
                say(line)
                settled.set(true)
            }
        }
        // Arguments go by position, and the Promise parameter uses up its own index. For (String,
        // Promise) with ["x"], index 0 gets "x" and index 1 the promise. A missing entry or JSON
        // null gives null, which makes invoke throw for a primitive parameter.
        val values = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else fromJson(args.opt(i).takeUnless { it == JSONObject.NULL }, type)
        }
        // Exceptions thrown by the module come out wrapped in InvocationTargetException.
        method.invoke(module, *values.toTypedArray())
        // A method without a Promise answers "ok" as soon as it returns. With a Promise, the
        // resolve or reject line is the answer.
        if (!method.parameterTypes.contains(Promise::class.java)) {
            say("ok $name")
            return
        }
        // Waits at most 120 s, then returns without printing anything. With call&, the resolve or
        // reject line is printed during whatever later command is running when the promise
        // settles.
        val end = System.currentTimeMillis() + 120_000
        // pass(10) both advances the main looper and sleeps, so posted main-thread work and
        // background threads can each reach the promise.
        while (wait && !settled.get() && System.currentTimeMillis() < end) pass(10)
    }

    // Int parameters truncate, so 2.9 becomes 2. A Boolean parameter needs a JSON boolean or the
    // cast throws. Any other type gets toString, so a String parameter given a JSON array receives
    // its JSON text.
    private fun fromJson(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        type == ReadableMap::class.java -> toMap(value as JSONObject)
        else -> value.toString()
    }

    // Every number is stored as a double, nested objects become nested maps, and arrays fall to
    // putString as their JSON text.
    private fun toMap(json: JSONObject): ReadableMap = WritableNativeMap().apply {
        for (key in json.keys()) {
            when (val v = json.get(key)) {
                JSONObject.NULL -> putNull(key)
                is Boolean -> putBoolean(key, v)
                is Number -> putDouble(key, v.toDouble())
                is JSONObject -> putMap(key, toMap(v))
                else -> putString(key, v.toString())
            }
        }
    }

    // Strings are quoted, so a resolved "ok" prints as "ok" with its quotes; null prints as null.
    fun toJson(value: Any?): String = when (value) {
        is String -> JSONObject.quote(value)
        else -> jsonValue(value).toString()
    }

    // Maps and arrays are converted recursively through toHashMap and toArrayList. Other values
    // are passed on for JSONObject and JSONArray to serialize themselves.
    private fun jsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is ReadableMap -> JSONObject().also { o -> value.toHashMap().forEach { (k, v) -> o.put(k, jsonValue(v)) } }
        is WritableArray -> JSONArray().also { a -> value.toArrayList().forEach { a.put(jsonValue(it)) } }
        else -> value
    }

    // The provider is enabled first, then the fix is stamped with the current wall-clock time and
    // the current elapsed-realtime time, so it reads as taken at this moment on both clocks.
    private fun fix(provider: String, lat: Double, lon: Double, accuracy: Float) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(provider, true)
        val location = Location(provider).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(location)
    }

    // The sensor event goes out before the picture is written and answered, so a listener has the
    // orientation by the time the result arrives. The vector is passed on as given, with no length
    // check.
    private fun shot(file: File, rotationVector: FloatArray) {
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(rotationVector).build())
        val capture = pendingCapture ?: throw IllegalStateException("No image-capture request is pending")
        // Cleared before the copy, so if the copy throws, the request is gone and the next shot
        // fails with "No image-capture request is pending".
        pendingCapture = null
        app.contentResolver.openOutputStream(capture.output)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        shadowOf(capture.activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, Intent())
    }

    private fun click(idName: String) {
        val activity = foreground() ?: throw IllegalStateException("No activity in front")
        // An unknown name gives id 0, findViewById then returns null, and !! throws.
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        activity.findViewById<android.view.View>(id)!!.performClick()
    }

    private fun http(method: String, url: String, body: String?) {
        val target = URL(url)
        // The host is resolved first, so "localhost" passes as well as 127.0.0.1.
        require(InetAddress.getByName(target.host).isLoopbackAddress) { "Only loopback URLs: $url" }
        val conn = target.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Only a refused connection becomes "http refused", and it skips the pause below. Other
        // I/O errors propagate out of run.
        val status = try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            conn.responseCode
        } catch (e: ConnectException) {
            say("http refused")
            return
        }
        // Status 400 and above reads the error stream, which may be null and then counts as an
        // empty body.
        val bytes = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        // JSON bodies are printed whole, others only by size, for example "http 200 5321 bytes".
        val isJson = conn.contentType?.startsWith("application/json") == true
        say("http $status ${if (isJson) String(bytes) else "${bytes.size} bytes"}")
        // Gives the app 50 ms to run and report whatever the request set off.
        pass(50)
    }

    /** Lets ms milliseconds pass on the main looper and in real time. */
    fun pass(ms: Long) {
        // Works in steps of at most 10 ms: wait 25 runs steps of 10, 10 and 5. Each step advances
        // the looper's clock, sleeps the same real time and settles.
        var left = ms
        while (left > 0) {
            val step = minOf(left, 10L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(step)
            settle()
            left -= step
        }
    }

    /** Plays the system: runs what the app started or stopped, and shows its notifications. */
    private fun settle() {
        // Each round can cause more work, such as a started service starting an activity or a
        // finished activity resuming its caller, so rounds repeat until one changes nothing.
        shadowOf(Looper.getMainLooper()).idle()
        var changed = true
        while (changed) {
            // or, unlike ||, does not short-circuit, so all three checks run in every round even
            // when the first reports a change.
            changed = startedServices() or startedActivities() or finishedActivities()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        // A running service's foreground notification is read from the service itself and added to
        // what the NotificationManager holds.
        val shown = shadowOf(nm).allNotifications + services.values.mapNotNull { shadowOf(it.get()).lastForegroundNotification }
        for (n in shown) {
            if (shownNotifications.add(n)) {
                // A missing title or text prints as null.
                say("notification ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
    }

    private fun startedServices(): Boolean {
        var changed = false
        val shadowApp = shadowOf(app)
        while (true) {
            // The first start of a component builds and creates its service and prints "started".
            // Every start, the first included, then runs onStartCommand with flags 0 and startId
            // always 1.
            val intent = shadowApp.nextStartedService ?: break
            changed = true
            val component = intent.component!!
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(component) {
                Robolectric.buildService(Class.forName(component.className) as Class<out Service>, intent).create()
                    .also { say("started ${component.className}") }
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            // A stop for a component that is not running prints nothing.
            val intent = shadowApp.nextStoppedService ?: break
            changed = true
            stopService(intent.component!!)
        }
        // The entries are copied because stopService removes from the map during the loop.
        for ((component, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) stopService(component)
        }
        return changed
    }

    private fun stopService(component: ComponentName) {
        services.remove(component)?.let { it.destroy(); say("stopped ${component.className}") }
    }

    private fun startedActivities(): Boolean {
        // Robolectric records every start in one list: a request code belongs to the activity in
        // front, which is the one that can start activities for a result.
        var changed = false
        // front is fixed for the whole call, so activities launched in these loops are only asked
        // about their own starts in the next settle round.
        val front = foreground()
        while (front != null) {
            val started = shadowOf(front).nextStartedActivityForResult ?: break
            changed = true
            // A negative request code marks a plain start, which gets no caller and so no result.
            launch(if (started.requestCode >= 0) front else null, started.intent, started.requestCode)
        }
        // Starts recorded on the application are read only while no activity is in front.
        while (front == null) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            changed = true
            launch(null, intent, -1)
        }
        // Drops anything left unread, so no start is launched twice in a later round.
        shadowOf(app).clearNextStartedActivities()
        return changed
    }

    // Activities in this app's package are built and taken to resumed, pausing the caller first.
    // Other targets are only printed, except that a camera request from an activity is kept for
    // shot and must carry EXTRA_OUTPUT, or !! throws.
    private fun launch(caller: Activity?, intent: Intent, requestCode: Int) {
        val component = intent.component
        if (component != null && component.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<out Activity>, intent)
            // The caller is paused but not stopped; finishedActivities resumes it when this one
            // finishes.
            activities.find { it.controller.get() === caller }?.controller?.pause()
            activities.add(Running(controller, caller, requestCode))
            controller.setup()
            say("started ${component.className}")
        } else {
            if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE && caller != null) {
                @Suppress("DEPRECATION")
                pendingCapture = Capture(caller, requestCode, intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)
            }
            // An intent without a component prints its action instead, for example started
            // android.media.action.IMAGE_CAPTURE.
            say("started ${component?.className ?: intent.action}")
        }
    }

    private fun finishedActivities(): Boolean {
        // Finishing but not yet destroyed means the app called finish, so this drives the rest of
        // the lifecycle.
        val done = activities.filter { it.controller.get().isFinishing && !it.controller.get().isDestroyed }
        for (running in done) {
            val activity = running.controller.get()
            running.controller.pause().stop().destroy()
            activities.remove(running)
            say("finished ${activity.javaClass.name}")
            val caller = running.caller ?: continue
            if (running.requestCode >= 0) {
                // The caller gets the result code and data the finished activity set, before it is
                // resumed, as on a device.
                shadowOf(caller).callOnActivityResult(running.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
            activities.find { it.controller.get() === caller }?.controller?.resume()
        }
        return done.isNotEmpty()
    }

    /** Stops what the app left running, as the process ends. */
    fun close() {
        // Only services are destroyed here; activities are left in whatever state they reached.
        services.values.forEach { it.destroy() }
        services.clear()
        DeviceEventManagerModule.jsListeners.clear()
    }
}
