/*
 * Holds a serializable preview with optional contract and message, order strings, and a required
 * timestamp.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only asOf has no default, so decoding input that lacks it fails.
 */
@Serializable
data class OpeningPutPreview(
    val contract: String? = null,
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val asOf: Instant
)
