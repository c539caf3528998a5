/*
 * Serializable frame tagged "host" by its serial name, carrying a host id and registration token;
 * v defaults to 1.
 */
package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host")
public data class HostFrame(
    override val v: Int = 1,
    val hostId: String,
    val regToken: String,
) : Frame
