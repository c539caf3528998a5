/*
 * Runs one pass of the opening strategy as an extension on OpeningStockStrategy, and publishes
 * every step by writing to its state flow through a cast to MutableStateFlow. The steps run in a
 * fixed order: token, New York weekday, wait until trade time, market data, tide and pick checks,
 * plan, then orders. Any failed check returns early with status Idle or Error and a message. The
 * finally block then turns a leftover Running status into Idle.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.OpeningStockMessage
import com.weldenor.trading.lot.business.strategy.state.OpeningStockState
import com.weldenor.trading.lot.business.strategy.state.OpeningStockTradeStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * Top-level run of the strategy: checks the weekday, waits for the trade
 * time, loads the market tide and picks, builds the trade plan and places
 * the orders. Cancellation flips the state to Error with CancelledByUser.
 */
internal suspend fun OpeningStockStrategy.runOpening(desk: Desk, transmit: Boolean) {
    // Read once before the try block and handed to placeOrders at the end.
    val accountId = desk.accountNumber
    (state as MutableStateFlow<OpeningStockState>).update { OpeningStockState(status = StrategyStatus.Running, message = OpeningStockMessage.Starting) }
    try {
        // A blank token is treated the same as a missing one.
        val token = (PreConfiguration.state.value as PreConfiguration.ConfigState).uwApiToken?.takeIf { it.isNotBlank() }
        if (token == null) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Error, message = OpeningStockMessage.NoUwToken) }
            return
        }
        // The weekday comes from the New York date, not the machine's local date.
        if (today(newYorkTimezone).dayOfWeek !in validDays) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Idle, message = OpeningStockMessage.InvalidTradingDay) }
            return
        }
        val target = today(newYorkTimezone).atTime(tradeTimeNY).toInstant(newYorkTimezone)
        // Only a target still in the future gets a wait. For example, with a trade time of 09:35
        // and a start at 09:40, the run returns with TradeTimePassed while status is still
        // Running, and the finally block then sets it to Idle.
        if (target > now()) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(message = OpeningStockMessage.WaitingUntil(tradeTimeNY.toString())) }
            delayTo(target)
        } else {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(message = OpeningStockMessage.TradeTimePassed(tradeTimeNY.toString())) }
            return
        }

        (state as MutableStateFlow<OpeningStockState>).update { it.copy(message = OpeningStockMessage.LoadingMarketData) }
        val snapshot = loadMarketContext(token)
        (state as MutableStateFlow<OpeningStockState>).update {
            it.copy(
                marketTide = snapshot.tide,
                message = OpeningStockMessage.MarketTideDetermined("%+,.0f".format(snapshot.tide)),
            )
        }
        // A tide of exactly zero also stops the run.
        if (snapshot.tide <= 0.0) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Idle, message = OpeningStockMessage.MarketTideNotPositive) }
            return
        }
        if (snapshot.picks.isEmpty()) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Idle, message = OpeningStockMessage.NoValidPicks) }
            return
        }

        (state as MutableStateFlow<OpeningStockState>).update { it.copy(message = OpeningStockMessage.BuildingPlan("%.0f".format(targetMarketValue))) }
        val plan = buildPlan(desk, snapshot.picks)
        (state as MutableStateFlow<OpeningStockState>).update { it.copy(trades = plan) }
        val plannedOnly = plan.filter { it.status == OpeningStockTradeStatus.PLANNED }
        if (plannedOnly.isEmpty()) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Idle, message = OpeningStockMessage.NoPlaceableTrades) }
            return
        }

        (state as MutableStateFlow<OpeningStockState>).update { it.copy(message = OpeningStockMessage.PlacingOrders(plannedOnly.size)) }
        placeOrders(desk, plannedOnly, accountId, transmit)
        // Placed trades are counted from state rather than from plannedOnly, so the count reflects
        // the statuses held in state after placeOrders returns.
        val placed = state.value.trades.count { it.status == OpeningStockTradeStatus.PLACED }
        (state as MutableStateFlow<OpeningStockState>).update {
            it.copy(
                status = StrategyStatus.Success,
                message = OpeningStockMessage.Finished(placed),
            )
        }
    } catch (cancelled: CancellationException) {
        (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Error, message = OpeningStockMessage.CancelledByUser) }
        // The exception is rethrown so that coroutine cancellation keeps propagating after the
        // state has recorded it.
        throw cancelled
    } catch (e: Exception) {
        (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Error, message = OpeningStockMessage.ExecutionError(e.message)) }
        // The failure message is recorded in state first, then the exception is rethrown so the
        // caller still sees it.
        throw e
    } finally {
        // Reset a still-running state to Idle; Error and Success are left as they are.
        if (state.value.status == StrategyStatus.Running) {
            (state as MutableStateFlow<OpeningStockState>).update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
