package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Close signal for a relay stream. */
@Serializable
@SerialName("close")
data class CloseFrame(
    override val v: Int = 1,
    val streamId: String? = null,
    val sid: String? = null,
    val reason: String? = null,
) : Frame
