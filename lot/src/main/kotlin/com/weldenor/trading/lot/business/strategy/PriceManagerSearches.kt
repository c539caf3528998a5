package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.observe.SearchResult
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// The option searches of FindOption.kt in the receiver form (`prices.findOptionByDelta(...)`) in which
// most strategies call them.

/** [findOptionByPrice] on this price manager. */
suspend fun IPriceManager.findOptionByPrice(
    candidates: List<Option>,
    target: Double,
    within: ClosedRange<Double>? = null,
    budget: Int = BROKER_BUDGET,
    settle: Duration = BROKER_SETTLE,
    timeout: Duration = BROKER_TIMEOUT,
): SearchResult<Option>? = findOptionByPrice(this, candidates, target, within, budget, settle, timeout)

/** [findOptionByDelta] on this price manager. */
suspend fun IPriceManager.findOptionByDelta(
    candidates: List<Option>,
    target: Double,
    within: ClosedRange<Double>? = null,
    budget: Int = BROKER_BUDGET,
    settle: Duration = BROKER_SETTLE,
    timeout: Duration = BROKER_TIMEOUT,
): SearchResult<Option>? = findOptionByDelta(this, candidates, target, within, budget, settle, timeout)

/** [currentQuotePrice] on this price manager. */
suspend fun IPriceManager.currentQuotePrice(
    option: Option,
    side: QuoteSide,
    fallback: XBigNum?,
    timeout: Duration = 5.seconds,
): Double? = currentQuotePrice(this, option, side, fallback, timeout)
