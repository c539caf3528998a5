package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Control frame binding a connection to a session, carrying the peer's role and the session id.
 */
@Serializable
@SerialName("bind")
data class BindFrame(
    override val v: Int = 1,
    val role: String,
    val sid: String,
) : Frame
