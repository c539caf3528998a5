/*
 * Maps broker error codes to warning or cancel-rejection categories and turns the what-if section
 * of an open-order response into a CheckResult. Commission and margin impact are built
 * independently, so either can be null while the other is present, and the warning text is passed
 * through unchanged.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse

private fun isOrderWarning(errorCode: Int?): Boolean {
    return when (errorCode) {
        // A missing code is classed as a warning, not an error.
        null -> true

        in 1000..2999 -> true
        202          -> true
        399          -> true
        404          -> true
        10349        -> true

        else         -> false
    }
}

/** Returns true for cancellation rejection error codes. */
private fun isCancelRejection(errorCode: Int?): Boolean {
    return when (errorCode) {
        161, 10147, 10148 -> true
        else              -> false
    }
}

private fun OpenOrderResponse.WhatIfInfoAndCommission.toCheckResult(): CheckResult {
    return CheckResult(
        commission = parseCommission(this),
        marginImpact = parseMarginImpact(this),
        warningText = warningText
    )
}

private fun parseCommission(source: OpenOrderResponse.WhatIfInfoAndCommission): Commission? {
    // A zero commission with no currency counts as no commission data at all, while a zero with a
    // currency still yields a Commission.
    if (source.commission == XBigNum.ZERO && source.commissionCurrency == null) {
        return null
    }
    // Only commission and minCommission decide here, so a lone maxCommission is not enough to
    // build a Commission.
    if (source.commission == null && source.minCommission == null) {
        return null
    }
    return Commission(
        commission = source.commission,
        minCommission = source.minCommission,
        maxCommission = source.maxCommission,
        currency = source.commissionCurrency
    )
}

private fun parseMarginImpact(source: OpenOrderResponse.WhatIfInfoAndCommission): MarginImpact? {
    // Each of the five values must be present and must parse, and the first missing or unparseable
    // one makes the whole impact null rather than partial.
    val initChange = parseMarginValue(source.initMarginChange ?: return null) ?: return null
    val maintChange = parseMarginValue(source.maintMarginChange ?: return null) ?: return null
    val equityChange = parseMarginValue(source.equityWithLoanChange ?: return null) ?: return null
    val initAfter = parseMarginValue(source.initMarginAfter ?: return null) ?: return null
    val equityAfter = parseMarginValue(source.equityWithLoanAfter ?: return null) ?: return null

    return MarginImpact(
        initMarginChange = initChange,
        maintMarginChange = maintChange,
        equityWithLoanChange = equityChange,
        initMarginAfter = initAfter,
        equityWithLoanAfter = equityAfter
    )
}

private fun parseMarginValue(text: String): XBigNum? {
    val value = text.toDoubleOrNull() ?: return null
    // Double.MAX_VALUE is treated as "no value"
    if (value == Double.MAX_VALUE) {
        return null
    }
    return value.toXBigNum()
}
