/*
 * Serializable record tying an underlying and trading class to its last trading date.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Data class, so instances with equal fields are equal and hash alike.
 */
@Serializable
data class LastTradingInfo(
    val underlyingIdent: UnderlyingIdent,
    val tradingClass: String,
    val lastTradingDate: LocalDate,
)
