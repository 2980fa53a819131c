// The README's start command runs this (not part of the test run): it starts the app under
// Robolectric and plays the script named by the system property start.script.
package com.briverix.fieldapp.pro.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartCommand {
    @Test
    fun play() {
        // The script path comes from -Dstart.script; without it, the test fails with this usage
        // message.
        val script = File(System.getProperty("start.script") ?: error("Give the script: ./start.sh SCRIPT"))
        val out = File(System.getProperty("start.out") ?: error("start.out is not set"))
        // The file is emptied first and then appended to line by line, so output printed before a
        // failing line stays in it.
        out.writeText("")
        val player = ScriptPlayer { line -> out.appendText(line + "\n") }
        try {
            player.runScript(script.readLines())
        } finally {
            // Runs even when a script line throws, so services are destroyed and event listeners
            // cleared.
            player.close()
        }
    }
}
