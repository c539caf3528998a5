/*
 * Holds one exchange rate for a date from a base to a quote currency, with the rate kept as
 * XBigNum.
 */
package com.weldenor.trading.lot.business.extern.frankfurterapi

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The rate is serialized as a double through XBigNumAsDoubleSerializer, so it carries only double
 * precision.
 */
@Serializable
data class FrankfurterRate(
    val date: LocalDate,
    val base: String,
    val quote: String,
    @Serializable(with = XBigNumAsDoubleSerializer::class) val rate: XBigNum,
)
