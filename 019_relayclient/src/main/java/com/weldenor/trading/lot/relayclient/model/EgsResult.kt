/*
 * Serializable result for one symbol: its state plus optional detail, null when omitted.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class EgsResult(
    val symbol: String,
    val state: EgsResultState,
    val detail: String? = null,
    val detailText: RemoteText? = null,
)
