/*
 * Serializable value holder whose text fields, including size and limit, are all plain strings,
 * plus optional remote status text.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without highlight or statusLabelText, using their defaults.
 */
@Serializable
data class EgsPreviewAction(
    val id: String,
    val symbol: String,
    val kind: String,
    val size: String,
    val limit: String,
    val statusLabel: String,
    val highlight: Boolean = false,
    val statusLabelText: RemoteText? = null,
)
