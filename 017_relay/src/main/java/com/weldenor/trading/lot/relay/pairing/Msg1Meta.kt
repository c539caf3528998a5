package com.weldenor.trading.lot.relay.pairing

import kotlinx.serialization.Serializable

/** Metadata attached to msg1. */
@Serializable
data class Msg1Meta(val label: String = "", val ua: String = "")
