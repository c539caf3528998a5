package com.weldenor.trading.lot.business.tws

import com.weldenor.trading.ib.tws.api.TwsConnection

 /*
* Führt den [AccountSummaryCommand] über diese Verbindung aus – Bequemlichkeits-Wrapper,
* sodass Aufrufer keine Objekt-Anweisung angeben müssen.
*/
suspend fun TwsConnection.accountSummary(
    tags: List<String>,
    group: String = "All"
): List<AccountSummaryCommand.Entry> = executeCommand(AccountSummaryCommand(group, tags))
