/*
 * Backs a smart-entry stock order form by keeping every field, lookup result and busy flag in one
 * immutable SmartEntryStocksState inside a MutableStateFlow. Setters copy single fields into it,
 * while two coroutines started at construction mirror the strategy's status and the connection
 * flag. Choosing a stock fills its details asynchronously, and placing an order hands the state's
 * parsed values to SmartEntryStocksStrategy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.config.Configuration
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.strategy.SmartEntryStocksStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Coroutines run on Dispatchers.Default under a SupervisorJob tied to parentJob, so cancelling the
 * parent stops them all while one failing child leaves its siblings running.
 */
private class SmartEntryStocksController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    private val strategy = SmartEntryStocksStrategy()

    val state = MutableStateFlow(SmartEntryStocksState())

    /**
     * Every write goes through update's atomic read-copy-write, so these collectors and the
     * setters each change only their own fields without losing the others'.
     */
    init {
        launch {
            strategy.state.collect { s ->
                state.update {
                    // Only a status of type StrategyStatus.Error sets isError, and only one equal
                    // to StrategyStatus.Success sets isSuccess; any other status clears both.
                    it.copy(
                        message = s.message,
                        isError = s.status is StrategyStatus.Error,
                        isSuccess = s.status == StrategyStatus.Success,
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
        // Stale icon, name and rate are cleared before the new lookups finish.
        state.update {
            it.copy(
                stock = stock,
                processing = true,
                assetIcon = null,
                companyName = null,
                rate = null,
            )
        }
        launch {
            val icon = AssetIconProvider.getEquityIcon(stock)
            val longName = stock.getLongName()
            val rate = ConversionManager.getRateOrNull(Configuration.state.value.systemCurrency, stock.currency, null)
            state.update {
                it.copy(
                    assetIcon = icon,
                    companyName = longName,
                    rate = rate,
                    processing = false,
                )
            }
        }
    }

    fun placeOrder() {
        state.update { it.copy(placingOrder = true) }
        launch {
            try {
                // The state is read when the coroutine runs, not when placeOrder was called; a
                // null stock, stop loss or risk throws here, but entryPrice may be null.
                val s = state.value
                strategy.placeOrder(
                    stock = s.stock!!,
                    entryPrice = s.entryPrice.convertedValue,
                    stopLoss = s.stopLoss.convertedValue!!,
                    risk = s.risk.convertedValue!!,
                    accountId = s.accountId,
                    transmit = s.transmit,
                )
            } finally {
                // Runs on success or failure, so placingOrder is cleared once the call ends.
                state.update { it.copy(placingOrder = false) }
            }
        }
    }

}
