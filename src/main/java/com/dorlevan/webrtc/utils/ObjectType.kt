/*
 * Enumerates value kinds: null, boolean, number, string, map, array, byte.
 */
package com.dorlevan.webrtc.utils

enum class ObjectType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array,
    Byte
}
