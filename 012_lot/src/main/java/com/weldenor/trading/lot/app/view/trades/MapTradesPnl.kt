/*
 * Pairs a result with trade rows built using nameFilter and with KPIs from toKpi.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.pnl.service.PnlResult

internal suspend fun mapTradesPnl(result: PnlResult, nameFilter: String) =
    Triple(result, toTradeRows(result, nameFilter), toKpi(result))
