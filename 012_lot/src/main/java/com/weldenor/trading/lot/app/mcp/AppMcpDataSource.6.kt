package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpDbPosition
import com.weldenor.trading.lot.mcp.data.McpDbPositions

object AppMcpDataSource : McpDataSource {

    /**
     * Collects the open lot positions of the given account (or of all accounts, ordered by name)
     * and returns them sorted, together with the system currency and an optional notes text.
     */
    override suspend fun dbPositions(account: String?, symbol: String?): McpDbPositions {
        val accounts = if (account != null) {
            resolveAccounts(account)
        } else {
            queryDb { QAccountDB().orderBy().name.asc().findList() }
        }
        val currency = PnlService.systemCurrency()
        val notes = mutableListOf<String>()
        val positions = mutableListOf<McpDbPosition>()
        for (acc in accounts) {
            val accountNbr = acc.accountNbr
            // An account without a broker account number cannot be matched to lots, so it is
            // skipped and only reported in the notes rather than failing the whole call.
            if (accountNbr == null) {
                notes += "Konto '${acc.name}' hat keine Broker-Kontonummer \u2014 seine Lots sind nicht zuordenbar und fehlen."
                continue
            }
            // Each account gets its own snapshot, so a failure names the account that caused it.
            val result = snapshotOrThrow(PnlQuery(accountNbrs = setOf(accountNbr)), currency, "Konto ${acc.name}")
            positions += accountPositions(result, acc, symbol)
        }
        if (account == null) {
            // Open lots that belong to no account are only counted when all accounts were requested.
            val orphans = queryDb { QPnlLotDB().exitTimestamp.isNull().account.isNull().findCount() }
            // A count of zero adds no note, keeping the notes text absent when nothing was left
            // out.
            if (orphans > 0) {
                notes += "$orphans offene Lots aus Ausf\u00fchrungen ohne Kontozuordnung sind nicht enthalten."
            }
        }
        // Sorting by account, then symbol, gives a stable order independent of account iteration;
        // an empty notes list becomes null instead of an empty string.
        return McpDbPositions(
            positions.sortedWith(compareBy({ it.account }, { it.symbol })),
            currency,
            notes.takeIf { it.isNotEmpty() }?.joinToString(" "),
        )
    }

}
