package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One event on a stream. [event] is carried on the wire as a string;
 * [streamId] identifies the stream it belongs to.
 */
@Serializable
@SerialName("stream")
public data class StreamFrame(
    override val v: Int = 1,
    val streamId: String,
    val event: String,
    val reason: String? = null,
) : Frame
