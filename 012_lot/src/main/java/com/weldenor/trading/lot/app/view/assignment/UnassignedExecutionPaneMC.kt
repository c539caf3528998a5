/*
 * Backs a pane that lists broker executions not yet fully assigned to trades, along with execution
 * associations that have no execution attached. refresh() loads IB TWS executions, IB Flex
 * executions and unassigned associations, turns them into ExecutionAssignableUI rows and replaces
 * the observable list, which is then filtered and sorted for display. An event subscription calls
 * refresh() at start and whenever an execution or association is created, updated or deleted. The
 * action methods launch commands on this scope and do not touch the list themselves. Their effects
 * appear through the events that trigger the next refresh.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.view.assignment.dialog.ExecutionSplitDialog
import com.weldenor.trading.lot.app.view.assignment.dialog.showNewTradeDialog
import com.weldenor.trading.lot.app.view.assignment.item.ExecutionAssignableUI
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationPolicy
import com.weldenor.trading.lot.business.cmd.GroupCommandCmd
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.SetIgnoreIbFlexExecutionCmd
import com.weldenor.trading.lot.business.cmd.SetIgnoreIbTwsExecutionCmd
import com.weldenor.trading.lot.business.cmd.SplitExecutionAssociationCmd
import com.weldenor.trading.lot.business.cmd.SplitIbFlexExecutionCmd
import com.weldenor.trading.lot.business.cmd.SplitIbTwsExecutionCmd
import com.weldenor.trading.lot.business.cmd.UnassignBrokerExecutionsFromTradeCmd
import com.weldenor.trading.lot.business.cmd.UngroupCommandCmd
import com.weldenor.trading.lot.business.cmd.UnsplitBrokerExecutionCmd
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.query.QExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationCreatedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionCreatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionCreatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.InvalidationListener
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.TableView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.onSubscription

import mu.KotlinLogging

/**
 * Uses a SupervisorJob under parentJob, so cancelling the parent cancels all work here, while one
 * failing command does not cancel its siblings. Work runs on the IO dispatcher with the
 * catchWithLogging handler added.
 */
