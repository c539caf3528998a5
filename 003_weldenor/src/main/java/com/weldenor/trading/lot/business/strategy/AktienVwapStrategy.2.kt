/*
 * Holds a strategy's latest state and a stream of alerts, exposed read-only while the class keeps
 * the mutable flows. placeOrder and closeTrade each run their work inside a coroutineScope.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Aktien VWAP strategy.
 */
class AktienVwapStrategy() {

    /**
     * With no replay, alerts emitted while nobody collects are not kept; the 8 extra slots let
     * emits to slow collectors proceed without suspending.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    /**
     * Starts from a default SimpleStrategyState; collectors see only the latest value, and an
     * equal new value is not re-emitted.
     */
    private val _state  = MutableStateFlow(SimpleStrategyState())

    /**
     * Upcast views of the same flows, so outside callers can read but not emit.
     */
    val state: StateFlow<SimpleStrategyState> get() = _state
    val alerts: SharedFlow<StrategyAlert> get() = _alerts

    private var watchJob: Job? = null

    suspend fun placeOrder(
        stock: Stock,
        entryPrice: XBigNum?,
        stopLoss: XBigNum,
        riskNormalized: XBigNum,
        accountId: String?,
        transmit: Boolean,
        scope: CoroutineScope,
    ) {
        // Returns only after every child started inside finishes; a failing child cancels the rest
        // and rethrows here.
        coroutineScope {
        }
    }

    suspend fun closeTrade(
        trade: TradeDB,
        stock: Stock,
        position: XBigNum,
        accountId: String?,
        transmit: Boolean,
    ) {
        coroutineScope {
        }
    }

    companion object {
        const val STRATEGY_IDENT = "aktien_vwap"
        private const val STRATEGY_NAME    = "Aktien VWAP"
        private const val TRADE_NAME = "Aktien VWAP"

        /**
         * Prefixes the symbol, e.g. "ABC" gives "avwap:ABC".
         */
        internal fun avwapRef(symbol: String) = "avwap:$symbol"
    }

}
