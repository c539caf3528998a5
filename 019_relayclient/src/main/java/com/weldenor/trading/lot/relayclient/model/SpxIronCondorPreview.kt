/*
 * Carries a serializable preview: contract and order strings, an optional message, and its asOf
 * time.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Decoding fails without asOf; the other fields fall back to their defaults when absent.
 */
@Serializable
data class SpxIronCondorPreview(
    val contracts: List<String> = emptyList(),
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val messageText: RemoteText? = null,
    val asOf: Instant,
)
