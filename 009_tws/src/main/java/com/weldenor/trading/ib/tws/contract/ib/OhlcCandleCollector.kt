/*
 * Adapts a candle collector so it can receive historical bars. Each bar becomes one Candle through
 * TwsContractManager.toCandle, using the fixed contract, candle size and magnifier, and is
 * forwarded at once without buffering.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.command.SubscribeHistoricalBarsCommand.HistoricalBar
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

class OhlcCandleCollector(
    private val collector: FlowCollector<Candle>,
    private val manager: TwsContractManager,
    private val contract: Contract,
    private val candleSize: Duration,
    private val magnifier: XBigNum,
) : FlowCollector<HistoricalBar> {
    /**
     * Emission suspends until the downstream collector accepts the candle, and any exception from
     * toCandle propagates to the bar source.
     */
    override suspend fun emit(value: HistoricalBar) {
        collector.emit(
            manager.toCandle(value.bar, contract, candleSize, magnifier)
        )
    }
}
