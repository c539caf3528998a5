/*
 * Monitors one open iron condor position until settlement time passes or its stop order fills,
 * then hands the outcome to the strategy's finish methods and returns it. An outer loop gets a
 * healthy desk, finds the stop order and starts two child coroutines: one copies combo quotes into
 * a shared flow, the other waits for the stop order's terminal state. An inner loop wakes every
 * tick, tracks and persists the highest close cost seen, and publishes a Running state. A broken
 * or finished feed, or a dead stop order, sends control back to the outer loop to reconnect and
 * look again.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorAlert
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlin.time.Duration.Companion.seconds

/**
 * Watches one open SPX Iron Condor position until its stop order fills or
 * settlement is reached, and returns the resulting [SpxIronCondorStrategy.Exit].
 */
internal class SpxIronCondorStrategyMonitorPosition(
    private val position: SpxIronCondorOpenPosition,
    private val strategy: SpxIronCondorStrategy,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
) {
    suspend operator fun invoke(scope: CoroutineScope): SpxIronCondorStrategy.Exit {
        val key = AccountKey(position.account)
        val combo = SpxIronCondorStrategy.comboOf(position)
        // Settlement instant is the position's trade date at the settlement time, taken in New
        // York time.
        val expiry = LocalDate.parse(position.date).atTime(SpxIronCondorStrategy.SETTLEMENT_NY)
            .toInstant(newYorkTimezone)
        /** Last quote of the combo; null until the first one arrives */
        val latest = MutableStateFlow<BidAsk?>(null)
        // Starts from the persisted high-water mark, so a restarted monitor keeps the highest
        // close cost already seen.
        var maxAdverseCloseCost: Double? = position.maxAdverseCloseCost
        // A known stop order is reused; the order manager is searched only while this is null.
        var stopState: OrderState.Active? = strategy.lastStopState
        // A missing or dead stop order is reported only once per monitoring run
        var stopAlerted = false
        // Once set, this ends both loops; it is set only on expiry or a filled stop.
        var exit: SpxIronCondorStrategy.Exit? = null

        // The first publish carries no close cost because no quote has arrived yet; it also sets
        // status to Running.
        publish(maxAdverseCloseCost, closeCost = null)

        try {
            // Kept outside the loop so the settlement cancel can still use the last order manager
            // it saw.
            var orders: IOrderManager? = null
            while (exit == null) {
                if (now() >= expiry) {
                    exit = SpxIronCondorStrategy.Exit.Expired; break
                }
                // A null desk only shows the reconnecting message and tries again, with no extra
                // delay.
                val desk = desks.awaitHealthyDesk(key, 30.seconds)
                if (desk == null) {
                    updateFeedReconnecting(); continue
                }
                val freshOrders = desk.orders
                // A desk without an order manager is reported as not tradable and retried every 5
                // seconds.
                if (freshOrders == null) {
                    strategy.reportAccountNotTradable()
                    delay(5.seconds); continue
                }
                orders = freshOrders
                // After a rejected or cancelled stop, stopState is null again, so each reconnect
                // searches for a replacement order.
                if (stopState == null) {
                    stopState = strategy.findStopOrder(freshOrders, desk.accountNumber, position.stopOrderRef)
                }
                // The rejected and cancelled branches also set stopAlerted, so a later failed
                // search does not raise a second alert.
                if (stopState == null && !stopAlerted) {
                    stopAlerted = true
                    logger.error {
                        "SPX Iron Condor: keine aktive Stop-Order (${position.stopOrderRef}) — Position ungesichert"
                    }
                    strategy.alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.NOT_FOUND))
                    strategy.state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = StrategyMessage.OrderNotFound(OrderLabel.STOP_LOSS),
                        )
                    }
                }
                // A new flag for each connection, so a failure of an earlier feed does not carry
                // over.
                val feedFailed = MutableStateFlow(false)
                // Feeds the combo quotes into `latest`; a broken feed is flagged in `feedFailed`
                val midFlowJob = scope.launch {
                    try {
                        desk.quotes(combo).collect { latest.value = it }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        feedFailed.value = true
                    }
                }
                // Completes with the stop order's terminal state
                val stopWatcher = stopState?.let { active ->
                    scope.async { orders!!.awaitTerminal(active) }
                }
                try {
                    // The inner loop also ends when the quote job stops, whether the feed
                    // completed or failed; the outer loop then reconnects.
                    while (exit == null && midFlowJob.isActive) {
                        delay(SpxIronCondorStrategy.MONITOR_TICK)
                        val tickTime = now()
                        if (tickTime >= expiry) {
                            exit = SpxIronCondorStrategy.Exit.Expired; break
                        }
                        // With no quote yet the close cost is null and the mark stays put.
                        // Example: with a mark of 2.10, a close cost of 2.35 raises it to 2.35 and
                        // saves it, and a later 2.20 leaves it unchanged.
                        val closeCost = latest.value?.mid?.let { SpxIronCondorStrategy.creditOf(it) }?.also { c ->
                            if (maxAdverseCloseCost == null || c > maxAdverseCloseCost!!) {
                                maxAdverseCloseCost = c
                                // Persist the newest high-water mark
                                strategy.journal.saveOpenPosition(position.copy(maxAdverseCloseCost = c))
                            }
                        }
                        // The watcher is only checked once it has completed, so await returns at
                        // once and the tick loop never blocks on it.
                        if (stopWatcher != null && stopWatcher.isCompleted) {
                            when (val terminal = stopWatcher.await()) {
                                is OrderState.Filled -> {
                                    // The close cost comes from the stop's average fill price, not
                                    // from the last quoted mid.
                                    val exitCost = SpxIronCondorStrategy.creditOf(terminal.avgFillPrice)
                                    logger.warn {
                                        "SPX Iron Condor: Stop ausgeführt — Schließkosten $exitCost je Condor"
                                    }
                                    strategy.alerts.tryEmit(
                                        SpxIronCondorAlert.StopHit(exitCost.fmt2(), position.stopLevel.fmt2())
                                    )
                                    exit = SpxIronCondorStrategy.Exit.Stop(exitCost)
                                }
                                is OrderState.Rejected -> {
                                    // The rejected stop is dropped, so the next outer pass looks
                                    // for a new one.
                                    stopState = null
                                    stopAlerted = true
                                    strategy.alerts.tryEmit(
                                        StrategyAlert.StopLossInactive(OrderEvent.REJECTED, terminal.reason)
                                    )
                                    strategy.state.update {
                                        it.copy(
                                            status = StrategyStatus.Error,
                                            message = StrategyMessage.OrderRejected(OrderLabel.STOP_LOSS, terminal.reason),
                                        )
                                    }
                                }
                                else -> {
                                    stopState = null
                                    stopAlerted = true
                                    strategy.alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.CANCELLED))
                                    strategy.state.update {
                                        it.copy(
                                            status = StrategyStatus.Error,
                                            message = StrategyMessage.OrderCancelled(OrderLabel.STOP_LOSS),
                                        )
                                    }
                                }
                            }
                            // Any terminal stop state ends this connection; on a fill, exit is
                            // set, so the outer loop ends as well.
                            break
                        }
                        // publish would reset status to Running, so it is skipped while an Error
                        // status from a dead stop order is showing.
                        if (strategy.state.value.status != StrategyStatus.Error) {
                            publish(maxAdverseCloseCost, closeCost)
                        }
                    }
                } finally {
                    // Both child coroutines are cancelled however the inner loop ended, including
                    // by an exception.
                    midFlowJob.cancel()
                    stopWatcher?.cancel()
                }
                // The 2-second pause applies only after a feed error; a feed that ended without an
                // error reconnects at once.
                if (exit == null && feedFailed.value) {
                    updateFeedReconnecting()
                    delay(2.seconds)
                }
            }
            // The outer loop only ends with exit set, so the non-null assertion holds here.
            val finalExit = exit!!
            when (finalExit) {
                is SpxIronCondorStrategy.Exit.Expired -> {
                    // At settlement a still working stop order is cancelled; failures are only logged
                    stopState?.let { st ->
                        runCatching {
                            // Prefers the last order manager; otherwise waits for a desk, and a
                            // null result skips the cancel.
                            val om = orders ?: desks.awaitHealthyDesk(key, 30.seconds)?.orders
                            // The order is cancelled only if its current state is still active and
                            // not terminal.
                            val current = om?.currentState(st)
                            (current as? OrderState.Active)
                                ?.takeIf { !it.isTerminal }
                                ?.let { om!!.cancel(it) }
                        }.onFailure {
                            logger.warn(it) { "SPX Iron Condor: Stop-Order zum Settlement nicht stornierbar" }
                        }
                    }
                    strategy.finishExpired(position, desks, maxAdverseCloseCost)
                }
                is SpxIronCondorStrategy.Exit.Stop ->
                    strategy.finishClosed(position, finalExit, finalExit.closeCost, maxAdverseCloseCost)
            }
            return finalExit
        } catch (e: CancellationException) {
            // On cancellation the position is left open with its stop order at the broker; the
            // alert is sent and the cancellation is rethrown.
            logger.warn {
                "SPX Iron Condor: Überwachung abgebrochen — Position ${position.shortPut} … bleibt OFFEN " +
                    "(Stop-Order beim Broker), Neustart-Zustand bleibt am Trade"
            }
            strategy.alerts.tryEmit(SpxIronCondorAlert.MonitoringLost)
            throw e
        }
    }

    /**
     * Shows the running monitoring state: fill credit, stop level, current
     * close cost, highest close cost seen and settlement time.
     */
    private fun publish(maxAdverseCloseCost: Double?, closeCost: Double?) {
        // Always sets status to Running, which clears any Error status that was set before.
        strategy.state.update {
            it.copy(
                status = StrategyStatus.Running,
                message = SpxIronCondorMessage.Monitoring(
                    position.fillCredit.fmt2(),
                    position.stopLevel.fmt2(),
                    closeCost?.fmt2(),
                    maxAdverseCloseCost?.fmt2(),
                    SpxIronCondorStrategy.SETTLEMENT_NY.toString(),
                ),
            )
        }
    }

    /**
     * Changes only the message and keeps the current status, so an Error status survives a
     * reconnect.
     */
    private fun updateFeedReconnecting() {
        strategy.state.update { it.copy(message = SpxIronCondorMessage.FeedReconnecting) }
    }
}
