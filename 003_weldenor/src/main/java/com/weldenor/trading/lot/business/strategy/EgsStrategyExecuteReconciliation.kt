/*
 * Runs one reconciliation pass for an EGS strategy against a desk and reports progress and outcome
 * through the strategy's shared state flow. executeBlock first checks that the desk has an order
 * book, then walks the rows, handling each row's cancels before its opens and closes, which are
 * handed to placeOrder along with the shared placements list. Single-order failures are recorded
 * with upsertResult and the pass goes on, while any other exception in the loop stops it with an
 * Error state. After the loop, responses for all placements are awaited concurrently, and the
 * final status and summary come from the collected orderResults.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.EgsStrategy.EgsMessageException
import com.weldenor.trading.lot.business.strategy.EgsStrategy.Placed
import com.weldenor.trading.lot.business.strategy.state.EgsMessage
import com.weldenor.trading.lot.business.strategy.state.EgsOrderStatus
import com.weldenor.trading.lot.business.strategy.state.EgsStrategyState
import com.weldenor.trading.lot.business.strategy.state.EgsSummaryLine
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Führt den Abgleich ([rows]) aus: je Zeile zuerst die Cancels, jeweils mit
 * Zeitgrenze, danach die Opens und Closes. Sind Orders platziert worden, wird
 * anschließend auf deren Antworten gewartet und eine Zusammenfassung in den
 * Zustand geschrieben.
 */
internal suspend fun EgsStrategy.executeBlock(
    desk: Desk,
    rows: List<EgsRow>,
    cancelOrder: suspend (String) -> Unit,
    transmit: Boolean,
) = coroutineScope {
    val accountId = desk.accountNumber
    val orders = desk.orders
    // A null order book means the account cannot trade, so the state is replaced outright with an
    // Error and nothing is cancelled or placed.
    if (orders == null) {
        state.value = EgsStrategyState(
            status = StrategyStatus.Error,
            message = StrategyMessage.AccountNotTradable,
        )
        return@coroutineScope
    }
    // This replaces the whole state instead of copying it, so every field other than status and
    // message takes the constructor's default.
    state.value = EgsStrategyState(
        status = StrategyStatus.Running,
        message = EgsMessage.ExecutingReconciliation,
    )
    // This list is filled only through placeOrder, and whether it is empty decides if the waiting
    // phase after the loop runs.
    val placements = mutableListOf<Placed>()
    try {
        for (row in rows) {
            // Cancels nacheinander und jeweils mit Zeitgrenze: bleibt die Antwort
            // aus, wird die Order als fehlgeschlagen markiert, statt den ganzen
            // Abgleich daran hängen zu lassen.
            row.actions.filterIsInstance<EgsAction.Cancel>().forEach { cancel ->
                try {
                    // The block returns true so that null can only mean the timeout was hit; the
                    // elvis turns that into an exception carrying the limit in whole seconds, e.g.
                    // a 10 second limit gives NoResponseWithin(10).
                    withTimeoutOrNull(EgsStrategy.CANCEL_TIMEOUT) {
                        cancelOrder(cancel.orderId)
                        true
                    } ?: throw EgsMessageException(
                        EgsMessage.NoResponseWithin(EgsStrategy.CANCEL_TIMEOUT.inWholeSeconds),
                    )
                } catch (e: Exception) {
                    // A timed-out cancel throws EgsMessageException, not CancellationException, so
                    // it is logged; an outer cancellation is rethrown and is neither logged nor
                    // recorded as a failed cancel here.
                    if (e is CancellationException) throw e
                    if (e !is CancellationException) {
                        EgsStrategy.logger.error(e) { "EGS: Cancel der Order ${cancel.orderId} (${row.symbol}) fehlgeschlagen" }
                    }
                    // The failure reason prefers the typed message of an EgsMessageException,
                    // falls back to the raw exception text, and is null when the exception has no
                    // message.
                    upsertResult(
                        symbol = row.symbol,
                        assetKey = row.assetKey,
                        account = accountId,
                        status = EgsOrderStatus.Failed(
                            EgsMessage.CancelFailed(
                                cancel.orderId,
                                (e as? EgsMessageException)?.typedMessage ?: e.message?.let {
                                    StrategyMessage.Raw(it)
                                },
                            ),
                        ),
                    )
                }
            }
            // This is a second pass over the same actions: cancels were handled above and are
            // skipped here, so opens and closes run in their listed order after all of the row's
            // cancels.
            for (action in row.actions) when (action) {
                is EgsAction.Cancel -> Unit
                is EgsAction.Open -> {
                    // If the order type cannot be determined, only this row is marked failed, and
                    // the null result skips placing so the loop continues.
                    val orderType = try {
                        orderTypeOf(desk, action)
                    } catch (e: Exception) {
                        EgsStrategy.logger.warn(e) { "EGS: Ordertyp für ${row.symbol} nicht bestimmbar" }
                        upsertResult(row.symbol, row.assetKey, accountId, EgsOrderStatus.Failed(e.typedFailure()))
                        null
                    }
                    if (orderType != null) {
                        placeOrder(
                            row, action.assetKey, action.size, orderType,
                            action.strategyId.toString(), accountId, transmit, placements, orders,
                        )
                    }
                }

                is EgsAction.Close -> {
                    // Without a strategy id, the reference of the running trade for the contract's
                    // symbol on this account is used; closes are always market orders.
                    val id = action.strategyId?.toString()
                        ?: findRunningTradeRef(contractOf(action.assetKey).symbol, accountId)
                    placeOrder(
                        row, action.assetKey, action.size, OrderType.Market,
                        id, accountId, transmit, placements, orders,
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Any exception thrown in the loop outside the cancel handling ends the pass with Error
        // and the exception message, and the waiting and summary steps below are skipped.
        if (e !is CancellationException) {
            EgsStrategy.logger.error(e) { "EGS: Abgleich abgebrochen" }
        }
        state.update {
            it.copy(status = StrategyStatus.Error, message = EgsMessage.ExecutionError(e.message))
        }
        return@coroutineScope
    }

    if (placements.isNotEmpty()) {
        state.update { it.copy(message = EgsMessage.AwaitingExchangeResponse) }
        // One async per placement runs inside this coroutineScope, so the responses are awaited
        // concurrently and awaitAll returns once every one has finished.
        placements.map { p ->
            async { awaitPlacedResponse(orders, p) }
        }.awaitAll()
    }
    // The results are read only after the waiting phase, so they include whatever that phase
    // recorded along with the cancel and order-type failures.
    val results = state.value.orderResults
    // A single error result makes the whole pass Error; otherwise it is Success, even when there
    // are no results.
    val hasError = results.any { it.status.isError }
    state.update {
        it.copy(
            status = if (hasError) StrategyStatus.Error else StrategyStatus.Success,
            message = if (results.isEmpty()) {
                // With no recorded result, for example when rows held only cancels that succeeded,
                // NoActionsExecuted is reported instead of an empty summary.
                EgsMessage.NoActionsExecuted
            } else {
                // The summary has one line per stored result, in the order the results are held.
                EgsMessage.ReconciliationSummary(results.map { r -> EgsSummaryLine(r.symbol, r.status) })
            },
        )
    }
}
