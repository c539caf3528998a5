package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * A single stock position reported by the relay.
 *
 * @property ticker ticker symbol, e.g. "AAPL"
 * @property shares number of shares involved
 * @property status lifecycle stage of this trade
 * @property info optional free-text description
 * @property infoText optional localized description (`{ "de": "…", "en": "…" }`)
 */

@Serializable
data class RemoteStockTrade(
    val ticker: String,
    val shares: Int,
    val status: RemoteStockTradeStatus = RemoteStockTradeStatus.PLANNED,
    val info: String? = null,
    val infoText: RemoteText? = null,
)
