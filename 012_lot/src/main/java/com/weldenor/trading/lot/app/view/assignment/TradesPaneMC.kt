/*
 * Backs a trades pane by holding trade items in a chain of observable lists (allTrades, then
 * filteredTrades, then sortedTrades) that a view can bind to, and by sending user actions to
 * business commands. The filter predicate is rebuilt whenever the search text or the state set
 * changes. Two coroutines keep the data current. One caches each loaded P&L result in lastResult
 * and applies it to every item. The other reloads trades when trade or order events arrive. The
 * view has to set selectionModelProperty before any reload, because refreshData reads its value
 * without a null check.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.view.assignment.dialog.showBookTradeDialog
import com.weldenor.trading.lot.app.view.assignment.dialog.showNewTradeDialog
import com.weldenor.trading.lot.app.view.assignment.item.TradeUI
import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import com.weldenor.trading.lot.business.cmd.AssignExecutionAssociationToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbFlexExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbTwsExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.DeleteTradeCmd
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.UpdateTradeCmd
import com.weldenor.trading.lot.business.cmd.booktrade.CreateBookTradeCmd
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.OrderCreatedEvent
import com.weldenor.trading.lot.business.event.OrderDeletedEvent
import com.weldenor.trading.lot.business.event.OrderUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeCreatedEvent
import com.weldenor.trading.lot.business.event.TradeDeletedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.optional.optional
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.InvalidationListener
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.ObservableSet
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.MultipleSelectionModel

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The SupervisorJob is a child of parentJob, so a failing command does not cancel its siblings,
 * and cancelling parentJob stops every coroutine here. Work runs on IO, and all list and selection
 * changes are wrapped in fx.
 */
