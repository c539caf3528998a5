package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint

/**
 * State holder панели сделки. Чистый Kotlin — тестируется без JavaFX.
 */
internal data class TradePaneState(
   val kpi: TradeKpiState,
   val openPositions: List<PositionRowData>,
   val closedPositions: List<ClosedPositionRowData>,
   val quality: PnlQualityHint = PnlQualityHint.NONE,
)
