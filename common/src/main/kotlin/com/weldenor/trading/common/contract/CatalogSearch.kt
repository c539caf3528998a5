package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

/** The options of [underlying] expiring on [expiration], narrowed like [IContractCatalog.getOptions]. */
suspend fun IContractCatalog.searchOptions(
    underlying: Underlying,
    expiration: LocalDate,
    strike: XBigNum? = null,
    minStrike: XBigNum? = null,
    maxStrike: XBigNum? = null,
    right: Right? = null,
    tradingClass: String? = null,
): List<Option> = getOptions(underlying, expiration, strike, minStrike, maxStrike, right, tradingClass)
