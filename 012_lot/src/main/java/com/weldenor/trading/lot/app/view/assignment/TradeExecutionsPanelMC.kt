/*
 * Backs a panel that shows the executions of one selected trade. The trade sits in a JavaFX
 * property and its executions sit as rows in an observable list, with a sorted view over that
 * list. An event listener started at construction picks the trade on a selection event and reloads
 * it when that trade changes. `refresh` does its database work on the IO dispatcher and only
 * writes UI state inside `fx` blocks. The assign, edit and delete actions launch their commands
 * without touching the list, so rows change only when `refresh` runs again.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.event.SelectSingleItemEvent
import com.weldenor.trading.lot.app.view.assignment.dialog.confirmDeleteBookTrade
import com.weldenor.trading.lot.app.view.assignment.dialog.showEditBookTradeDialog
import com.weldenor.trading.lot.app.view.assignment.item.ExecutionUI
import com.weldenor.trading.lot.business.cmd.AssignExecutionAssociationToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbFlexExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbTwsExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.booktrade.DeleteBookTradeCmd
import com.weldenor.trading.lot.business.cmd.booktrade.UpdateBookTradeCmd
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.util.coroutine.fx

import io.ebean.DB

import jakarta.persistence.EntityNotFoundException

import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.SortedList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.onSubscription

import mu.KotlinLogging

internal class TradeExecutionsPanelMC(
    parentJob: Job
) : CoroutineScope {

    /**
     * The SupervisorJob keeps one failing launch from cancelling its siblings. Because it is a
     * child of `parentJob`, cancelling that job stops the listener and any pending commands.
     */
    private val scope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging())

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {

        val logger = KotlinLogging.logger {}

    }

    val tradeProperty = SimpleObjectProperty<TradeDB?>(null)
    val executions: ObservableList<ExecutionUI> = FXCollections.observableArrayList()
    /**
     * A SortedList with no comparator keeps the source order until a comparator is bound to it.
     */
    val sortedExecutions = SortedList(executions)

    init {

        launch {

            EventManager.events
                .onSubscription { refresh() }
                .expandCombinedEvents()
                .collect { event ->

                    when {

                        event is SelectSingleItemEvent && event.key == "assignment-trade" -> {

                            // `findOne` gives null for an unknown uuid, which clears the property
                            // and, through `refresh`, the rows.
                            val trade = QTradeDB().uuid.eq(event.uuid).findOne()

                            fx {
                                tradeProperty.value = trade
                            }

                            refresh()

                        }

                        // Events for any other trade are ignored. This relies on the equality of
                        // `TradeDB`.
                        event is TradeUpdatedEvent && event.trade == tradeProperty.value -> refresh()


                    }

                }

        }

    }

    suspend fun refresh() {

        // `DB.refresh` reloads the entity's state. If its row is gone, `EntityNotFoundException`
        // turns the trade into null and the panel is emptied.
        val trade = tradeProperty.value
            ?.let {
                try {
                    DB.refresh(it)
                    it
                } catch (e: EntityNotFoundException) {
                    null
                }
            }

        fx {
            tradeProperty.value = trade
        }

        if (trade == null) {
            fx {
                executions.clear()
            }
            return
        }

        val executions = trade.getExecutions().map {

            // Load the lazy references here, before the items are handed to the FX thread
            it.getAssociations().forEach { association ->
                association.ibTwsExecution
                association.ibFlexExecution
            }

            // The counterpart's trade name is read only to load it now, for the same reason as
            // above. The value itself is discarded.
            it.getCounterpart()?.getTrade()?.getName()

            ExecutionUI(it)

        }

        fx {
            // The qualifier is needed because the local `executions` shadows the list. `setAll`
            // replaces all rows in one change.
            this@TradeExecutionsPanelMC.executions.setAll(executions)
        }

    }

    /**
     * All units go through one coroutine in order. If a command throws, the units after it are not
     * assigned.
     */
    fun assignUnitsToTrade(units: List<ExecutionAssignableItem>, trade: TradeDB) {
        launch {
            for (unit in units) {
                when (unit) {
                    is ExecutionAssociationAssignableItem -> AssignExecutionAssociationToTradeCmd(unit.association, trade).execute()
                    is IbFlexExecutionAssignableItem -> AssignIbFlexExecutionToTradeCmd(unit.flexExecution, trade).execute()
                    is IbTwsExecutionAssignableItem -> AssignIbTwsExecutionToTradeCmd(unit.twsExecution, trade).execute()
                }
            }
        }
    }

    fun editBookTrade(execution: ExecutionDB) {
        // A null dialog result stands for a cancel and does nothing. Otherwise the update command
        // runs on the IO dispatcher.
        val result = showEditBookTradeDialog(execution) ?: return
        launch {
            UpdateBookTradeCmd(
                execution = execution,
                side1 = result.side1,
                side2 = result.side2,
                timestamp = result.timestamp,
                account = result.account
            ).execute()
        }
    }

    fun deleteBookTrade(execution: ExecutionDB) {
        // The delete runs only after the user confirms, and then in the background.
        if (!confirmDeleteBookTrade(execution)) return
        launch {
            DeleteBookTradeCmd(execution).execute()
        }
    }

}
