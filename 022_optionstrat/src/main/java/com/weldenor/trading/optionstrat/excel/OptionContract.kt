/*
 * Holds a parsed option, and encode turns it back into symbol form: a dot, the underlying, the
 * yyMMdd expiry, C or P, then the strike's string form, so QQQ expiring 2025-12-19 as a PUT begins
 * .QQQ251219P.
 */
package com.weldenor.trading.optionstrat.excel

import com.weldenor.trading.common.toString
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right

import kotlinx.datetime.LocalDate

data class OptionContract(
    val underlying: String,
    val expiry: LocalDate,
    val right: Right,
    val strike: XBigNum
) : Contract() {

    fun encode(): String {
        val rightEncoded = when (right) {
            Right.CALL -> "C"
            Right.PUT -> "P"
        }

        val y = expiry.toString("yyMMdd")

        return "." + underlying + y + rightEncoded + strike
    }
}
