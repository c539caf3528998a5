package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Preview of which contract an opening PUT order would pair with, and the
 * PUT-branch order menu for that pairing.
 */
@Serializable
data class OpeningPutPreview(
    val contract: String? = null,
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val messageText: RemoteText? = null,
    val asOf: Instant,
)
