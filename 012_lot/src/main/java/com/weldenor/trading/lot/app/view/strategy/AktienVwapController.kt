package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.AktienVwapStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext

/**
 * Holds the UI state for the VWAP stock strategy view and forwards user
 * actions to an [AktienVwapStrategy], mirroring its state and the connection
 * state. All strategy work runs on the controller's own coroutine scope.
 */
internal class AktienVwapController(parentJob: Job) : CoroutineScope {

    /**
     * SupervisorJob keeps one failed launch from cancelling the collectors and other actions,
     * while cancelling parentJob still cancels all of them.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
    )
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    private val strategy = AktienVwapStrategy()
    val alerts: SharedFlow<StrategyAlert> get() = strategy.alerts

    val state = MutableStateFlow(AktienVwapState())

    init {
        launch {
            strategy.state.collect { s ->
                state.update {
                    // Only message, isError and isSuccess change, so the user's inputs survive
                    // strategy updates; a null strategy message clears the shown message.
                    it.copy(
                        message = s.message?.let(VwapMessage::Strategy),
                        isError = s.status is StrategyStatus.Error,
                        isSuccess = s.status == StrategyStatus.Success
                    )
                }
            }
        }
        launch {
            ConnectionManager.connectedState.collect { connected ->
                state.update { it.copy(connected = connected) }
            }
        }
    }

    fun setEntryPrice(value: LotTextFieldState<XBigNum>) {
        state.update { it.copy(entryPrice = value) }
    }

    fun setStopLoss(value: LotTextFieldState<XBigNum>) {
        state.update { it.copy(stopLoss = value) }
    }

    fun setRisk(value: LotTextFieldState<XBigNum>) {
        state.update { it.copy(risk = value) }
    }

    fun setAccountId(value: String?) {
        state.update { it.copy(accountId = value) }
    }

    fun setTransmit(value: Boolean) {
        state.update { it.copy(transmit = value) }
    }

    fun setStock(stock: Stock) {
        // Clear the previous icon and name until the new ones are loaded
        state.update { it.copy(stock = stock, stockIcon = null, stockLongName = null) }
        launch {
            val icon = AssetIconProvider.getEquityIcon(stock)
            val longName = stock.getLongName()
            state.update { it.copy(stockIcon = icon, stockLongName = longName) }
        }
    }

    fun placeOrder() {
        state.update { it.copy(running = true) }
        launch {
            try {
                // Inputs are read when the coroutine runs, not when placeOrder is called.
                val s = state.value
                // The !! fails with NullPointerException if no stock, stop loss or risk is set,
                // and the finally block still clears running.
                strategy.placeOrder(
                    stock = s.stock!!,
                    entryPrice = s.entryPrice.convertedValue,
                    stopLoss = s.stopLoss.convertedValue!!,
                    risk = s.risk.convertedValue!!,
                    accountId = s.accountId,
                    transmit = s.transmit,
                    scope = this@AktienVwapController
                )
            } finally {
                state.update { it.copy(running = false) }
            }
        }
    }

    fun closeTrade(trade: TradeDB) {
        val (symbol, position) = trade.symbolAndPosition()
        val currency = trade.executions.firstOrNull()?.currency
        // A trade with no executions gets an error message, and the early return happens before
        // running is set, so running never stays true.
        if (currency == null) {
            state.update { it.copy(isError = true, message = VwapMessage.NoCurrency(symbol)) }
            return
        }
        state.update { it.copy(running = true) }
        launch {
            try {
                // Only the part before "@" is used; a symbol without "@" is used whole.
                val smartTicker = Stock(symbol.substringBefore("@"), currency)
                // Uses the first order that has an account, otherwise the account selected in the
                // view.
                val account = trade.orders.firstNotNullOfOrNull { it.account }
                    ?: state.value.accountId
                strategy.closeTrade(trade, smartTicker, position, account, state.value.transmit)
            } finally {
                state.update { it.copy(running = false) }
            }
        }
    }
}
