/*
 * Wraps an ordered list of StatementOfFundsLine entries, which may be empty.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class StmtFunds(
    val statementsOfFundsLine: List<StatementOfFundsLine>
)
