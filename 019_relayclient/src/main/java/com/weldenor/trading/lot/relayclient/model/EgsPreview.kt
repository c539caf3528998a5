/*
 * Serializable preview data: actions, an optional plain or remote-text message, and a timestamp.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Omitted actions decode as an empty list, and omitted message fields decode as null.
 */
@Serializable
data class EgsPreview(
    val actions: List<EgsPreviewAction> = emptyList(),
    val message: String? = null,
    val asOf: Instant,                       // required when deserializing
    val messageText: RemoteText? = null
)
