/*
 * Holds a serializable preview result: contract and order strings, an optional message, and its
 * timestamp.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Decoding fails without asOf, the only field with no default; the others fall back to empty lists
 * or null.
 */
@Serializable
data class OpeningPutIWMPreview(
    val contracts: List<String> = emptyList(),
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val messageText: RemoteText? = null,
    val asOf: Instant,
)
