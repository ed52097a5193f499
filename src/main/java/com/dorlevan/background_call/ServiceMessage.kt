/*
 * Bundles a message type, its string arguments and a channel that carries the reply.
 */
package com.dorlevan.background_call

import kotlinx.coroutines.channels.Channel

data class ServiceMessage(
    val type: String,
    val args: List<String>,
    val ret: Channel<String>
)
