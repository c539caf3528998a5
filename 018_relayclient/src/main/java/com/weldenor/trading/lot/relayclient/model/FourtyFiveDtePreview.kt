/*
 * Serializable holder of contract and order strings, an optional message and a timestamp.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only asOf has no default, so decoding requires it.
 */
@Serializable
data class FourtyFiveDtePreview(
    val contracts: List<String> = emptyList(),
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val asOf: kotlin.time.Instant,
)
