package com.dorlevan.webrtc.example

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example app, in place of its Dart side: runs the calls file that the system property
 * "calls" names. Each line is `method {json arguments}`, invoked on "dorlevan.com/webrtc", or
 * `wait event`. A string "data" argument is passed as bytes, as Flutter passes send's data.
 * Run by surefire only when named: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: return)
        val host = FlutterHost(file.nameWithoutExtension)
        file.forEachLine { line ->
            val words = line.trim().split(" ", limit = 2)
            when {
                words[0].isEmpty() || words[0].startsWith("#") -> {}
                words[0] == "wait" -> host.waitFor(words[1], 60000)
                else -> {
                    val json = JSONObject(words.getOrElse(1) { "{}" })
                    val arguments = json.keys().asSequence().associateWith { key ->
                        json.get(key).let { if (key == "data" && it is String) it.toByteArray() else it }
                    }
                    host.invoke(words[0], arguments)
                }
            }
        }
        host.close()
    }
}