internal class TradesPaneMC(
    parentJob: Job,
) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()
) {

    val allTrades: ObservableList<TradeUI> = FXCollections.observableArrayList()
    val filteredTrades: FilteredList<TradeUI> = FilteredList(allTrades)
    /**
     * Sorts by lower-cased name, then by startEpoch, then by uuid string as a final tie-break, so
     * "Alpha" and "alpha" with equal start times still get a stable order.
     */
    val sortedTrades: SortedList<TradeUI> = SortedList(
        filteredTrades,
        compareBy<TradeUI> { it.db.getName().lowercase() }
            .thenBy { it.startEpoch }
            .thenBy { it.db.getUuid().toString() },
    )

    val searchTextProperty = SimpleStringProperty("")
    /**
     * By default only PLANNED and ACTIVE trades pass the filter, and every other state stays
     * hidden until it is added to this set.
     */
    val filterStateFxSet: ObservableSet<TradeState> = FXCollections.observableSet(
        mutableSetOf(TradeState.PLANNED, TradeState.ACTIVE)
    )

    // Set by the view; the reload paths use it to restore the selection
    // after the trade list has been replaced.
    val selectionModelProperty = SimpleObjectProperty<MultipleSelectionModel<TradeUI>>()

    /**
     * Started eagerly with the current system currency, so the P&L observation has a value at once
     * and re-emits when the currency changes.
     */
    private val currencyFlow = PreConfiguration.state
        .map { it.systemCurrency }
        .stateIn(this, SharingStarted.Eagerly, PreConfiguration.state.value.systemCurrency)

    val quality = MutableStateFlow(PnlQualityHint.NONE)

    /**
     * Holds the latest loaded P&L result and is written only inside fx. Reloads reapply it to new
     * items so they do not show empty P&L until the next emission. It is null before the first
     * loaded result.
     */
    private var lastResult: PnlResult? = null

    init {
        // One listener serves both the search text and the state set, and any invalidation
        // rebuilds the whole predicate.
        val updatePredicate = InvalidationListener { updateSearchFilter() }

        // Called once up front so the default state filter applies before any change happens.
        updateSearchFilter()
        searchTextProperty.addListener(updatePredicate)
        filterStateFxSet.addListener(updatePredicate)

        launch {
            // Results that are not yet loaded are dropped, so the quality hint and item P&L only
            // reflect complete results.
            with(PnlService) { this@launch.observe(PnlQuery.ALL, currencyFlow) }.filter { it.loaded }.collect { result ->
                fx {
                    lastResult = result
                    quality.value = PnlQualityHint.of(result.quality)
                    allTrades.forEach { it.applyPnl(result) }
                }
            }
        }

        launch {
            // onSubscription runs the first full load only after subscribing, so an event emitted
            // during that load is still collected. Trade events reload everything. Order events
            // refresh only the owning trade, and orders without a trade are ignored.
            EventManager.events.onSubscription { refreshData() }.expandCombinedEvents().collect {
                when (it) {
                    is TradeCreatedEvent, is TradeUpdatedEvent, is TradeDeletedEvent -> refreshData()

                    is OrderCreatedEvent -> it.order.getTrade()?.getUuid()?.let { uuid -> refreshSingleTrade(uuid) }

                    is OrderUpdatedEvent -> it.order.getTrade()?.getUuid()?.let { uuid -> refreshSingleTrade(uuid) }

                    is OrderDeletedEvent -> it.trade?.getUuid()?.let { uuid -> refreshSingleTrade(uuid) }

                    else -> {}
                }
            }
        }
    }

    /**
     * Replaces one trade in place and keeps its position in allTrades. If the trade is no longer
     * in the database it is removed. A uuid that is not in the list is ignored, so this never adds
     * a trade.
     */
    private suspend fun refreshSingleTrade(uuid: Uuid) {
        val fresh = QTradeDB().uuid.eq(uuid).fetch("executions").findOne()
        val ui = fresh?.let { TradeUI(it) }
        fx {
            val index = allTrades.indexOfFirst { it.db.getUuid() == uuid }
            if (index >= 0) {
                if (ui != null) {
                    // The selection is checked before the replacement so the new instance can be
                    // reselected in place of the old one.
                    val wasSelected = selectionModelProperty.value?.selectedItem?.db?.getUuid() == uuid
                    lastResult?.let { result -> ui.applyPnl(result) }
                    allTrades[index] = ui
                    if (wasSelected) {
                        selectionModelProperty.value.select(ui)
                    }
                } else {
                    allTrades.removeAt(index)
                }
            }
        }
    }

    private fun updateSearchFilter() {
        // Both sides are lower-cased for a case-insensitive substring match, and a null search
        // text counts as empty.
        val searchText = searchTextProperty.get()?.lowercase() ?: ""

        // A blank search matches every item. Otherwise the name or the strategy name must contain
        // the text, and a null strategy counts as no match. For example, "con" matches a trade
        // named "Iron Condor". The item's state must also be in filterStateFxSet.
        filteredTrades.setPredicate { item ->
            val matchesSearch =
                searchText.isBlank() || item.db.getName().lowercase().contains(searchText) || item.db.getStrategy()?.name?.lowercase()
                    ?.contains(searchText) == true
            val matchesState = filterStateFxSet.contains(item.state)
            matchesSearch && matchesState
        }
    }

    suspend fun refreshData() {
        // The query and the TradeUI construction run off the fx thread, and only the list swap
        // happens inside fx.
        val trades = QTradeDB().fetch("executions").findList()
        val items = trades.map { TradeUI(it) }
        fx {
            // Remember the selection by uuid before replacing the list and
            // restore it afterwards.
            val selectedUuid = selectionModelProperty.value.selectedItem?.db?.getUuid()
            lastResult?.let { result -> items.forEach { it.applyPnl(result) } }
            allTrades.setAll(items)
            if (selectedUuid != null) {
                // The search is over sortedTrades, so a previously selected trade that the current
                // filter now hides is not reselected.
                val reselect = sortedTrades.firstOrNull { it.db.getUuid() == selectedUuid }
                if (reselect != null) {
                    selectionModelProperty.value.select(reselect)
                }
            }
        }
    }

    fun createTrade(units: List<ExecutionAssignableItem>?) {
        showNewTradeDialog(units)
    }

    fun editTrade(trade: TradeUI) {
        com.weldenor.trading.lot.app.view.assignment.dialog.editTrade(trade)
    }

    fun createBookTrade(trades: List<TradeDB>) {
        // A null result from the dialog means nothing to create, so no command is launched.
        val input = showBookTradeDialog(trades) ?: return
        launch {
            CreateBookTradeCmd(input.side1, input.side2, input.timestamp, input.account).execute()
        }
    }

    fun setTradeState(
        trade: TradeUI,
        state: TradeState,
    ) {
        // The list is not changed here. It changes only through the event collector's reloads.
        launch {
            UpdateTradeCmd(
                trade = trade.db,
                state = state.optional(),
            ).execute()
        }
    }

    fun deleteTrade(trade: TradeUI) {
        // As with the other commands, this runs in the background, and the list is not changed
        // directly.
        launch {
            DeleteTradeCmd(trade.db).execute()
        }
    }

    fun assignUnitsToTrade(
        units: List<ExecutionAssignableItem>,
        trade: TradeDB,
    ) {
        // Units are assigned one after another in list order within one coroutine. If a command
        // throws, the units after it are not assigned.
        launch {
            units.forEach { unit ->
                when (unit) {
                    is ExecutionAssociationAssignableItem -> {
                        AssignExecutionAssociationToTradeCmd(unit.association, trade).execute()
                    }

                    is IbFlexExecutionAssignableItem -> {
                        AssignIbFlexExecutionToTradeCmd(unit.flexExecution, trade).execute()
                    }

                    is IbTwsExecutionAssignableItem -> {
                        AssignIbTwsExecutionToTradeCmd(unit.twsExecution, trade).execute()
                    }
                }
            }
        }
    }
}
