/*
 * Wire frame serialized under the name "pong"; it carries only version v, which defaults to 1.
 */
package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pong")
public data class PongFrame(
    override val v: Int = 1,
) : Frame
