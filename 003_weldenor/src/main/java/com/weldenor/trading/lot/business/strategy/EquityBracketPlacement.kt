package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * Reine Auswertung des Status einer Equity-Order-Klammer (Einstieg plus
 * Stop-Loss) – ohne Beobachtung, direkt unit-testbar.
 *
 * Ein fehlender, abgewiesener oder abgebrochener Einstieg ist ein Fehler.
 * Ein abgewiesener oder abgebrochener Stop-Loss bedeutet dagegen einen eröffneten,
 * **ungesicherten** Handel und ist deshalb ein Fehler mit
 * [StrategyAlert.StopLossInactive]. Ein nicht übertragener Einstieg oder
 * Stop-Loss gilt als platziert, er alarmiert nicht.
 */
fun equityBracketOutcome(entry: OrderState?, stop: OrderState?): EquityBracketOutcome {
    return when (entry) {
        // A null state is treated like NotFound and gives the same error message.
        null, OrderState.NotFound -> EquityBracketOutcome.Failed(StrategyMessage.OrderNotFound(OrderLabel.ENTRY))
        is OrderState.Rejected -> EquityBracketOutcome.Failed(
            StrategyMessage.OrderRejected(OrderLabel.ENTRY, entry.reason),
            StrategyAlert.EntryFailed(OrderEvent.REJECTED, entry.reason)
        )
        is OrderState.NotTransmitted -> EquityBracketOutcome.Placed(StrategyMessage.OrderTransmitted(true))
        is OrderState.Cancelled, is OrderState.PartiallyCancelled ->
            EquityBracketOutcome.Failed(StrategyMessage.OrderCancelled(OrderLabel.ENTRY))
        // Der Stop-Loss-Anteil der Klammer, nachdem der Einstieg liegt.
        is OrderState.Active -> when (stop) {
            // With an active entry, a missing stop is a failure without an alert, unlike a
            // rejected or cancelled stop.
            null, OrderState.NotFound -> EquityBracketOutcome.Failed(StrategyMessage.OrderNotFound(OrderLabel.STOP_LOSS))
            is OrderState.Rejected -> EquityBracketOutcome.Failed(
                StrategyMessage.OrderRejected(OrderLabel.STOP_LOSS, stop.reason),
                StrategyAlert.StopLossInactive(OrderEvent.REJECTED, stop.reason)
            )
            is OrderState.NotTransmitted -> EquityBracketOutcome.Placed(StrategyMessage.OrderTransmitted(true))
            is OrderState.Cancelled, is OrderState.PartiallyCancelled ->
                EquityBracketOutcome.Failed(
                    StrategyMessage.OrderCancelled(OrderLabel.STOP_LOSS),
                    StrategyAlert.StopLossInactive(OrderEvent.CANCELLED)
                )
            is OrderState.Active -> EquityBracketOutcome.Placed(
                if (entry is OrderState.Filled) StrategyMessage.TradeSetupFinished
                else StrategyMessage.OrderTransmitted(false)
            )
        }
    }
}

/**
 * Die Beobachtung endet erst, wenn der Ausgang feststeht: entweder durch einen
 * Fehler, oder erst nachdem der Einstieg einen **endgültigen** Zustand erreicht
 * hat oder nicht übertragen wurde.
 */
fun isEquityBracketFinal(entry: OrderState?, outcome: EquityBracketOutcome): Boolean =
    outcome is EquityBracketOutcome.Failed || entry?.isTerminal() == true || entry is OrderState.NotTransmitted

/**
 * Setzt den Platzierungs-Status und beobachtet die Klammer danach:
 *
 * - Einstieg oder Stop-Loss fehlend, abgelehnt oder abgebrochen → [StrategyStatus.Error],
 *   gegebenenfalls plus [StrategyAlert]; die Beobachtung endet.
 * - sonst [StrategyStatus.Success]; bleibt der Einstieg danach **offen**, bleibt die
 *   Beobachtung aktiv und übernimmt jede Änderung des Ausgangs.
 *
 * Ist der [onTerminal]-Hook gesetzt, wird für jede endgültig abgehandelte
 * Klammern-Order einmalig ihr Endzustand gemeldet. Eine dabei fehlschlagende
 * Auswertung wird geloggt und bricht die Beobachtung nicht ab.
 *
 * `null`, wenn der Ausgang schon feststeht und keine Beobachtung gestartet wird.
 */
