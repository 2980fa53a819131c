/*
 * Base for Robolectric tests that launch the app through a ScriptPlayer and drive native modules
 * with script lines. Each test first runs the launch line and closes the player afterwards. Bridge
 * calls print resolve, reject and event lines. The helpers find the line that settles a method,
 * check whether it resolved or rejected, and parse the rest as JSON.
 */
package com.briverix.fieldapp.pro

import com.briverix.fieldapp.pro.start.ScriptPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Drives the app as the start command does: MainApplication from the manifest, JS played. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var player: ScriptPlayer
    /**
     * Working directory, which the tests use to reach the examples folder.
     */
    val root: String = File("").absolutePath
    /** What the launch printed. */
    lateinit var launched: List<String>

    /** The script line that opens the app. */
    open val launch = "start"

    @Before
    fun startApp() {
        player = ScriptPlayer {}
        launched = player.run(launch)
    }

    @After
    fun stopApp() = player.close()

    fun run(vararg lines: String): List<String> = lines.flatMap { player.run(it) }

    private fun settled(call: String, verb: String): String {
        val method = call.substringBefore(' ')
        // Takes the first line that settles this method, skipping other output; if no such line
        // appears, first throws NoSuchElementException.
        val line = player.run("call $call").first { it.startsWith("resolve $method ") || it.startsWith("reject $method ") }
        assertTrue(line, line.startsWith("$verb "))
        return line.substringAfter("$method ")
    }

    /** Calls MODULE.METHOD [args] and returns the value it resolved with. */
    fun resolve(call: String): Any? = JSONTokener(settled(call, "resolve")).nextValue()

    fun resolveMap(call: String) = resolve(call) as JSONObject

    /** Calls MODULE.METHOD [args] and returns "CODE MESSAGE" of its rejection. */
    fun reject(call: String): String = settled(call, "reject")

    fun events(lines: List<String>, name: String): List<Any> =
        lines.filter { it.startsWith("event $name ") }.map { JSONTokener(it.substringAfter("event $name ")).nextValue() }

    fun json(vararg args: Any?): String = JSONArray(args.toList()).toString()
}
