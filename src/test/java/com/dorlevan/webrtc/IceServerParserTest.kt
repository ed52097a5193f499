/*
 * Checks IceServerParser's JSON handling: "url" wins over "urls", an entry with neither is
 * dropped, and a non-object entry throws JSONException.
 */
package com.dorlevan.webrtc

import com.dorlevan.webrtc.utils.IceServerParser
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test

class IceServerParserTest {
    @Test
    fun urlComesBeforeUrlsCredentialsGoInPairsAndEntriesWithNeitherAreSkipped() {
        val servers = IceServerParser("""[
            {"url": "turn:a", "urls": ["turn:ignored"], "username": "u", "password": "p"},
            {"urls": ["stun:b", "stun:c"], "username": "alone"},
            {"username": "u", "password": "p"}
        ]""").toIceServer()
        assertEquals(listOf(listOf("turn:a"), listOf("stun:b", "stun:c")), servers.map { it.urls })
        // The second entry has a username but no password, so both credentials come out empty.
        assertEquals(listOf("u" to "p", "" to ""), servers.map { it.username to it.password })
    }

    @Test(expected = JSONException::class)
    fun anEntryThatIsNoObjectFailsTheList() {
        IceServerParser("""[{"url": "stun:a"}, "stun:b"]""").toIceServer()
    }
}
