/*
 * Defines a fixed options strategy on IWM and publishes its progress through a state flow.
 * reportAccountNotTradable and placeOrder each write status and message into that shared flow,
 * which callers observe read-only. placeOrder resets the state to Running, looks up the one active
 * trade whose ref is the IWM key, takes a PnL snapshot of it and reports how many open positions
 * it holds.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.strategy.state.IwmMessage
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import io.ebean.ProfileLocation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class IWMStrategy {

    private val underlying: Underlying = Stock.IWM
    private val tradingClass = "IWM"

    //  short call
    //      delta between + 0.15 and + 0.25
    //      days to expiration ( dte ) for short calls is 35 days
    private val dteShort = 35
    /**
     * Closed Double ranges, so 0.15 and 0.25 both qualify; the put range mirrors the call range as
     * negative deltas.
     */
    private val deltaShortCallRange = 0.15..0.25
    private val deltaShortPutRange = -0.25..-0.15

    //  long call
    //      days to expiration ( dte ) for long calls : 45 days
    //      the long call is rolled when it has 20 days left
    private val dteLong = 45
    /**
     * A long leg opened at 45 days is rolled once 20 remain, i.e. after about 25 days.
     */
    private val dteLongRoll = 20
    private val deltaLongCallRange = 0.15..0.25
    private val deltaPutLongRange = -0.25..-0.15

    //  State
    private val _state: MutableStateFlow<SimpleStrategyState> = MutableStateFlow(SimpleStrategyState())
    /**
     * Exposes the mutable flow read-only, so only this class changes the state.
     */
    val state: StateFlow<SimpleStrategyState>
        get() = _state

    //region Initialization
    fun reportAccountNotTradable() {
        // Builds a fresh state rather than copying, so any earlier message is dropped.
        _state.update { it -> SimpleStrategyState(
            status  = StrategyStatus.Error,
            message = StrategyMessage.AccountNotTradable
        ) }
    }
    //endregion

    //region Execution
    suspend fun placeOrder(
        desk: Desk,
        allocatedCapital: XBigNum,
        iwmMargin: XBigNum,
        transmit: Boolean
    ) = coroutineScope {
        // A fresh state first clears messages from a previous run; later updates copy it so
        // Running is kept.
        _state.update { SimpleStrategyState(StrategyStatus.Running) }
        _state.update { it.copy(message = IwmMessage.LoadingOpenPositions) }

        // Returns null when no active trade carries this ref.
        val iwmTrade = QTradeDB()
            .setProfileLocation( profileLocation )
            .state.eq(TradeState.ACTIVE)
            .ref.eq(IWM_TRADE_REF)
            .findOne()
        // A missing trade or a missing PnL entry both yield an empty list, so the count reported
        // is 0.
        val openPositions = iwmTrade?.let { trade ->
            val pnl = PnlQuery(trades = setOf(trade.getUuid()))
            val snap = PnlService.snapshot(pnl)
            val tradePnl = snap.byTrade[trade.getUuid()]
            tradePnl?.openPositions
        }.orEmpty()

        _state.update { it -> it.copy(message = IwmMessage.OpenPositionsFound(openPositions.size)) }

    }
    //endregion

    companion object {
        /**
         * Shared by every instance, so all queries from this class are profiled under one
         * location.
         */
        private val profileLocation = ProfileLocation.create()

        //  Strategy Name
        private const val STRATEGY_NAME = "IWM"

        //  Strategy Identity
        private const val STRATEGY_IDENT = "iwm"
        private const val TRADE_NAME     = "Continous IWM"
        private const val IWM_TRADE_REF  = "iwm"
    }

}
