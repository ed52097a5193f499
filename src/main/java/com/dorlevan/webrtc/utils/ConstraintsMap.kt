package com.dorlevan.webrtc.utils

/**
 * Builds the map that is handed to Flutter as an event or a result.
 */
class ConstraintsMap {
    private val map = HashMap<String, Any?>()

    fun toMap(): Map<String, Any?> = map

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun putInt(key: String, value: Int) {
        map[key] = value
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value
    }

    fun putByte(key: String, value: ByteArray?) {
        map[key] = value
    }
}
