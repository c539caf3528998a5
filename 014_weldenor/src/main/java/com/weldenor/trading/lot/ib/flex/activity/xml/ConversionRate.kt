/*
 * Holds one rate for converting amounts from one currency to another on a given report date.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

data class ConversionRate(
    val reportDate: LocalDate,
    val fromCurrency: String,
    val toCurrency: String,
    val rate: XBigNum
)
