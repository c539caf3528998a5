/*
 * Groups FxTransaction records and FxClosedLots entries as two non-null lists.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FxTransactions(
    val fxTransactions: List<FxTransaction>,
    val fxClosedLots: List<FxClosedLots>
)
