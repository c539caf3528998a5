/*
 * Turns a dotted option symbol into an OptionContract: a regex splits it into underlying letters,
 * a two-digit year read as 20yy, month, day, P or C and the strike text, so .QQQ251219P480.5 gives
 * QQQ, 2025-12-19, PUT and strike 480.5.
 */
package com.weldenor.trading.optionstrat.excel

import com.weldenor.trading.common.IMPOSSIBLE
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right

import kotlinx.datetime.LocalDate

sealed class Contract {

    companion object {
        /**
         *  option: ".TSLA250516C312"
         */
        fun decode(optionStratSymbol: String): Contract {
            val regex = Regex("[.]([A-Z]+)(\\d{2})(\\d{2})(\\d{2})([PC])([\\d.]+)") //.TSLA250516C312

            // matchEntire needs the whole string to fit the pattern; otherwise requireNotNull
            // throws IllegalArgumentException.
            val match = requireNotNull(regex.matchEntire(optionStratSymbol))
            val underlying = match.groupValues[1]
            val year = 2000 + match.groupValues[2].toInt()
            val month = match.groupValues[3].toInt()
            val day = match.groupValues[4].toInt()

            val rightString = match.groupValues[5]
            val right = when (rightString) {
                "P" -> Right.PUT
                "C" -> Right.CALL
                else -> IMPOSSIBLE()
            }
            val strike = match.groupValues[6]

            return OptionContract(
                underlying = underlying,
                expiry = LocalDate(year, month, day),
                right = right,
                strike = XBigNum(strike)
            )
        }
    }
}
