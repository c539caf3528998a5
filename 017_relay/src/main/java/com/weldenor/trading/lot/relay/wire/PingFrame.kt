/*
 * Serializable "ping" frame with no payload beyond its version v, which defaults to 1.
 */
package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ping")
public data class PingFrame(
    override val v: Int = 1,
) : Frame
