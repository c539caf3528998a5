/*
 * Builds a scrollable, read-mostly detail view of whatever is selected in the order table,
 * rebuilding one VBox from scratch on every update call. The selection picks one of several
 * layouts: empty hint, single order, multi-leg combo, OCA group, lone combo leg, or a
 * multi-selection summary. Order layouts start a coroutine that loads a price increment into
 * currentPriceIncrement, and the price fields read it lazily to learn their tick size. Committed
 * edits never change the order in place; they pass the tree and a modified copy of the order to
 * onReplace. update cancels the running icon and tick jobs and resets the shared tick state before
 * clearing, so work from an earlier selection cannot leak into the new one.
 */
package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.util.coroutine.fx

import java.util.concurrent.CancellationException

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.TextArea
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Detail panel showing details of selected orders or order trees.
 *
 * For single orders: editable fields for Qty, Price, Stop/Limit
 * For multi-contract orders: read-only leg display
 */
class OrderDetailPanel(
    private val scope: CoroutineScope,
    private val onReplace: (OrderTree.Single, Order) -> Unit = { _, _ -> },
) : ScrollPane() {

    // Sole child of the ScrollPane; every add helper appends here, so the order of calls decides
    // the top-to-bottom layout.
    private val content = VBox(8.0).apply {
        padding = Insets(12.0)
        prefWidth = 260.0
    }

    // Reused across updates rather than recreated; its text is bound to orderText, so it follows
    // that binding instead of being set once.
    private val emptyLabel = Label().apply {
        textProperty().bind(orderText("order.detail.empty"))
        style = "-fx-text-fill: #9ca3af; -fx-font-style: italic;"
    }

    // Both jobs are kept only so update can cancel them; otherwise an icon fetch or tick lookup
    // for a previous selection could finish after the panel shows a different order.
    private var iconJob: Job? = null
    private var tickSizeJob: Job? = null
    // Stays null until the tick lookup completes, and also when there is no underlying, no
    // catalog, or the lookup fails; the minTickProvider lambdas read this field each time they are
    // called, not once when the field is built.
    private var currentPriceIncrement: com.weldenor.trading.common.contract.PriceIncrement? = null

    // Fitting to width with no horizontal bar lets the wrapping labels wrap at the panel's width;
    // the panel starts in the empty state.
    init {
        isFitToWidth = true
        hbarPolicy = ScrollBarPolicy.NEVER
        vbarPolicy = ScrollBarPolicy.AS_NEEDED
        setContent(content)
        showEmpty()
    }

    /**
     * Updates the detail panel with the selected nodes from the order table.
     */
    fun update(nodes: List<OrderNode>) {
        // Cancelling must happen before the clear and before new jobs are launched, because the
        // new layout reassigns both job fields.
        iconJob?.cancel()
        tickSizeJob?.cancel()
        // Reset so price fields of the new selection never use the increment of the previously
        // selected underlying while their own lookup is still running.
        currentPriceIncrement = null
        content.children.clear()

        // For example, two nodes of which one is an order go to showMultiple, and a single node
        // goes to showSingle whatever kind it is.
        when {
            nodes.isEmpty() -> showEmpty()
            nodes.size == 1 -> showSingle(nodes.single())
            else -> showMultiple(nodes)
        }
    }

    private fun showEmpty() {
        content.children += emptyLabel
    }

    private fun showSingle(node: OrderNode) {
        val tree = node.orderTree

        // Branch order matters: a Single with more than one leg must be caught before the generic
        // Single case, which requires exactly one leg. A node without a tree shows the leg view
        // only if it is an order row; any other tree type falls back to the empty hint.
        when {
            tree is OrderTree.Single && tree.order.legs.size > 1 -> showComboOrder(node, tree)
            tree is OrderTree.Single -> showSingleOrder(node, tree)
            tree is OrderTree.OcaGroup -> showOcaGroup(tree)
            !node.isOrder && node.orderTree == null -> showEmpty()
            node.isOrder && node.orderTree == null -> showLeg(node)
            else -> showEmpty()
        }
    }

    private fun showMultiple(nodes: List<OrderNode>) {
        addSection("order.detail.selection.section")
        // Counts selected rows and, separately, the rows that are orders; for example, four rows
        // with three orders pass 4 and 3 to the format string.
        val orderCount = nodes.count { it.isOrder }
        addRow("order.detail.selected.label", orderFormat("order.detail.selected.value", nodes.size, orderCount))

        // Nodes without a tree are dropped, so the text notation appears only when at least one
        // selected row carries an order tree.
        val trees = nodes.mapNotNull { it.orderTree }
        if (trees.isNotEmpty()) {
            addSeparator()
            addTextNotation(trees)
        }
    }

    private fun showSingleOrder(node: OrderNode, tree: OrderTree.Single) {
        val order = tree.order
        // single() requires exactly one leg, which showSingle guarantees by sending multi-leg
        // orders to showComboOrder.
        val contract = order.legs.single().contract
        // Inactive orders still get the same fields, but they are built as non-editable.
        val canEdit = !node.isInactive

        // start PriceIncrement lookup for tick size
        val underlying = node.underlying
        // The lookup runs only when the node has an underlying; if the catalog is null the result
        // is null, and the price fields then get no tick.
        if (underlying != null) {
            tickSizeJob = scope.launch {
                try {
                    currentPriceIncrement = ConnectionManager.catalog?.getTickSize(underlying)
                } catch (e: Exception) {
                    // The cancellation from update is expected and not logged; any other failure
                    // is logged and leaves currentPriceIncrement null.
                    if (e !is CancellationException) {
                        logger.warn(e) { "Tick-Size konnte nicht geladen werden" }
                    }
                }
            }
        }

        // header
        addContractHeader(node, contract)
        addSeparator()

        // order parameters
        addSection("order.detail.order.section")
        addRow("order.detail.type.label", formatOrderTypeName(order.orderType))

        // editable fields for limit/stop prices
        when (val t = order.orderType) {
            is OrderType.Limit -> {
                // The tick is computed from the limit price shown when the view was built, not
                // from the value being typed; a commit copies the order with only the order type
                // replaced.
                content.children += EditableField(
                    label = orderString("order.detail.limit.label"),
                    initialValue = t.limitPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.limitPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.Limit(newVal.toXBigNum()))) },
                )
            }
            is OrderType.Stop -> {
                content.children += EditableField(
                    label = orderString("order.detail.stop.label"),
                    initialValue = t.stopPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.stopPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.Stop(newVal.toXBigNum()))) },
                )
            }
            is OrderType.StopLimit -> {
                // Each of the two fields rebuilds the full StopLimit and keeps the other price as
                // it was when the view was built.
                content.children += EditableField(
                    label = orderString("order.detail.stop.label"),
                    initialValue = t.stopPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.stopPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.StopLimit(newVal.toXBigNum(), t.limitPrice))) },
                )
                content.children += EditableField(
                    label = orderString("order.detail.limit.label"),
                    initialValue = t.limitPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.limitPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.StopLimit(t.stopPrice, newVal.toXBigNum()))) },
                )
            }
            is OrderType.Market -> { /* no price parameters */ }
            is OrderType.Custom -> addRow("", t.toString())
        }

        // quantity (editable)
        content.children += EditableField(
            label = orderString("order.detail.quantity.label"),
            initialValue = order.quantity.toString(),
            editable = canEdit,
            minTickProvider = { XBigNum.ONE },
            onCommit = { newVal -> onReplace(tree, order.copy(quantity = newVal.toXBigNum())) },
        )

        // Time in force is shown read-only; only prices and quantity can be edited here.
        addRow("order.detail.tif.label", formatTif(order.tif))

        // The trading-hours row appears only when the order's trading hours differ from RTH.
        if (order.tradingHours != com.weldenor.trading.common.contract.TradingHours.RTH) {
            addRow("order.detail.tradingHours.label", order.tradingHours.name)
        }

        // The exchange row is added only when an exchange is set.
        if (order.exchange != null) {
            addRow("order.detail.exchange.label", order.exchange ?: "–")
        }

        if (order.algoStrategy != null) {
            addRow("order.detail.algo.label", order.algoStrategy.toString())
        }

        // conditions
        if (order.conditions.isNotEmpty()) {
            addSeparator()
            addSection("order.detail.conditions.section")
            for (condition in order.conditions) {
                addRow("", formatCondition(condition))
            }
        }

        // status
        addSeparator()
        addSection("order.detail.status.section")
        // The status is read once when the view is built and is not bound, so a later status
        // change shows only after the next update.
        addRow("order.detail.status.label", node.status.get())

        val brokerId = node.brokerId
        // A broker id that is null or empty is hidden rather than shown blank.
        if (!brokerId.isNullOrEmpty()) {
            addRow("order.detail.brokerId.label", brokerId)
        }

        // The reference row is shown only for a non-empty reference; the combo layout has no such
        // row.
        val ref = node.ref.get()
        if (ref.isNotEmpty()) {
            addRow("order.detail.ref.label", ref)
        }

        addSeparator()
        addTextNotation(listOf(tree))
    }

    // Follows the single-order layout, but the header has no contract, a list of legs comes first,
    // and the trading-hours, exchange, algo and reference rows are left out.
    private fun showComboOrder(node: OrderNode, tree: OrderTree.Single) {
        val order = tree.order
        val canEdit = !node.isInactive

        // start PriceIncrement lookup for tick size
        val underlying = node.underlying
        if (underlying != null) {
            tickSizeJob = scope.launch {
                try {
                    currentPriceIncrement = ConnectionManager.catalog?.getTickSize(underlying)
                } catch (e: Exception) {
                    if (e !is CancellationException) {
                        logger.warn(e) { "Tick-Size konnte nicht geladen werden" }
                    }
                }
            }
        }

        // header
        addContractHeader(node, null)
        addSeparator()

        // legs
        addSection("order.detail.legs.section")
        for (leg in order.legs) {
            // Positive quantities get an explicit "+", while negative ones keep the minus sign
            // from their own text; for example, 2 shows as "+2 SYM" and -1 as "-1 SYM". Zero gets
            // no sign.
            val dirStr = if (leg.quantity > 0) "+" else ""
            val contract = leg.contract
            // Option legs show right, strike and expiration instead of the symbol; every other
            // contract type shows only the symbol.
            val desc = when (contract) {
                is com.weldenor.trading.common.contract.Option -> "$dirStr${leg.quantity} ${contract.right.name} ${contract.strike} ${contract.expiration}"
                else -> "$dirStr${leg.quantity} ${contract.symbol}"
            }
            addRow("", desc)
        }

        addSeparator()

        // order parameters
        addSection("order.detail.order.section")
        addRow("order.detail.type.label", formatOrderTypeName(order.orderType))

        when (val t = order.orderType) {
            is OrderType.Limit -> {
                content.children += EditableField(
                    label = orderString("order.detail.limit.label"),
                    initialValue = t.limitPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.limitPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.Limit(newVal.toXBigNum()))) },
                )
            }
            is OrderType.Stop -> {
                content.children += EditableField(
                    label = orderString("order.detail.stop.label"),
                    initialValue = t.stopPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.stopPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.Stop(newVal.toXBigNum()))) },
                )
            }
            is OrderType.StopLimit -> {
                content.children += EditableField(
                    label = orderString("order.detail.stop.label"),
                    initialValue = t.stopPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.stopPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.StopLimit(newVal.toXBigNum(), t.limitPrice))) },
                )
                content.children += EditableField(
                    label = orderString("order.detail.limit.label"),
                    initialValue = t.limitPrice.toString(),
                    editable = canEdit,
                    minTickProvider = { currentPriceIncrement?.let { pi -> getTickForPrice(pi, t.limitPrice) } },
                    onCommit = { newVal -> onReplace(tree, order.copy(orderType = OrderType.StopLimit(t.stopPrice, newVal.toXBigNum()))) },
                )
            }
            is OrderType.Market -> { /* no price parameters */ }
            is OrderType.Custom -> addRow("", t.toString())
        }

        // The quantity field always steps in whole units, whatever the instrument's price
        // increment.
        content.children += EditableField(
            label = orderString("order.detail.quantity.label"),
            initialValue = order.quantity.toString(),
            editable = canEdit,
            minTickProvider = { XBigNum.ONE },
            onCommit = { newVal -> onReplace(tree, order.copy(quantity = newVal.toXBigNum())) },
        )

        addRow("order.detail.tif.label", formatTif(order.tif))

        if (order.conditions.isNotEmpty()) {
            addSeparator()
            addSection("order.detail.conditions.section")
            for (condition in order.conditions) {
                addRow("", formatCondition(condition))
            }
        }

        addSeparator()
        addSection("order.detail.status.section")
        addRow("order.detail.status.label", node.status.get())

        val brokerId2 = node.brokerId
        if (!brokerId2.isNullOrEmpty()) {
            addRow("order.detail.brokerId.label", brokerId2)
        }

        addSeparator()
        addTextNotation(listOf(tree))
    }

    // The name row is skipped for a blank name; the member count covers only the group's direct
    // children.
    private fun showOcaGroup(tree: OrderTree.OcaGroup) {
        addSection("order.detail.ocaGroup.section")
        if (tree.name.isNotBlank()) {
            addRow("order.detail.name.label", tree.name)
        }
        addRow("order.detail.members.label", tree.children.size.toString())

        addSeparator()
        addTextNotation(listOf(tree))
    }

    // Used for an order row that has no tree of its own. Each field comes from the node's string
    // properties and appears only when non-empty, and the view ends with a hint instead of text
    // notation.
    private fun showLeg(node: OrderNode) {
        addSection("order.detail.comboLeg.section")
        addRow("order.detail.quantity.label", node.qty.get())
        node.ticker.get().let { if (it.isNotEmpty()) addRow("order.detail.ticker.label", it) }
        node.right.get().let { if (it.isNotEmpty()) addRow("order.detail.right.label", it) }
        node.strike.get().let { if (it.isNotEmpty()) addRow("order.detail.strike.label", it) }
        node.expiration.get().let { if (it.isNotEmpty()) addRow("order.detail.expiration.label", it) }

        addSeparator()
        content.children += Label(orderString("order.detail.comboLeg.hint")).apply {
            style = "-fx-text-fill: #9ca3af; -fx-font-style: italic; -fx-font-size: 11px;"
            isWrapText = true
        }
    }

    private fun addContractHeader(node: OrderNode, contract: Contract?) {
        val ticker = node.ticker.get()
        // The icon view is added empty and filled in later, possibly after the header is already
        // visible.
        val iconView = ImageView().apply {
            fitWidth = 24.0; fitHeight = 24.0; isPreserveRatio = true
        }
        val tickerLabel = Label(ticker).apply {
            style = "-fx-font-size: 16px; -fx-font-weight: bold;"
        }
        val header = HBox(6.0, iconView, tickerLabel).apply {
            alignment = Pos.CENTER_LEFT
        }
        content.children += header

        val underlying = node.underlying
        if (underlying != null) {
            // Index and future icons are set at once, while stock icons load in a coroutine and
            // are set through fx. Any other underlying type leaves the icon blank.
            when (underlying) {
                is Index -> iconView.image = AssetIconProvider.getIndexIcon(underlying)
                is Future -> iconView.image = AssetIconProvider.getFutureIcon(underlying.family)
                is Stock -> {
                    // Stored in iconJob so a later update can cancel the load before it writes
                    // into a view that is no longer shown.
                    iconJob = scope.launch {
                        val equityIcon = AssetIconProvider.getEquityIcon(underlying)
                        fx { iconView.image = equityIcon }
                    }
                }
            }
        }

        val right = node.right.get()
        val strike = node.strike.get()
        val exp = node.expiration.get()
        // Option rows show right, strike and expiration joined with a middle dot. Otherwise a
        // contract-type line appears only for stock, index or future; combos pass null and get no
        // subtitle.
        if (right.isNotEmpty()) {
            content.children += Label("$right $strike \u00b7 $exp").apply {
                style = "-fx-text-fill: #6b7280; -fx-font-size: 12px;"
            }
        } else if (contract != null) {
            val typeName = when (contract) {
                is Stock -> orderString("order.detail.contractType.stock")
                is Index -> orderString("order.detail.contractType.index")
                is Future -> orderString("order.detail.contractType.future")
                else -> ""
            }
            if (typeName.isNotEmpty()) {
                content.children += Label(typeName).apply {
                    style = "-fx-text-fill: #6b7280; -fx-font-size: 12px;"
                }
            }
        }
    }

    // Top padding separates each section heading from the rows above it.
    private fun addSection(sectionKey: String) {
        content.children += Label(orderString(sectionKey)).apply {
            style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #374151;"
            padding = Insets(4.0, 0.0, 0.0, 0.0)
        }
    }

    // An empty key gives a single wrapping value label with no caption. Otherwise the caption's
    // minimum width of 75 keeps the values in successive rows lined up.
    private fun addRow(labelKey: String, value: String) {
        if (labelKey.isEmpty()) {
            content.children += Label(value).apply {
                style = "-fx-font-size: 12px;"
                isWrapText = true
            }
        } else {
            val row = HBox(8.0,
                Label(orderString(labelKey)).apply {
                    style = "-fx-font-size: 11px; -fx-text-fill: #6b7280;"
                    minWidth = 75.0
                },
                Label(value).apply {
                    style = "-fx-font-size: 12px;"
                    isWrapText = true
                },
            )
            content.children += row
        }
    }

    private fun addSeparator() {
        content.children += Separator().apply {
            padding = Insets(2.0, 0.0, 2.0, 0.0)
        }
    }

    // One tree is formatted directly, while several are first wrapped in an OrderTree.Group so
    // they come out as one text.
    private fun addTextNotation(trees: List<OrderTree>) {
        addSection("order.detail.textNotation.section")

        val formatted = if (trees.size == 1) {
            OrderTextFormat.format(trees.single())
        } else {
            OrderTextFormat.format(OrderTree.Group(trees))
        }

        content.children += TextArea(formatted).apply {
            isEditable = false
            isWrapText = false
            // The height is the line count plus one, capped at 10 rows; for example, 3 lines give
            // 4 rows and 20 lines give 10 rows with the rest scrolling.
            prefRowCount = minOf(formatted.lines().size + 1, 10)
            style = "-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 11px;"
        }
    }

    // ================================================================
    // FORMATTING
    // ================================================================

    private fun formatTif(tif: TimeInForce): String = when (tif) {
        // DAY, GTC and IOC print their fixed codes, GTD goes through the localized format with its
        // end value, and anything else falls back to toString.
        TimeInForce.DAY -> "DAY"
        TimeInForce.GTC -> "GTC"
        TimeInForce.IOC -> "IOC"
        is TimeInForce.GTD -> orderFormat("order.detail.tif.gtd", tif.until.toString())
        else -> tif.toString()
    }

    // Price conditions append the watched contract's symbol in parentheses when one is set; time
    // conditions pass the instant through formatInstant. Unknown kinds fall back to toString.
    private fun formatCondition(condition: OrderCondition): String = when (condition) {
        is OrderCondition.TimeAfter -> orderFormat("order.detail.condition.timeAfter", formatInstant(condition.instant))
        is OrderCondition.TimeBefore -> orderFormat("order.detail.condition.timeBefore", formatInstant(condition.instant))
        is OrderCondition.PriceAbove -> {
            val base = orderFormat("order.detail.condition.priceAbove", condition.price.toString())
            val contractSuffix = condition.contract?.let { " (${it.symbol})" } ?: ""
            base + contractSuffix
        }
        is OrderCondition.PriceBelow -> {
            val base = orderFormat("order.detail.condition.priceBelow", condition.price.toString())
            val contractSuffix = condition.contract?.let { " (${it.symbol})" } ?: ""
            base + contractSuffix
        }
        else -> condition.toString()
    }

    // Replaces the ISO "T" separator with a space and drops a trailing "Z", so a UTC instant reads
    // as plain date and time.
    private fun formatInstant(instant: kotlin.time.Instant): String =
        instant.toString().replace("T", " ").removeSuffix("Z")

    // Short codes for the four standard types; a custom type shows its own text.
    private fun formatOrderTypeName(orderType: OrderType): String = when (orderType) {
        is OrderType.Market -> "MKT"
        is OrderType.Limit -> "LMT"
        is OrderType.Stop -> "STP"
        is OrderType.StopLimit -> "STP LMT"
        is OrderType.Custom -> orderType.toString()
    }

    /** Computes the minimum price change (tick) at a given price level. */
    private fun getTickForPrice(pi: com.weldenor.trading.common.contract.PriceIncrement, price: XBigNum): XBigNum {
        // Snaps the price onto the increment's grid, then takes the ceiling of a point 0.0001
        // above it to reach the next grid step up. The gap between the two is the tick at that
        // price level; for example, with a 0.05 grid at 10.00, ceil(10.0001) gives 10.05 and the
        // tick is 0.05.
        val rounded = pi.round(price)
        val nextUp = pi.ceil(rounded + 0.0001.toXBigNum())
        return nextUp - rounded
    }
}
