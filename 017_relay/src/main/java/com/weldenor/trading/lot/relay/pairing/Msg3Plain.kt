/*
 * Serializable record carrying a single acknowledgement flag.
 */
package com.weldenor.trading.lot.relay.pairing

import kotlinx.serialization.Serializable

@Serializable
data class Msg3Plain(
    val ack: Boolean,
)
