/*
 * Names the two report kinds and the literal text sent for each.
 */
package com.weldenor.trading.ib.tws.api.type

enum class ReportType(val ibValue: String) {
    ReportSnapshot("ReportSnapshot"),
    ReportsFinSummary("ReportsFinSummary"),
}
