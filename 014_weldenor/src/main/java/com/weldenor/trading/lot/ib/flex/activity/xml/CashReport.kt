/*
 * Wraps a list of CashReportCurrency entries; the list may be empty.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class CashReport(
    val cashReportsCurrency: List<CashReportCurrency>,
)
