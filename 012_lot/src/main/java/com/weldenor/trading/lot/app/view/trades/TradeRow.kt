/*
 * Wraps a stored trade for display by running FIFO matching over its executions once at
 * construction. From the resulting open positions it derives each symbol's net quantity, weighted
 * average entry price and multiplier. Realized PnL and the time span are fixed when the row is
 * built. Unrealized PnL starts at zero and changes only when computeUnrealizedPnl is called, so
 * totalPnl stays stale until then.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.now
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.price.PriceManager
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.FifoPnlResult
import com.weldenor.trading.lot.business.pnl.OpenPosition
import com.weldenor.trading.lot.business.pnl.toAllPositions
import kotlin.time.Instant

class TradeRow(val db: TradeDB) {

    private val fifoResult: FifoPnlResult = toAllPositions(db.executions)

    val executionCount = db.executions.size
    val symbols = db.executions.map { it.symbol }.distinct().sorted().joinToString(", ")

    val openPositionsBySymbol: Map<String, List<OpenPosition>> =
        fifoResult.openPositions.groupBy { it.contract.symbol }

    val positionBySymbol: Map<String, XBigNum> =
        openPositionsBySymbol.mapValues { (_, positions) ->
            positions.fold(XBigNum.ZERO) { acc, p -> acc + p.quantity }
        }

    /**
     * Weights entry prices by absolute quantity, e.g. 2 at 10 and 1 at 13 give 33 / 3 = 11; a zero
     * total quantity yields zero rather than dividing.
     */
    val avgEntryPriceBySymbol: Map<String, XBigNum> =
        openPositionsBySymbol.mapValues { (_, positions) ->
            val totalValue = positions.fold(XBigNum.ZERO) { acc, p ->
                acc + p.quantity.abs() * p.entryPrice
            }
            val totalQty = positions.fold(XBigNum.ZERO) { acc, p -> acc + p.quantity.abs() }
            if (totalQty > XBigNum.ZERO) totalValue / totalQty else XBigNum.ZERO
        }

    /**
     * Only the first execution of each symbol supplies the multiplier; later executions'
     * multipliers are not read.
     */
    val multiplierBySymbol: Map<String, XBigNum> =
        db.executions.groupBy { it.symbol }.mapValues { (_, execs) -> execs.first().multiplier }

    val isFlat: Boolean = fifoResult.openPositions.isEmpty()

    // Realized PnL net of commissions
    val realizedPnl: XBigNum = fifoResult.realizedPnl - fifoResult.totalCommissions

    var unrealizedPnl: XBigNum = XBigNum.ZERO
        private set

    val start: Instant? = db.executions.minOfOrNull { it.timestamp }
    /**
     * An open trade's end is the time the row was constructed and is not refreshed afterwards.
     */
    val end: Instant? = if (isFlat) {
        db.executions.maxOfOrNull { it.timestamp }
    } else {
        now()
    }

    val state: TradeState
        get() = db.state

    val totalPnl: XBigNum
        get() = realizedPnl + unrealizedPnl

    /**
     * Symbols with zero net quantity, no current price or no average are skipped, so the sum
     * covers only priced symbols. Quantity is signed: a short of -2 with an average of 11, a price
     * of 9 and a multiplier of 1 adds -2 × (9 − 11) × 1 = 4.
     */
    suspend fun computeUnrealizedPnl(): XBigNum {
        if (isFlat) {
            unrealizedPnl = XBigNum.ZERO
            return unrealizedPnl
        }
        var total = XBigNum.ZERO
        for ((symbol, position) in positionBySymbol) {
            if (position == XBigNum.ZERO) continue
            val currentPrice = PriceManager.getPrice(symbol) ?: continue
            val avgEntry = avgEntryPriceBySymbol[symbol] ?: continue
            val multiplier = multiplierBySymbol[symbol] ?: XBigNum.ONE
            total += position * (currentPrice - avgEntry) * multiplier
        }
        unrealizedPnl = total
        return unrealizedPnl
    }
}
