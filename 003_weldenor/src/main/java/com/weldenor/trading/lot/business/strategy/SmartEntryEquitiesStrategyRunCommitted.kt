/*
 * Cancels a trade's open orders, waits until each cancel reaches an end state, and only then
 * places a close order for whatever position the fills left behind. Each order's fill is merged
 * from three sources: the plan snapshot, the state read before cancelling, and the maximum seen
 * while waiting. A timeout, orders still open at the broker, an ambiguous outcome, a missing or
 * mismatched broker position, or an exception all end in failUnprotected instead of a close. The
 * variable expected follows the steps, so a failure reports the best-known position.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun SmartEntryEquitiesStrategy.runCommittedClose(
    run: SmartEntryEquitiesStrategy.CloseRun, plan: SmartEntryClosePlan, open: Map<Order, OrderState.Active>, trade: TradeDB, others: XBigNum,
) {
    val stock = run.stock
    val orders = run.orders
    var expected = plan.position
    try {
        // Füllstand je Order aus dem Plan übernehmen, sonst den aktuellen Stand verwenden.
        val snapshots = plan.openOrders.associateBy { it.order.orderRef }
        // Each cancel carries the fill quantity from the plan's snapshot with the same orderRef;
        // orders missing from the plan fall back to their current filled quantity.
        val toCancel = open.map { (order, s) ->
            PlannedCancel(order, s, snapshots[order.orderRef]?.filledSnapshot ?: filledQuantity(s))
        }
        state.update { it.copy(message = EquityMessage.CancellingOpenOrders(toCancel.size)) }
        // States are read before any cancel is sent, so a fill that lands in between still counts;
        // this list, toCancel and observed are paired by index below.
        val beforeCancel = toCancel.map { orders.currentState(it.state) }

        // Alle Stornos kurz hintereinander absetzen; das Warten kommt danach.
        for (c in toCancel) {
            try {
                orders.cancel(c.state)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it is not logged as a failed broker
                // cancel.
                throw e
            } catch (e: Exception) {
                // Wir warten gleich auf das Ergebnis; nur die Umstände gehen ins Log.
                logger.warn(e) { "Smart Entry Aktien: Storno der Order ${c.order.orderRef} gescheitert — warte weiter auf ihren Endzustand" }
            }
        }

        // Warten, bis jede stornierte Order ihren Endzustand gemeldet hat.
        val observed = withTimeoutOrNull(SmartEntryEquitiesStrategy.CANCEL_TIMEOUT) { observeCancellation(toCancel, orders) }
        // Null means CANCEL_TIMEOUT elapsed first; expected still holds the plan's position here.
        if (observed == null) {
            logger.warn { "Smart Entry Aktien: Storno für ${trade.name} nicht innerhalb von ${SmartEntryEquitiesStrategy.CANCEL_TIMEOUT} bestätigt" }
            failUnprotected(stock, expected, EquityMessage.CancelNotConfirmed)
            return
        }

        // Kein Close, solange zum Trade noch Orders beim Broker offen sind.
        val accountId = run.accountId
        val idents = trade.getOrders().map { it.ident }.toSet()
        // The broker is asked again for open orders matching any of the trade's idents, since a
        // close must not run alongside an order that could still fill.
        val stillOpen = fetchOpenOfTrade(orders, accountId, idents)
        if (stillOpen.isNotEmpty()) {
            logger.warn { "Smart Entry Aktien: nach dem Storno noch offen: ${stillOpen.keys.map { it.orderRef }}" }
            failUnprotected(stock, expected, EquityMessage.CancelNotConfirmed)
            return
        }

        // Geplante Orders, die nicht mehr zu stornieren waren: ihren aktuellen Zustand nachlesen.
        val cancelledRefs = toCancel.map { it.order.orderRef }.toSet()
        // Planned orders that were not in the open map get one fresh state read, so their
        // maxFilled and sawFill come from that single reading.
        val vanished = plan.openOrders.filter { it.order.orderRef !in cancelledRefs }.map { p ->
            val cur = orders.currentState(p.state)
            p to CloseObservation(cur, filledQuantity(cur), isFillState(cur))
        }

        // Füllstand vor dem Storno mit dem danach beobachteten Maximum zusammenführen.
        val cancelled = toCancel.mapIndexed { i, c ->
            val obs = observed[i]
            val pre = beforeCancel[i]
            val preFilled = filledQuantity(pre)
            // The larger fill wins. For example, 30 filled before the cancel and a 20 maximum seen
            // afterwards gives 30.
            c.order to CancelledOrderFill(
                c.order.quantity,
                c.filledSnapshot,
                obs.end,
                if (preFilled > obs.maxFilled) preFilled else obs.maxFilled,
                obs.sawFill || isFillState(pre),
            )
        }
        val fills = cancelled + vanished.map { (p, obs) ->
            p.order to CancelledOrderFill(p.order.quantity, p.filledSnapshot, obs.end, obs.maxFilled, obs.sawFill)
        }
        if (fills.any { isAmbiguousCancel(it.second) }) {
            logger.warn {
                "Smart Entry Aktien: Storno-Ergebnis nicht eindeutig (Rejected nach Füllung): ${fills.map { it.first.orderRef to it.second }}"
            }
            // Expected is passed as null because the position can't be derived from an ambiguous
            // result.
            failUnprotected(stock, null, EquityMessage.CancelOutcomeAmbiguous)
            return
        }
        // Endzustände der betroffenen Orders festhalten.
        for ((order, f) in fills) {
            // Orders without an orderRef are not marked.
            order.orderRef?.let { markDoneByIdent(it, f.endState, filledAtEnd(f)) }
        }

        // From here on, failures report the position after the cancel fills rather than the
        // planned one.
        expected = positionAfterCancel(plan.position, fills.map { it.second })

        if (expected.compareTo(XBigNum.ZERO) == 0) {
            // Keine Position mehr offen: kein Close nötig.
            val filledInCancel = fills.any { fillDelta(it.second).compareTo(XBigNum.ZERO) != 0 }
            val message = if (filledInCancel) EquityMessage.StopExecutedDuringClose(toCancel.size)
                          else EquityMessage.NoOpenPositionOrdersCancelled(toCancel.size)
            finishIfBrokerExplained(run, others, message)
            return
        }
        if (expected.compareTo(plan.position) != 0) {
            // Die Position hat sich durch Füllungen geändert; die neue Menge wird gemeldet.
            state.update { it.copy(message = EquityMessage.PositionChangedClosingNewQuantity(
                formatQuantity(plan.position), formatQuantity(expected),
            )) }
        }

        // Close nur, wenn die Broker-Position vorliegt und zur erwarteten passt.
        val broker = brokerPositionOrNull(run)
        if (broker == null) {
            failUnprotected(stock, expected, EquityMessage.BrokerPositionUnavailable)
            return
        }
        // Expected and broker positions are both known here; a close is only sent when they are
        // plausibly the same.
        if (!brokerPositionPlausible(expected, broker)) {
            logger.warn { "Smart Entry Aktien: Position ${stock.symbol} erwartet $expected, Broker $broker — keine Close-Order" }
            failUnprotected(stock, expected, EquityMessage.PositionMismatch(formatQuantity(expected), formatQuantity(broker)))
            return
        }

        closeWithRetry(run, trade, expected, toCancel.size, others)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other error still reports the latest expected position.
        logger.error(e) { "Smart Entry Aktien: Schließen von ${trade.name} nach dem Storno fehlgeschlagen" }
        failUnprotected(stock, expected, EquityMessage.CloseTradeFailed)
    }
}
