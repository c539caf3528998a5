/*
 * Holds one account's statement: date range, period label, generation time and optional trade
 * confirmations.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

class FlexStatement(
    val accountId: String,
    val fromDate: LocalDate,
    val toDate: LocalDate,
    val period: String,
    val whenGenerated: LocalDateTime,
    val tradeConfirms: TradeConfirms?
) {
    /**
     * tradeConfirms prints as null when the statement has none.
     */
    override fun toString(): String {
        return "FlexStatement(accountId='$accountId', fromDate=$fromDate, toDate=$toDate, period='$period', whenGenerated=$whenGenerated, tradeConfirms=$tradeConfirms)"
    }
}
