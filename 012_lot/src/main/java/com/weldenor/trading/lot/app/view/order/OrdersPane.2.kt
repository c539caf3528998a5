package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Selection
import com.weldenor.trading.common.dte
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javafx.collections.ListChangeListener
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitPane
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.TreeTableRow
import javafx.scene.control.TreeTableView
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate
import org.tbee.javafx.scene.layout.MigPane

/**
 * Orders tab: hierarchical order list per desk account.
 *
 * Top-level rows are the orders — a combo is a single row with its legs as sub-rows, child
 * orders are nested below their parent order. OCA sets get their own row type. Opening an
 * account loads all its orders; broker-side state changes update the rows in place by matching
 * on the broker order id.
 *
 * A desk is selected via the account combo box next to the heading, backed by a [Selection]
 * over the desks at the active market.
 *
 * Contract column rendering: single-leg orders show ticker, strike, right and expiration in their
 * row, combos show only the ticker in the parent row; individual legs are shown as sub-rows.
 */
internal class OrdersPane : MigPane("fill, insets 10", "[grow]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()) {
    private val rootItem = TreeItem(OrderNode.root())
    internal val statusLabel = Label(orderString("order.status.notConnected"))
    /** Tree items by broker order id for fast updates.
     *  Nodes without a broker id (e.g. leg sub-rows) are not indexed. */
    private val brokerIdIndex: MutableMap<String, TreeItem<OrderNode>> = ConcurrentHashMap()

    /** Last-seen state per broker order id. */
    private val stateByBrokerId: MutableMap<String, OrderState> = ConcurrentHashMap()

    /** Set of descendant tree items implicitly selected via ancestor nodes.
     *  Updated when the table selection changes. */
    private val impliedSelection: MutableSet<TreeItem<OrderNode>> = mutableSetOf()

    private val detailPanel = OrderDetailPanel(this) { tree, newOrder ->
        replaceOrder(tree, newOrder)
    }
    private var stateJob: Job? = null
    /** Runs loads one after another. */
    private val loadMutex = Mutex()
    internal val treeTable: TreeTableView<OrderNode>
    private val deskSelection = Selection(ConnectionManager.desksAtActiveMarket, this)

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        // Disabled while no desk is selected, the desk has no order manager, or the desk is
        // unhealthy.
        disableProperty().bindFlow(deskSelection.value) { desk ->
            desk == null || desk.orders == null || !desk.healthy
        }
        rootItem.isExpanded = true
        // Heading.
        addLabel(constraints = "gapbottom 0") { i18nText("order.heading"); styleClass.add("heading1") }
        // Desk account ComboBox.
        addDeskAccountComboBox(this@OrdersPane, deskSelection, "gapleft 20")
        addLabel("", "gapleft push, wrap") {
            textProperty().bind(this@OrdersPane.statusLabel.textProperty())
            style = "-fx-font-size: 11px; -fx-text-fill: #888888;"
        }
        treeTable = TreeTableView(rootItem).apply {
            isShowRoot = false
            selectionModel.selectionMode = SelectionMode.MULTIPLE
            columnResizePolicy = javafx.scene.control.TreeTableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS
            placeholder = Label().apply { textProperty().bind(orderText("order.table.placeholder")) }
            contextMenu = ContextMenu(
                MenuItem().apply {
                    textProperty().bind(orderText("order.menu.copyAsText"))
                    setOnAction { copySelectedAsText() }
                },
            )
            // Rows that are selected only through a selected ancestor get their own style class.
            setRowFactory {
                object : TreeTableRow<OrderNode>() {
                    override fun updateItem(item: OrderNode?, empty: Boolean) {
                        super.updateItem(item, empty)
                        styleClass.remove("implied-selection")
                        // Removed before the conditional add, because rows are reused across items
                        // and would otherwise keep the class.
                        if (!empty && treeItem in impliedSelection) styleClass.add("implied-selection")
                    }
                }
            }
            // QTY column; also the tree column carrying the disclosure indent.
            val qtyColumn = TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.qty"))
                setCellValueFactory { it.value.value.qty }
                setCellFactory { QtyCell() }
                prefWidth = 80.0
                maxWidth = 100.0
            }
            columns += qtyColumn
            treeColumn = qtyColumn
            // TICKER column
            columns += TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.ticker"))
                setCellValueFactory { it.value.value.ticker }
                setCellFactory { TickerCell(this@OrdersPane) }
                prefWidth = 70.0
                maxWidth = 100.0
            }
            // EXP (expiration) column
            columns += TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.exp"))
                setCellValueFactory { it.value.value.expiration }
                prefWidth = 120.0
                maxWidth = 150.0
            }
            // STRIKE column (right-aligned)
            columns += TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.strike"))
                setCellValueFactory { it.value.value.strike }
                style = "-fx-alignment: center-right;"
                prefWidth = 55.0
                maxWidth = 80.0
            }
            // TYPE column
            columns += TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.type"))
                setCellValueFactory { it.value.value.orderType }
                prefWidth = 90.0
                maxWidth = 130.0
            }
            // STATUS column
            columns += TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.status"))
                setCellValueFactory { it.value.value.status }
                setCellFactory { StatusCell() }
                prefWidth = 80.0
                maxWidth = 110.0
            }
            // STRATEGY column
            columns += TreeTableColumn<OrderNode, String>().apply {
                textProperty().bind(orderText("order.column.strategy"))
                setCellValueFactory { it.value.value.strategie }
                setCellFactory { StatusCell() }
                prefWidth = 80.0
                maxWidth = 110.0
            }
        }
        // Details of the selected orders are shown in [OrderDetailPanel] next to the table.
        val splitPane = SplitPane(treeTable, detailPanel).apply {
            setDividerPositions(0.5)
            SplitPane.setResizableWithParent(detailPanel, false)
        }
        add(splitPane, "span, grow, push, wrap")
        treeTable.selectionModel.selectedItems.addListener(ListChangeListener {
            updateImpliedSelection()
            updateDetailPanel()
            // Needed because the row factory reads impliedSelection only in updateItem, which
            // would otherwise not run for rows whose item is unchanged.
            treeTable.refresh()
        })
        // Reload the orders whenever another desk is selected.
        launch {
            deskSelection.value.collect { desk ->
                desk?.orders?.let { loadOrders(it) }
            }
        }
    }

    /** Loads all orders of [orderManager] into the table. */
    private suspend fun loadOrders(orderManager: IOrderManager) = loadMutex.withLock<Unit> {
        fx { statusLabel.text = orderString("order.status.loading") }
        try {
            // Cancel existing flow from a previous desk.
            stateJob?.cancel()
            val buffer = mutableListOf<OrderState>()
            // Written only under the buffer lock, so the collector and the loader agree on the
            // instant live mode starts. An update is either buffered or applied directly, never
            // both and never lost.
            var indexReady = false
            // Completed from onStart, so fetchOpen below runs only after the state flow is being
            // collected. Otherwise a change between the fetch and the subscription would be
            // missed.
            val subscribed = CompletableDeferred<Unit>()
            // Subscribe to the flow and buffer updates until the index is built.
            stateJob = launch {
                orderManager.stateChanges
                    .onStart { subscribed.complete(Unit) }
                    .collect { state ->
                        val live = synchronized(buffer) {
                            if (!indexReady) buffer.add(state)
                            indexReady
                        }
                        if (live) applyStateUpdate(state)
                    }
            }
            // Wait until the subscription is attached.
            subscribed.await()
            // Load current orders from the broker.
            val (tree, placed) = orderManager.fetchOpen(deskSelection.value.value?.accountNumber)
            // Replace rows.
            val items = buildTreeItems(tree, placed)
            fx {
                rootItem.children.setAll(items)
                assignTreePrefixes(rootItem)
                expandAll(rootItem)
                detailPanel.update(emptyList())
            }
            // Built only after the new rows are attached, so lookups in applyStateUpdate resolve
            // to items that are really in the table.
            buildIndex(rootItem)
            // Cache states per broker order id.
            stateByBrokerId.clear()
            placed.orders.forEach { order ->
                val state = placed.getState(order)
                val id = state?.extractBrokerId()
                // The non-null assertion holds because a non-null id implies extractBrokerId was
                // called on a non-null state.
                if (id != null) stateByBrokerId[id] = state!!
            }
            // Switch to live mode and take the buffered updates.
            val buffered = synchronized(buffer) {
                indexReady = true
                buffer.toList()
            }
            // Apply updates that arrived in the meantime.
            buffered.forEach { applyStateUpdate(it) }
            fx { statusLabel.text = orderFormat("order.status.count", countOrders(rootItem)) }
        } catch (e: Exception) {
            // Cancellation from switching desks or dispose is not logged, but the status label
            // still shows it as an error text.
            if (e !is CancellationException) logger.error(e) { "Orders-Ansicht: Verarbeitung der Order-Updates fehlgeschlagen" }
            fx { statusLabel.text = orderFormat("order.status.error", e.message) }
        }
    }

    /** Builds the [brokerIdIndex] over all rows below [item] that carry a broker order id. */
    private fun buildIndex(item: TreeItem<OrderNode>) {
        brokerIdIndex.clear()
        collectIndex(item)
    }

    private fun collectIndex(item: TreeItem<OrderNode>) {
        val brokerId = item.value.brokerId
        if (brokerId != null) brokerIdIndex[brokerId] = item
        item.children.forEach(::collectIndex)
    }

    /** Updates the row of [newState]'s broker order id in place, or reloads if unknown. */
    private suspend fun applyStateUpdate(newState: OrderState) {
        // Updates without a broker id cannot be matched to a row and are dropped.
        val brokerId = newState.extractBrokerId() ?: return
        // Cached even when no row exists yet, so replaceOrder sees the newest state after the
        // reload.
        stateByBrokerId[brokerId] = newState
        val item = brokerIdIndex[brokerId]
        // An unknown id means the order arrived after the fetch. A full reload rebuilds the tree
        // instead of inserting a single row.
        if (item == null) {
            // Order not yet in the view — reload.
            launch { deskSelection.value.value?.orders?.let { loadOrders(it) } }
            return
        }
        val node = item.value
        // The node is mutated on the FX thread because cells read it while rendering.
        fx { refreshNodeStatus(node, newState) }
    }

    /** Builds tree items from [tree]. Top-level items = orders or OCA rows; a combo has its
     *  legs as sub-row children.
     *  [parentTicker] is the ticker of the enclosing parent order; if a child order
     *  shows the same ticker, its ticker column is left empty. */
    private fun buildTreeItems(tree: OrderTree, placed: TrackedOrders, parentTicker: String? = null): List<TreeItem<OrderNode>> = when (tree) {
        is OrderTree.Group -> tree.children.flatMap { buildTreeItems(it, placed, parentTicker) }
        is OrderTree.Single -> {
            val display = formatContract(tree.order)
            // Suppress the ticker when the parent row already shows the same ticker.
            val shownDisplay = if (display.ticker == parentTicker) display.copy(ticker = "") else display
            val node = OrderNode.fromOrder(tree.order, placed, shownDisplay, tree)
            val item = TreeItem(node)
            // Combo with multiple legs: each leg gets a sub-row (all columns shown).
            if (tree.order.legs.size > 1) {
                tree.order.legs.forEach { leg ->
                    val legDisplay = formatLeg(leg)
                    val legNode = OrderNode.fromLeg(leg, legDisplay)
                    item.children.add(TreeItem(legNode))
                }
            }
            // Child orders receive this order's full ticker, not the suppressed one.
            tree.children.forEach { item.children.addAll(buildTreeItems(it, placed, display.ticker)) }
            listOf(item)
        }
        is OrderTree.OcaGroup -> {
            val node = OrderNode.ocaGroup(tree)
            val item = TreeItem(node)
            // An OCA row shows no ticker, so its members compare against the ticker above the
            // group.
            tree.children.forEach { item.children.addAll(buildTreeItems(it, placed, parentTicker)) }
            listOf(item)
        }
    }

    // ── helpers ──────────────────────────────────────────────────────

    /** Sets tree characters on all descendants based on their last-sibling status. */
    private fun assignTreePrefixes(item: TreeItem<OrderNode>) {
        val children = item.children
        for ((i, child) in children.withIndex()) {
            val isLast = i == children.lastIndex
            // Leg sub-rows and child orders share the same sibling list, so the last child order
            // or leg gets the corner.
            child.value.treePrefix = if (isLast) "└" else "├"
            assignTreePrefixes(child)
        }
    }

    /** Expands every node permanently and prevents collapse. */
    private fun expandAll(item: TreeItem<OrderNode>) {
        item.isExpanded = true
        // A listener is added on every call. Each load creates fresh items, so listeners do not
        // pile up on the same item.
        item.expandedProperty().addListener { _, _, newVal ->
            if (!newVal) item.isExpanded = true
        }
        item.children.forEach(::expandAll)
    }

    /** Counts only actual order rows (isOrder). Leg sub-rows (isOrder == false) do not count. */
    private fun countOrders(item: TreeItem<OrderNode>): Int {
        // With no broker id and no order, the hidden root and the OCA rows only count if their
        // node reports isOrder.
        val self = if (item.value.isOrder) 1 else 0
        return self + item.children.sumOf { countOrders(it) }
    }

    // ── selection logic ────────────────────────────────────────────

    /** Updates [impliedSelection] based on the current table selection. */
    private fun updateImpliedSelection() {
        impliedSelection.clear()
        // Converted to a set once, so the recursive contains checks are not linear scans over the
        // selection.
        val selected = treeTable.selectionModel.selectedItems.toSet()
        selected.forEach { collectDescendants(it, selected) }
    }

    /** Recursively adds all descendants of [item] that are not in [selected]. */
    private fun collectDescendants(item: TreeItem<OrderNode>, selected: Set<TreeItem<OrderNode>>) {
        for (child in item.children) {
            // A child that is selected itself is skipped, but the walk still goes into it. Its
            // descendants therefore stay implied, and duplicates fold in the set.
            if (!selected.contains(child)) impliedSelection.add(child)
            collectDescendants(child, selected)
        }
    }

    /** Passes the nodes of the selected rows to [detailPanel]. */
    private fun updateDetailPanel() {
        val selectedNodes = treeTable.selectionModel.selectedItems
            .mapNotNull { it?.value }
        detailPanel.update(selectedNodes)
    }

    // ── order replacement ──

    /** Replaces [tree]'s live order with [newOrder] (edits in the detail panel).
     *  Only active orders on a healthy desk are replaced. */
    private fun replaceOrder(tree: OrderTree.Single, newOrder: Order) {
        // Linear scan by identity of the tree, so an edit from a stale detail panel whose tree is
        // no longer in the index does nothing.
        val brokerId = brokerIdIndex.entries.find { (_, item) ->
            item.value.orderTree === tree
        }?.key ?: return
        val state = stateByBrokerId[brokerId]
        // Nothing happens and no message is shown when the last-seen state is not Active.
        if (state !is OrderState.Active) return
        val desk = deskSelection.value.value ?: return
        if (!desk.healthy) return
        val orders = desk.orders ?: return
        launch {
            performReplace(orders, state, newOrder)
        }
    }

    // ── copy ──

    /**
     * "Als Text kopieren": serializes the selected orders via
     * [OrderTextFormat] to the system clipboard. Empty selection is a no-op.
     */
    private fun copySelectedAsText() {
        // Leg sub-rows have no order tree, so they are left out of the copy.
        val trees = treeTable.selectionModel.selectedItems.mapNotNull { it?.value?.orderTree }
        if (trees.isEmpty()) return
        // A single selection is formatted on its own. Several selections are wrapped in a Group,
        // in the order of the selection list.
        val payload = if (trees.size == 1) OrderTextFormat.format(trees.single())
        else OrderTextFormat.format(OrderTree.Group(trees))
        Clipboard.getSystemClipboard().setContent(
            ClipboardContent().apply { putString(payload) },
        )
    }

    /** Formats an expiration date with its days to expiration, e.g. "<date> (12d)". */
    private fun formatExpiration(expiration: LocalDate): String {
        val days = dte(expiration)
        // For example, an expiration 12 days ahead gives "<date> (12d)".
        return "$expiration (${days}d)"
    }

    /** Formats an order contract into [ContractDisplay].
     *  Single-leg: all columns (ticker, strike, right, expiration).
     *  Multi-leg: ticker only; detailed strike/right/expiration in sub-rows. */
    private fun formatContract(order: Order): ContractDisplay {
        if (order.legs.size > 1) {
            return ContractDisplay(
                ticker = when (val c = order.legs.first().contract) {
                    is Option -> c.underlying.tickerSymbol
                    is Underlying -> c.tickerSymbol
                    else -> null
                } ?: "COMBO",
            )
        }
        // The call to single() throws for an order with no legs.
        val contract = order.legs.single().contract
        return when (contract) {
            is Option -> ContractDisplay(contract.underlying.tickerSymbol, contract.strike.toString(), contract.right.name, formatExpiration(contract.expiration))
            else -> ContractDisplay(contract.symbol)
        }
    }

    /** Formats a leg of a multi-leg order for the sub-row (all columns). */
    private fun formatLeg(leg: Leg): ContractDisplay = when (val c = leg.contract) {
        is Option -> ContractDisplay(c.underlying.tickerSymbol, c.strike.toString(), c.right.name, formatExpiration(c.expiration))
        else -> ContractDisplay(c.symbol)
    }

    /**
     * Cancels the scope, which also stops stateJob and any reload that is still running.
     */
    fun dispose() {
        cancel()
    }
}
