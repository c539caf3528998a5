/*
 * Serializable preview record pairing an optional contract and order strings with optional
 * messages.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only asOf lacks a default, so decoded input must supply it.
 */
@Serializable
data class FourDtePreview(
    val contract: String? = null,
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val messageText: RemoteText? = null,
    val asOf: Instant,
)
