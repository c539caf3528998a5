/*
 * Writes the trades shown in the report view to a CSV file, either as trade rows selected through
 * the view's filter or as the executions of those trades.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.export.CsvExport
import java.io.File
import java.io.FileOutputStream

internal class Trades2ReportViewExportCsv(
    private val view: Trades2ReportView,
    private val file: File,
    private val type: ExportType
) {
    suspend fun export() {
        // The state is read once, so the whole export works from one list even if the view updates
        // while it runs.
        val screenState = view.state.value
        val visibleTrades = screenState.trades.trades.map { it.trade }

        // The use block closes the stream even when the export throws, and opening the stream
        // replaces any existing file content.
        FileOutputStream(file).use { out ->
            when (type) {
                ExportType.TRADES -> {
                    // restrict the query to the trades currently shown
                    val query = screenState.filter
                        .toPnlQuery(nyToday())
                        .copy(trades = visibleTrades.mapTo(HashSet()) { it.getUuid() })

                    CsvExport.exportTrades(query, screenState.currency, out)
                }

                ExportType.EXECUTIONS -> {
                    CsvExport.exportExecutions(visibleTrades.flatMap { it.getExecutions() }, out)
                }
            }
        }
    }
}