suspend fun MutableStateFlow<SimpleStrategyState>.trackEquityBracketPlacement(
    scope: CoroutineScope,
    placed: TrackedOrders,
    entryOrder: Order,
    stopLossOrder: Order,
    alerts: MutableSharedFlow<StrategyAlert>,
    orders: IOrderManager,
    onTerminal: (suspend (Order, OrderState) -> Unit)? = null
): Job? {
    suspend fun report(
        reported: MutableSet<Order>,
        order: Order,
        state: OrderState?
    ) {
        // reported.add returns false for an order already in the set, so each order's terminal
        // state reaches onTerminal at most once, even though every emission re-reports both
        // orders.
        if (onTerminal != null && state != null && state.isTerminal() && reported.add(order)) {
            try {
                onTerminal.invoke(order, state)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                bracketLogger.error(e) { "Endzustand der Order ${order.orderRef} nicht verarbeitbar" }
            }
        }
    }

    // Both states are read before the first report and evaluation, so the initial outcome and its
    // alert are set before any watching starts.
    val entry = placed.getState(entryOrder)?.let { orders.currentState(it) }
    val stop = placed.getState(stopLossOrder)?.let { orders.currentState(it) }
    // Bereits beim Platzieren endgültige Zustände werden sofort gemeldet.
    val reported = mutableSetOf<Order>()
    report(reported, entryOrder, entry)
    report(reported, stopLossOrder, stop)

    // The initial outcome is applied at once even if watching follows, so the state never lingers
    // without a placement status.
    var last = equityBracketOutcome(entry, stop).also { apply(it, alerts) }
    // A failure, a terminal entry or an untransmitted entry needs no watching, so no job is
    // started and the caller gets null.
    if (isEquityBracketFinal(entry, last)) return null

    // A missing state yields an empty flow, so merge only watches the orders that actually have a
    // state.
    val entryFlow = entry?.let { orders.stateFlow(it) } ?: emptyFlow()
    val stopFlow = stop?.let { orders.stateFlow(it) } ?: emptyFlow()
    return scope.launch {
        merge(entryFlow, stopFlow).collect {
            // Each emission of either flow re-reads both current states, so the outcome always
            // pairs the latest entry state with the latest stop state, not just the one that
            // changed.
            val currentEntry = entry?.let { ref -> orders.currentState(ref) }
            val currentStop = stop?.let { ref -> orders.currentState(ref) }
            report(reported, entryOrder, currentEntry)
            report(reported, stopLossOrder, currentStop)
            val outcome = equityBracketOutcome(currentEntry, currentStop)
            // Only a changed outcome is applied, so repeated emissions with the same result
            // neither rewrite the state nor send the same alert again.
            if (outcome != last) {
                last = outcome
                this@trackEquityBracketPlacement.apply(outcome, alerts)
            }
            if (isEquityBracketFinal(currentEntry, outcome)) {
                // Throwing CancellationException is what ends collect and completes the launched
                // job normally; a plain return from the lambda would only skip this one emission
                // and keep collecting.
                throw CancellationException("Bracket-Beobachtung beendet")
            }
        }
    }
}

private fun MutableStateFlow<SimpleStrategyState>.apply(
    outcome: EquityBracketOutcome,
    alerts: MutableSharedFlow<StrategyAlert>
) {
    when (outcome) {
        is EquityBracketOutcome.Failed -> {
            update { it.copy(status = StrategyStatus.Error, message = outcome.message) }
            // tryEmit does not suspend; if the shared flow cannot take the alert right now, it is
            // dropped and the status update still stands.
            outcome.alert?.let(alerts::tryEmit)
        }
        is EquityBracketOutcome.Placed -> update {
            it.copy(status = StrategyStatus.Success, message = outcome.message)
        }
    }
}

/**
 * The logger is used only by report for failing terminal-state hooks.
 */
private val bracketLogger = KotlinLogging.logger {}
