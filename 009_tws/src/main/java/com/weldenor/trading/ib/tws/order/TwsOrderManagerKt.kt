@file:JvmName("TwsOrderManagerKt")

package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse

/**
 * Returns `true` when [errorCode] is an order warning rather than an order error.
 * A missing code, codes 1000–2999 and the codes 202, 399 and 404 count as warnings.
 */
internal fun isOrderWarning(errorCode: Int?): Boolean = when {
    // A null code is accepted as a warning, so such a response never counts as an order error.
    errorCode == null             -> true
    errorCode in 1000..2999       -> true
    errorCode == 202              -> true
    errorCode == 399              -> true
    errorCode == 404              -> true
    else                          -> false
}

// ── Conversions ───────────────────────────────────────────────────────────────

internal fun OpenOrderResponse.WhatIfInfoAndCommission.toCheckResult() = CheckResult(
    commission   = parseCommission(this),
    marginImpact = parseMarginImpact(this),
    warning      = warningText,
)

/**
 * A zero commission with a currency is kept, so a genuinely free order still reports its currency.
 */
private fun parseCommission(whatif: OpenOrderResponse.WhatIfInfoAndCommission): Commission? {
    // A zero commission without a currency is treated as absent.
    if (whatif.commission == XBigNum.ZERO && whatif.commissionCurrency == null) return null
    // Neither a commission nor a minimum commission was given.
    if (whatif.commission == null && whatif.minCommission == null) return null
    // Only one of commission and minCommission needs to be set; the other fields may stay null.
    return Commission(
        exact                    = whatif.commission,
        min                      = whatif.minCommission,
        max                      = whatif.maxCommission,
        currency                 = whatif.commissionCurrency,
    )
}

private fun parseMarginImpact(whatif: OpenOrderResponse.WhatIfInfoAndCommission): MarginImpact? {
    // Any missing or unparsable field makes the whole margin impact null rather than partly
    // filled.
    val initialMarginChange  = parseMarginValue(whatif.initMarginChange  ?: return null) ?: return null
    val maintMarginChange    = parseMarginValue(whatif.maintMarginChange ?: return null) ?: return null
    val equityWithLoanChange = parseMarginValue(whatif.equityWithLoanChange ?: return null) ?: return null
    val initialMarginAfter   = parseMarginValue(whatif.initMarginAfter ?: return null) ?: return null
    val equityWithLoanAfter  = parseMarginValue(whatif.equityWithLoanAfter ?: return null) ?: return null

    // maintMarginChange is the only maintenance figure here; no maintenance-after value is kept.
    return MarginImpact(
        initMarginChange     = initialMarginChange,
        maintMarginChange    = maintMarginChange,
        equityWithLoanChange = equityWithLoanChange,
        initMarginAfter      = initialMarginAfter,
        equityWithLoanAfter  = equityWithLoanAfter,
    )
}

/** Returns null when [value] is not a number or is Double.MAX_VALUE. */
private fun parseMarginValue(value: String): XBigNum? =
    value
        .toDoubleOrNull()
        ?.takeIf { it != Double.MAX_VALUE }
        ?.toXBigNum()
