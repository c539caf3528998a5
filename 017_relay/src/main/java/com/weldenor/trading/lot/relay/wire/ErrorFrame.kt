package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Protocol-level error. */
@Serializable
@SerialName("error")
data class ErrorFrame(
    override val v: Int = 1,
    val code: String,
    val msg: String? = null,
) : Frame
