/*
 * Pairs the transaction-tax rows with their separate list of detail rows.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class TransactionTaxes(
    val transactionTaxes: List<TransactionTax>,
    val transactionTaxDetails: List<TransactionTaxDetail>
)
