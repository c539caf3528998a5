/*
 * Wraps the list of EquitySummaryByReportDateInBase records as one immutable value.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class EquitySummaryInBase(
    val equitySummaryByReportDateInBase: List<EquitySummaryByReportDateInBase>
)
