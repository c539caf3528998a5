package com.weldenor.trading.lot.relay.pairing

import kotlinx.serialization.Serializable

/** Plain content of msg1 in the pairing exchange. */
@Serializable
data class Msg1Plain(
    val cIdPub: String,
    val meta: Msg1Meta = Msg1Meta(),
    val sigC: String,
    val mac1: String,
)
