package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import kotlinx.datetime.LocalDate

/**
 * Maps the filter and today's date to the aggregation query via
 * [FilterState.toPnlQuery].
 */

internal val TradesPaneController.queryFlow3:
            suspend (filter: FilterState, today: LocalDate)
            -> PnlQuery
    get() =
        { filter, today ->
            filter.toPnlQuery(today)
        }
