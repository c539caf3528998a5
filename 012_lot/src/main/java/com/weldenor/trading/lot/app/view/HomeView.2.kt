package com.weldenor.trading.lot.app.view

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.business.account.AccountFigure

/** Sums system values across accounts; null when the map is empty or any account lacks one. */
internal fun Map<String, AccountFigure>.toSystemSum(): XBigNum? {
    if (isEmpty()) return null
    // The non-local return exits toSystemSum at the first account whose system value is null, so a
    // partial sum is never produced.
    return values.map { it.system?.value ?: return null }
        .reduce { acc, value -> acc + value }
}

/**
 * Grouping separators and two decimals follow the default locale; the value goes through Double,
 * so very large or precise values lose digits.
 */
internal fun formatPlain(value: XBigNum): String =
    "%,.2f".format(value.toDouble())
