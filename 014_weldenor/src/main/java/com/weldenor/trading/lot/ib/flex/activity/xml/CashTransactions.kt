/*
 * Groups CashTransaction entries into one list held by a data class.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class CashTransactions(
    val cashTransaction: List<CashTransaction>
)
