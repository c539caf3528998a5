/*
 * Turns a TradePnl result into the plain view state of the trade pane: the KPI block, rows for
 * open positions and rows for closed lots. The KPI builder passes a priced flag to displaySystem
 * for the unrealized and net figures. Closed rows are built from the lots that are not open. Their
 * commission is the entry commission plus the exit commission, or zero if the exit one is missing,
 * negated: 1.5 + 0.5 is shown as -2.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.pnl.service.TradePnl

/** Маппинг доменной модели в state‑holder — тестируется без JavaFX. */
internal fun TradePnl.toTradeKpi(currency: String): TradeKpiState {
   // Нереализованный и итоговый PnL показываем как полные, только если у всех открытых позиций есть цена.
   val priced = quality.positionsWithoutPrice == 0
   // Only unrealized and net get the priced flag, because they rely on market prices of open
   // positions; realized is shown without it.
   return TradeKpiState(
      realizedPnl = figures.realized.displaySystem(),
      unrealizedPnl = figures.unrealized.displaySystem(priced),
      totalPnl = figures.net.displaySystem(priced),
      currency = currency,
      executionCount = trade.getExecutions().size,
      openPositionCount = openPositions.size,
   )
}

/** Открытые позиции для таблицы. */
internal fun TradePnl.openPositionRows(): List<PositionRowData> =
   openPositions.map { position ->
      PositionRowData(
         symbol = position.symbol,
         position = position.quantity,
         entryPrice = position.avgEntryPrice,
         currentPrice = position.marketPrice?.price,
         unrealizedPnl = position.unrealized?.value,
      )
   }

/** Закрытые позиции для таблицы — по закрытым лотам. */
internal fun TradePnl.closedPositionRows(): List<ClosedPositionRowData> =
   lots.filter { !it.isOpen }.map { lot ->
      ClosedPositionRowData(
         symbol = lot.symbol,
         quantity = lot.quantity,
         entryPrice = lot.entryPrice,
         exitPrice = lot.exitPrice,
         realizedPnl = lot.pnl,
         commission = (lot.commissionEntry + (lot.commissionExit ?: XBigNum.ZERO)).unaryMinus(),
         settlement = lot.settlement,
      )
   }

/**
 * A missing side counts as zero only when the other side is present: entry 5 with no exit gives 5,
 * but with neither side the result stays null instead of becoming zero.
 */
internal val PnlLotDB.settlement: XBigNum?
   get() {
      return if (settlementEntry == null && settlementExit == null) null
      else (settlementEntry ?: XBigNum.ZERO) + (settlementExit ?: XBigNum.ZERO)
   }