internal class UnassignedExecutionPaneMC(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()
) {

    /**
     * This is the source list for the filtered and sorted views. Only refresh() writes to it,
     * replacing all rows at once on the FX thread.
     */
    val executions: ObservableList<ExecutionAssignableUI> = FXCollections.observableArrayList()

    /*NOT MUTATE OR ASSIGN BUT SET PREDICATE*/
    val filteredExecutions: FilteredList<ExecutionAssignableUI> = FilteredList(executions)

    /**
     * No comparator is set in this class, so rows keep their filtered order until something binds
     * one.
     */
    val sortedExecutions: SortedList<ExecutionAssignableUI> = SortedList(filteredExecutions)

    val searchTextProperty = SimpleStringProperty("")
    /**
     * A null value, or any value other than "TWS" or "Flex", applies no source filter.
     */
    var sourceFilter = SimpleStringProperty()
    var showIgnored = SimpleBooleanProperty(false)
    var showAssigned = SimpleBooleanProperty(false)

    val selectionModelProperty = SimpleObjectProperty<TableView.TableViewSelectionModel<ExecutionAssignableUI>?>()

    init {
        // One shared listener for all four filter properties, so any change rebuilds the whole
        // predicate.
        val updatePredicate = InvalidationListener { updateSearchFilter() }
        // Runs once before the listeners exist, so the first predicate already hides ignored and
        // assigned rows by default.
        updateSearchFilter()
        searchTextProperty.addListener(updatePredicate)
        sourceFilter.addListener(updatePredicate)
        showIgnored.addListener(updatePredicate)
        showAssigned.addListener(updatePredicate)

        // Reactive refresh on db changes.
        launch {
            // onSubscription runs the first refresh() only after the collector is subscribed, so a
            // change emitted during that load still triggers another refresh. Every listed event
            // type triggers a full reload, and all other events are ignored.
            EventManager.events
                .onSubscription { refresh() } // initial load
                .expandCombinedEvents()
                .collect { event ->
                    when (event) {
                        is IbTwsExecutionCreatedEvent,
                        is IbTwsExecutionUpdatedEvent,
                        is IbTwsExecutionDeletedEvent,
                        is IbFlexExecutionCreatedEvent,
                        is IbFlexExecutionUpdatedEvent,
                        is IbFlexExecutionDeletedEvent,
                        is ExecutionAssociationCreatedEvent,
                        is ExecutionAssociationUpdatedEvent,
                        is ExecutionAssociationDeletedEvent -> refresh()
                        else -> Unit
                    }
                }
        }
    }

    /**
     * Takes a snapshot of the current property values into a new lambda. Setting the predicate
     * makes the FilteredList re-test every row. The search text is lowercased once here rather
     * than once per row.
     */
    private fun updateSearchFilter() {
        val searchText = searchTextProperty.get()?.lowercase() ?: ""
        filteredExecutions.setPredicate { matchesFilters(it, searchText, sourceFilter.value, showIgnored.value, showAssigned.value) }
    }

    private fun matchesFilters(
        item: ExecutionAssignableUI,
        searchText: String,
        sourceFilter: String?,
        showIgnored: Boolean,
        showAssigned: Boolean
    ): Boolean {
        // Matches a case-insensitive substring of the symbol only. Blank or whitespace-only text
        // matches every row.
        val matchesSearch = searchText.isBlank() || item.symbol.lowercase().contains(searchText)

        // A combined row passes either source filter. For example, with "Flex" selected, rows with
        // source "Flex" or "TWS+Flex" pass and "TWS" rows are hidden.
        val matchesSource = when (sourceFilter) {
            null -> true
            "TWS" -> item.source == "TWS" || item.source == "TWS+Flex"
            "Flex" -> item.source == "Flex" || item.source == "TWS+Flex"
            else -> true
        }

        // A row is hidden only when it is ignored and showIgnored is false. The assigned check
        // below works the same way.
        val passIgnored = showIgnored || !item.ignored
        val passAssigned = showAssigned || !item.assigned

        return matchesSearch && matchesSource && passIgnored && passAssigned
    }

    fun canSplitSingle(item: ExecutionAssignableUI): Boolean {
        return ExecutionAssociationPolicy.canSplit(item.size)
    }

    fun showSplitDialog(symbol: String, size: XBigNum, item: ExecutionAssignableItem) {
        // The dialog yields the two split quantities, or null on cancel, in which case nothing is
        // launched.
        val (q1, q2) = ExecutionSplitDialog.show(symbol, size) ?: return
        launch {
            // Each item subtype is sent to its own split command, holding the underlying
            // association, Flex execution or TWS execution.
            when (item) {
                is ExecutionAssociationAssignableItem -> SplitExecutionAssociationCmd(item.association, q1, q2).execute()
                is IbFlexExecutionAssignableItem -> SplitIbFlexExecutionCmd(item.flexExecution, q1, q2).execute()
                is IbTwsExecutionAssignableItem -> SplitIbTwsExecutionCmd(item.twsExecution, q1, q2).execute()
            }
        }
    }

    fun unsplit(items: List<ExecutionAssociationDB>) {
        launch {
            UnsplitBrokerExecutionCmd(items).execute()
        }
    }

    fun canGroup(selected: List<ExecutionAssignableUI>): Boolean {
        // Grouping needs exactly two rows. The policy decides from each row's TWS and Flex links,
        // whether the row is already combined, and its size.
        if (selected.size != 2) return false
        val a = selected[0]
        val b = selected[1]
        return ExecutionAssociationPolicy.canGroup(
            a.twsExecution, a.flexExecution, a.source == "TWS+Flex", a.size,
            b.twsExecution, b.flexExecution, b.source == "TWS+Flex", b.size
        )
    }

    fun group(items: List<ExecutionAssignableUI>) {
        launch {
            // The count is checked again here because group() can be called without canGroup()
            // having passed. A wrong count silently does nothing.
            if (items.size != 2) return@launch
            val a = items[0]
            val b = items[1]
            val aItem = a.toExecutionAssignableItem()
            val bItem = b.toExecutionAssignableItem()
            GroupCommandCmd(aItem, bItem).execute()
        }
    }

    fun canMerge(selected: List<ExecutionAssignableUI>): Boolean {
        val size = selected.size
        // The UUID sets count distinct executions, and a row without a TWS or Flex execution adds
        // null to the set. For example, two rows split from one TWS execution give a twsUuids set
        // of size 1.
        val anyAssociation = selected.any { it.association != null }
        val twsUuids = selected.map { it.twsExecution?.getUuid() }.toSet()
        val flexUuids = selected.map { it.flexExecution?.uuid }.toSet()
        return ExecutionAssociationPolicy.canMerge(size, anyAssociation, twsUuids, flexUuids)
    }

    fun ungroup(items: List<ExecutionAssignableUI>) {
        launch {
            // Each row is ungrouped by its own command, one after another. Rows without an
            // association are skipped.
            items.forEach {
                it.association?.let { UngroupCommandCmd(it).execute() }
            }
        }
    }

    fun setIgnored(items: List<ExecutionAssignableUI>, ignored: Boolean) {
        launch {
            items.forEach {
                // Flex takes precedence. A row that has both a Flex and a TWS execution only has
                // the ignore flag set on its Flex execution.
                if (it.flexExecution != null) {
                    SetIgnoreIbFlexExecutionCmd(it.flexExecution, ignored).execute()
                } else if (it.twsExecution != null) {
                    SetIgnoreIbTwsExecutionCmd(it.twsExecution, ignored).execute()
                }
            }
        }
    }

    fun unassignExecutions(executions: List<ExecutionDB>) {
        // Book trades are dropped. If no broker executions remain, no command is launched.
        val brokerExecutions = executions.filter { !it.isBookTrade() }
        if (brokerExecutions.isEmpty()) return
        launch {
            UnassignBrokerExecutionsFromTradeCmd(brokerExecutions).execute()
        }
    }

    /**
     * The queries run on the caller's dispatcher, which is IO when called from the event
     * collector. Only the final list swap moves to the FX thread. Each fetch() call loads the
     * named related path along with the main query.
     */
    suspend fun refresh() {
        val allTws = QIbTwsExecutionDB().fetch("associations").findList()
        val allFlex = QIbFlexExecutionDB().fetch("associations").findList()
        // These are associations not linked to any execution. Each one becomes its own row.
        val unassignedAssociations = QExecutionAssociationDB().execution.isNull()
            .fetch("ibTwsExecution")
            .fetch("ibFlexExecution")
            .findList()

        val result = mutableListOf<ExecutionAssignableUI>()
        unassignedAssociations.forEach { result += ExecutionAssignableUI.fromAssociation(it) }
        allTws.forEach {
            // Executions whose remaining quantity equals zero get no row. Otherwise the row
            // carries the remaining quantity, not the execution's full size.
            val remaining = ExecutionAssociationPolicy.remainingQuantity(it)
            if (remaining != XBigNum.ZERO) result += ExecutionAssignableUI.fromTws(it, remaining)
        }
        allFlex.forEach {
            val remaining = ExecutionAssociationPolicy.remainingQuantity(it)
            if (remaining != XBigNum.ZERO) result += ExecutionAssignableUI.fromFlex(it, remaining)
        }

        // The list backs a JavaFX table, so it must change on the FX thread. setAll replaces the
        // rows in one change instead of clearing and re-adding them.
        fx {
            executions.setAll(result)
        }
    }

    /**
     * The units list is passed to the dialog as given, including null.
     */
    fun createTrade(units: List<ExecutionAssignableItem>?) {
        showNewTradeDialog(units)
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
