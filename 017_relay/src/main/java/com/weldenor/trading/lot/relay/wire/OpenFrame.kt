/*
 * Serializable frame tagged "open" that carries only a host id; v defaults to 1.
 */
package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("open")
public data class OpenFrame(
    override val v: Int = 1,
    val hostId: String,
) : Frame
