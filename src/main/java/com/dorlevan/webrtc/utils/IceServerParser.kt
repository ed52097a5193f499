/*
 * Converts a JSON array of ICE server entries into WebRTC IceServer objects. The constructor
 * parses the string once and throws JSONException on malformed input. toIceServer then reads the
 * "url" or "urls" of each entry, and createServer builds the IceServer from that list, adding
 * credentials when they are present.
 */
package com.dorlevan.webrtc.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * @param jsonString e.g.
 * [
 *      {
 *           "urls": [
 *              "stun:stun.l.google.com:19302",
 *              "stun:stun1.l.google.com:19302"
 *           ]
 *      },
 *      {
 *           "url": "turn:192.168.0.1:3478?transport=udp",
 *           "username": "test",
 *           "password": "test"
 *      },
 *      {
 *           "url": "turn:192.168.0.1:3478?transport=tcp",
 *           "username": "test",
 *           "password": "test"
 *      }
 * ]
 */
class IceServerParser @Throws(JSONException::class) constructor(jsonString: String) {
    /**
     * Array containing urls, username, password
     */
    private var json: JSONArray = JSONArray(jsonString)

    @Throws(JSONException::class)
    private fun createServer(list: List<String>, server: JSONObject): PeerConnection.IceServer {
        // Credentials are attached only when both keys exist, so an entry with just a username or
        // just a password gets none.
        return if (server.has("username") && server.has("password")) {
            PeerConnection
                    .IceServer
                    .builder(list)
                    .setUsername(server.getString("username"))
                    .setPassword(server.getString("password"))
                    .createIceServer()
        } else {
            PeerConnection
                    .IceServer
                    .builder(list)
                    .createIceServer()
        }
    }

    /**
     * Translate json into an array of [PeerConnection.IceServer]
     */
    @Throws(JSONException::class)
    fun toIceServer(): List<PeerConnection.IceServer> {
        val list = arrayListOf<PeerConnection.IceServer>()

        val length = json.length()
        for (i in 0 until length) {
            // A non-object element makes this throw JSONException, which aborts the whole
            // conversion.
            val server = json.getJSONObject(i)
            // When an entry has both keys, only "url" is used. An entry with neither key is
            // skipped, so the result can be shorter than the input.
            if (server.has("url")) {
                val servers = listOf(server.getString("url"))
                list.add(createServer(servers, server))
            } else if (server.has("urls")) {
                val servers = arrayListOf<String>()
                val urls = server.getJSONArray("urls")

                val urlsLength = urls.length()
                for (j in 0 until urlsLength) {
                    servers.add(urls.getString(j))
                }
                list.add(createServer(servers, server))
            }
        }
        return list
    }
}
