/*
 * Holds preset values for a smart entry: account, transmit flag, underlying (SPX unless set
 * otherwise), and per-leg price, quantity and exit settings for long and short puts and calls,
 * where short legs add deviation, take-profit, hard stop and time exit.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * Every property has a default, so decoding input that lacks a key falls back to that default
 * instead of failing.
 */
@Serializable
data class SmartEntryOptionsDefaults(
    val accountId: String? = null,
    val transmit: Boolean = false,
    val underlying: SmartEntryUnderlying? = SmartEntryUnderlying.SPX,

    val targetPriceLongPut: Double? = null,
    val quantityLongPut: Int? = null,
    val targetPriceLongCall: Double? = null,
    val quantityLongCall: Int? = null,

    val targetPriceShortPut: Double? = null,
    val maxDeviationShortPut: Double? = null,
    val quantityShortPut: Int? = null,
    val tpShortPut: Double? = null,
    val slHardShortPut: Double? = null,
    val timeExitShortPut: Duration? = null,

    val targetPriceShortCall: Double? = null,
    val maxDeviationShortCall: Double? = null,
    val quantityShortCall: Int? = null,
    val tpShortCall: Double? = null,
    val slHardShortCall: Double? = null,
    val timeExitShortCall: Duration? = null,
)
