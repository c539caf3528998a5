/*
 * Keeps a JavaFX list of open position rows for one selected trade and lets the caller assign
 * executions to a trade. A coroutine started in init collects EventManager events and calls
 * refresh when the assignment-trade selection changes, when the shown trade is updated, or when
 * pnl lots affecting it change. refresh sets tradeProperty and positions on the FX thread through
 * fx, while the snapshot itself loads on this scope's IO dispatcher. assignUnitsToTrade only runs
 * commands and never touches the list itself.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.event.SelectSingleItemEvent
import com.weldenor.trading.lot.app.view.assignment.item.PositionUI
import com.weldenor.trading.lot.business.cmd.AssignExecutionAssociationToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbFlexExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbTwsExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.PnlLotsChangedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.util.coroutine.fx

import java.util.concurrent.CancellationException

import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.transformation.SortedList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.onSubscription

import mu.KLogger
import mu.KotlinLogging

/**
 * SupervisorJob keeps a failed child, such as one assignment run, from cancelling the event
 * collector. Cancelling parentJob stops every coroutine started here.
 */
class OpenPositionsPaneMC(parentJob: Job) :
    CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()) {

    val tradeProperty = SimpleObjectProperty<TradeDB?>(null)
    val positions = FXCollections.observableArrayList<PositionUI>()
    /**
     * Wraps positions; the order stays that of positions until a comparator is set on it.
     */
    val sortedPositions = SortedList(positions)

    init {
        launch {
            // onSubscription loads the current trade once the collector is subscribed, so no event
            // sent after that point is lost.
            EventManager.events
                .onSubscription { refresh(tradeProperty.value) }
                .expandCombinedEvents()
                .collect { event ->
                    when {
                        // Only selections under this key switch the trade; the uuid is looked up
                        // again in the database.
                        event is SelectSingleItemEvent && event.key == "assignment-trade" ->
                            refresh(QTradeDB().uuid.eq(event.uuid).findOne())
                        event is TradeUpdatedEvent && event.trade == tradeProperty.value ->
                            refresh(event.trade)
                        // With no trade shown, the let gives null, which is not true, so the event
                        // is ignored.
                        event is PnlLotsChangedEvent &&
                                tradeProperty.value?.let { event.affects(it.getUuid()) } == true ->
                            refresh(tradeProperty.value)
                    }
                }
        }
    }

    fun assignUnitsToTrade(units: List<ExecutionAssignableItem>, trade: TradeDB) {
        launch {
            // The units run one after another, so an exception from one command stops the later
            // units from being assigned.
            for (unit in units) {
                when (unit) {
                    is ExecutionAssociationAssignableItem -> AssignExecutionAssociationToTradeCmd(unit.association, trade).execute()
                    is IbFlexExecutionAssignableItem -> AssignIbFlexExecutionToTradeCmd(unit.flexExecution, trade).execute()
                    is IbTwsExecutionAssignableItem -> AssignIbTwsExecutionToTradeCmd(unit.twsExecution, trade).execute()
                }
            }
        }
    }

    suspend fun refresh(trade: TradeDB?) {
        // The property is set before loading, so the new trade shows even if its positions fail to
        // load.
        fx { tradeProperty.value = trade }
        if (trade == null) {
            fx { positions.clear() }
            return
        }
        try {
            PnlService.snapshot(PnlQuery(setOf(trade.getUuid())))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Offene Positionen für Trade ${trade.getUuid()} nicht ladbar" }
            // On failure, positions keeps the rows it held before.
            return
        }.openPositionRows(trade.getUuid()).let { rows ->
            fx { positions.setAll(rows) }
        }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
