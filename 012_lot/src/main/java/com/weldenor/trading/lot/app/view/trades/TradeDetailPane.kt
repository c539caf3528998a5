/*
 * Builds a scrollable detail view for one trade, with a header, a P&L curve, five KPI cards, and
 * side-by-side tables of executions and open positions. The init block assembles the whole layout
 * synchronously, using placeholder labels and empty table bodies. It then launches one coroutine
 * on the Default dispatcher, which has TradeRow compute unrealized P&L and then switches to the
 * JavaFX thread to fill the KPIs, the curve and both tables. The KPI labels, the table body boxes,
 * the curve view model and the current curve node are fields shared by the builder methods and the
 * update methods. dispose cancels the pane's coroutine scope.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.equity.EquityCurveData
import com.weldenor.trading.lot.app.plot.equity.EquityCurveNode
import com.weldenor.trading.lot.app.plot.equity.EquityCurveRenderer
import com.weldenor.trading.lot.app.plot.equity.EquityCurveViewModel
import com.weldenor.trading.lot.app.plot.equity.EquityDataPoint
import com.weldenor.trading.lot.app.plot.equity.EquityInteractionHandler
import com.weldenor.trading.lot.app.price.PriceManager
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.OpenPosition
import com.weldenor.trading.lot.business.pnl.toAllPositions
import com.weldenor.trading.lot.common.coroutine.catchWithLogging

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx

import org.tbee.javafx.scene.layout.MigPane

/**
 * Detail pane showing full trade details with KPIs, P&L curve, and executions/positions tables.
 */
class TradeDetailPane(
    private val trade: TradeDB
) : MigPane("fill, ins 0"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    /**
     * Source of every P&L and position figure shown here. The update methods read it only after
     * computeUnrealizedPnl has finished in the init coroutine.
     */
    private val tradeRow = TradeRow(trade)

    /* KPI Labels */
    private val kpiRealized = Label("+$0")
    /**
     * These label instances are placed into the KPI cards by createKpiCard, so the text that
     * updateKpis writes later shows up without rebuilding the cards. Until then they show the
     * placeholder values.
     */
    private val kpiUnrealized = Label("+$0")
    private val kpiTotal = Label("+$0")
    private val kpiExecutions = Label("0")
    private val kpiPositions = Label("0")

    /* P&L Curve */
    private val equityViewModel = EquityCurveViewModel(theme = ChartTheme())
    /**
     * Nullable because it is first built in createPnlCurveSection and later swapped out by
     * updatePnlCurve. Its parent is the only reference updatePnlCurve has to the chart container.
     */
    private var equityCurveNode: EquityCurveNode? = null

    /* Tables */
    private val executionsTableBody = VBox()
    /**
     * Both bodies are set as scroll pane content once, at construction. The update methods clear
     * them and refill their rows, so the scroll panes never need to be touched again.
     */
    private val positionsTableBody = VBox()

    /* Formatters */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
    /**
     * Used with dateTimeFormatter to render execution timestamps in the machine's zone, for
     * example an instant shown as 03.05.2024 14:30:00 local time.
     */
    private val zone = ZoneId.systemDefault()

    /**
     * The order of the add calls below fixes the vertical order of the sections.
     * createPnlCurveSection must run before the coroutine's updatePnlCurve, because updatePnlCurve
     * finds the chart container through the existing node's parent.
     */
    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/trades.css")
        styleClass.add("trades-pane")

        // Main container with scroll
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        }

        val contentBox = VBox().apply {
            styleClass.add("trades-content")
            spacing = 0.0
        }

        // Header Section
        contentBox.children.add(createHeaderSection())
        // P&L Curve Section
        contentBox.children.add(createPnlCurveSection())
        // KPI Strip
        contentBox.children.add(createKpiSection())
        // Tables Section (Executions links / Offene Positionen rechts)
        contentBox.children.add(createTablesSection())

        scrollPane.content = contentBox

        // With the outer MigPane set to "fill, ins 0", "grow, push" lets the scroll pane take the
        // pane's entire area.
        add(scrollPane, "grow, push")

        // Calculate unrealized P&L
        launch {
            // Runs on Dispatchers.Default, taken from the scope, so the P&L computation stays off
            // the JavaFX thread.
            computeUnrealizedPnl()
            // All node changes below must happen on the JavaFX application thread. Each update
            // reads tradeRow only after the computation above has completed.
            withContext(Dispatchers.JavaFx) {
                updateKpis()
                updatePnlCurve()
                updateExecutionsTable()
                updatePositionsTable()
            }
        }
    }

    private fun createHeaderSection(): Region {
        // The first column grows and takes the free width for the title. The second column is
        // sized to the status badge, which keeps the badge at the right edge.
        val headerBox = MigPane("ins 16 16 8 16", "[grow][]", "[]").apply {
            styleClass.add("detail-header-section")
        }

        // Left side: Trade name + subtitle
        val titleBox = VBox(4.0).apply {
            children.add(Label(trade.name).apply {
                styleClass.add("detail-title")
                style = "-fx-font-size: 18px; -fx-font-weight: bold;"
            })
            // A null strategy is interpolated as the text "null". A null account falls back to
            // "Kein Konto".
            children.add(Label("${trade.strategy?.name} · ${trade.account?.name ?: "Kein Konto"}").apply {
                styleClass.add("detail-subtitle")
                style = "-fx-font-size: 13px; -fx-text-fill: -fx-text-secondary;"
            })
        }
        headerBox.add(titleBox, "growx")

        // Right side: Status badge
        val statusLabel = Label(getStatusDisplayName(trade.state)).apply {
            styleClass.add("status-badge")
            // Derives a CSS class from the enum name; for example, ACTIVE gives "status-active".
            styleClass.add("status-${trade.state.name.lowercase()}")
            style = "-fx-padding: 4 12; -fx-background-radius: 12; -fx-font-size: 11px;"
        }
        headerBox.add(statusLabel, "aligny top")

        return headerBox
    }

    /**
     * The when expression covers all three TradeState values with no else branch. A new state
     * therefore has to be mapped here before this compiles.
     */
    private fun getStatusDisplayName(state: TradeState): String = when (state) {
        TradeState.PLANNED -> "Geplant"
        TradeState.ACTIVE -> "Aktiv"
        TradeState.ARCHIVED -> "Archiviert"
    }

    private fun createPnlCurveSection(): Region {
        val section = MigPane("ins 8 16 0 16", "[grow]", "[]").apply {
            styleClass.add("eq-section")
        }

        // Chart container with StackPane for proper sizing
        val chartBox = StackPane().apply {
            styleClass.add("eq-chart-container")
            // A fixed minimum and preferred height of 180 ensures the curve node gets a non-zero
            // area to draw in.
            minHeight = 180.0
            prefHeight = 180.0
        }

        // Create the curve node
        val renderer = EquityCurveRenderer.default(true)
        equityCurveNode = EquityCurveNode(
            renderer = renderer,
            stateComputer = { w, h -> equityViewModel.createState(w, h) },
            interactionHandler = EquityInteractionHandler(equityViewModel)
        )
        chartBox.children.add(equityCurveNode!!)

        section.add(chartBox, "growx")

        return section
    }

    private fun createKpiSection(): Region {
        // Five equal growing columns, one per KPI card added below.
        val kpiGrid = MigPane("ins 12 16 0 16", "[grow][grow][grow][grow][grow]", "[]").apply {
            styleClass.add("kpi-section")
        }

        // KPI Cards
        kpiGrid.add(createKpiCard("Realisiert", kpiRealized, "geschlossene Positionen"), "growx")
        kpiGrid.add(createKpiCard("Unrealisiert", kpiUnrealized, "offene Positionen"), "growx")
        kpiGrid.add(createKpiCard("Gesamt", kpiTotal, "Real + Unreal"), "growx")
        kpiGrid.add(createKpiCard("Executions", kpiExecutions, "Ausführungen"), "growx")
        kpiGrid.add(createKpiCard("Positionen", kpiPositions, "offen"), "growx")

        return kpiGrid
    }

    private fun createKpiCard(title: String, valueLabel: Label, subtitle: String): VBox {
        return VBox(2.0).apply {
            styleClass.add("kpi-card")
            padding = javafx.geometry.Insets(12.0, 14.0, 12.0, 14.0)

            children.add(Label(title).apply { styleClass.add("kpi-label") })
            // valueLabel is the shared field instance, which is why updateKpis can change the
            // card's value by setting its text.
            children.add(valueLabel.apply { styleClass.add("kpi-value") })
            children.add(Label(subtitle).apply { styleClass.add("kpi-sub") })
        }
    }

    private fun createTablesSection(): Region {
        // Two equal filling columns hold the executions panel on the left and the positions panel
        // on the right.
        val tablesGrid = MigPane("ins 16, fill", "[grow,fill][grow,fill]", "[grow]").apply {
            styleClass.add("tables-section")
        }

        // Left: Ausgeführte Executions
        val executionsPanel = createExecutionsPanel()
        tablesGrid.add(executionsPanel, "grow")

        // Right: Offene Positionen
        val positionsPanel = createPositionsPanel()
        tablesGrid.add(positionsPanel, "grow")

        return tablesGrid
    }

    private fun createExecutionsPanel(): Region {
        val panel = VBox(8.0).apply {
            styleClass.add("table-panel")
            padding = Insets(0.0, 8.0, 0.0, 0.0)
        }

        // Title
        panel.children.add(Label("Ausgeführte Executions").apply {
            styleClass.add("table-panel-title")
            style = "-fx-font-size: 14px; -fx-font-weight: 600;"
        })

        // Header row
        panel.children.add(createExecutionsHeaderRow())

        // Scrollable table body
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            prefHeight = 250.0
            maxHeight = 400.0
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = executionsTableBody
            styleClass.add("table-scroll")
        }
        panel.children.add(scrollPane)
        // Lets the table scroll pane take the panel's spare height. maxHeight caps it at 400.
        VBox.setVgrow(scrollPane, Priority.ALWAYS)

        return panel
    }

    private fun createExecutionsHeaderRow(): HBox {
        return HBox().apply {
            styleClass.add("table-header-row")

            children.add(tableHeaderCell("Datum/Zeit", 140.0))
            children.add(tableHeaderCell("Symbol", 80.0))
            children.add(tableHeaderCell("Menge", 70.0, rightAlign = true))
            children.add(tableHeaderCell("Preis", 80.0, rightAlign = true))
            children.add(tableHeaderCell("Komm.", 60.0, rightAlign = true))
        }
    }

    private fun createPositionsPanel(): Region {
        val panel = VBox(8.0).apply {
            styleClass.add("table-panel")
            padding = Insets(0.0, 0.0, 0.0, 8.0)
        }

        // Title
        panel.children.add(Label("Offene Positionen").apply {
            styleClass.add("table-panel-title")
            style = "-fx-font-size: 14px; -fx-font-weight: 600;"
        })

        // Header row
        panel.children.add(createPositionsHeaderRow())

        // Scrollable table body
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            prefHeight = 250.0
            maxHeight = 400.0
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = positionsTableBody
            styleClass.add("table-scroll")
        }
        panel.children.add(scrollPane)
        VBox.setVgrow(scrollPane, Priority.ALWAYS)

        return panel
    }

    private fun createPositionsHeaderRow(): HBox {
        return HBox().apply {
            styleClass.add("table-header-row")

            children.add(tableHeaderCell("Symbol", 100.0, grow = true))
            children.add(tableHeaderCell("Position", 80.0, rightAlign = true))
            children.add(tableHeaderCell("Ø Preis", 80.0, rightAlign = true))
            children.add(tableHeaderCell("Akt. Preis", 80.0, rightAlign = true))
            children.add(tableHeaderCell("Unreal P&L", 90.0, rightAlign = true))
        }
    }

    /**
     * Non-growing cells are pinned with prefWidth equal to minW. A growing cell may stretch
     * without limit. The row builders use the same widths, for example 140 for the date column, so
     * header and body columns line up.
     */
    private fun tableHeaderCell(
        text: String,
        minW: Double,
        rightAlign: Boolean = false,
        grow: Boolean = false
    ): Label {
        return Label(text).apply {
            styleClass.add("table-header-cell")
            minWidth = minW
            if (grow) {
                maxWidth = Double.MAX_VALUE
                HBox.setHgrow(this, Priority.ALWAYS)
            } else {
                prefWidth = minW
            }
            if (rightAlign) alignment = Pos.CENTER_RIGHT
        }
    }

    /**
     * Suspends on the caller's dispatcher, which is Default when called from init, until TradeRow
     * has finished.
     */
    private suspend fun computeUnrealizedPnl() {
        tradeRow.computeUnrealizedPnl()
    }

    /**
     * Before adding the current P&L class, all three classes are removed. This keeps exactly one
     * on each label, even if this method is called again.
     */
    private fun updateKpis() {
        // Format P&L with proper sign convention (+/-)
        kpiRealized.text = formatPnl(tradeRow.realizedPnl)
        kpiRealized.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
        kpiRealized.styleClass.add(pnlStyleClass(tradeRow.realizedPnl))

        kpiUnrealized.text = formatPnl(tradeRow.unrealizedPnl)
        kpiUnrealized.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
        kpiUnrealized.styleClass.add(pnlStyleClass(tradeRow.unrealizedPnl))

        kpiTotal.text = formatPnl(tradeRow.totalPnl)
        kpiTotal.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
        kpiTotal.styleClass.add(pnlStyleClass(tradeRow.totalPnl))

        kpiExecutions.text = trade.executions.size.toString()

        // Counts symbols whose net position is not zero. For example, {AAPL: 10, MSFT: 0} gives 1.
        val openPositions = tradeRow.positionBySymbol.count { it.value != XBigNum.ZERO }
        kpiPositions.text = openPositions.toString()
    }

    /**
     * The renderer is fixed when a node is built, so the data is pushed to the view model and then
     * the node itself is replaced. If the current node has no StackPane parent, only the view
     * model data changes.
     */
    private fun updatePnlCurve() {
        val equityData = createPnlCurveData()
        equityViewModel.updateData(equityData)

        // Recreate the node with updated renderer
        val renderer = EquityCurveRenderer.default(equityData.isPositive)
        val parent = equityCurveNode?.parent
        if (parent is StackPane) {
            parent.children.removeIf { it is EquityCurveNode }
            val newNode = EquityCurveNode(
                renderer = renderer,
                stateComputer = { w, h -> equityViewModel.createState(w, h) },
                interactionHandler = EquityInteractionHandler(equityViewModel)
            )
            equityCurveNode = newNode
            // Index 0 makes the new node the first child of the StackPane, so it is painted
            // beneath any other children.
            parent.children.add(0, newNode) // Add at bottom for proper layering
        }
    }

    /**
     * Produces one point per execution in time order, followed by an optional point for the
     * current time. Each point is recomputed from the full prefix of executions, so the work grows
     * with the square of the execution count.
     */
    private fun createPnlCurveData(): EquityCurveData {
        val sortedExecutions = trade.executions.sortedBy { it.timestamp }

        // With no executions, the empty curve is returned. No trailing current point is added in
        // that case, even when positions are open.
        if (sortedExecutions.isEmpty()) return EquityCurveData.EMPTY

        val points = mutableListOf<EquityDataPoint>()

        // Calculate P&L over time
        for (i in sortedExecutions.indices) {
            // A view of executions 0 through i. For i = 1 that is the first two executions.
            val execsSoFar = sortedExecutions.subList(0, i + 1)
            val positions = execsSoFar.toAllPositions()
            // Realized P&L net of all commissions so far. For example, if toAllPositions reports
            // realized 100 and commissions 2 after a round trip, the point value is 98.0.
            val realizedSoFar = (positions.realizedPnl - positions.totalCommissions).toDouble()

            points.add(
                EquityDataPoint(
                    timestamp = sortedExecutions[i].timestamp.epochSeconds,
                    value = realizedSoFar
                )
            )
        }

        // Add current unrealized point
        if (!tradeRow.isFlat) {
            // The trailing point is stamped with the current wall-clock time. Its value is
            // tradeRow's realized plus unrealized P&L.
            val now = Clock.System.now().epochSeconds
            val totalPnl = (tradeRow.realizedPnl + tradeRow.unrealizedPnl).toDouble()
            points.add(EquityDataPoint(timestamp = now, value = totalPnl))
        }

        // The currency passed to the curve is always "USD", whatever the trade's instruments are.
        return EquityCurveData(points, currency = "USD")
    }

    private fun updateExecutionsTable() {
        executionsTableBody.children.clear()

        // Newest executions are listed first. The sort creates a new list, leaving
        // trade.executions untouched.
        val executions = trade.executions.sortedByDescending { it.timestamp }
        for (exec in executions) {
            executionsTableBody.children.add(createExecutionRow(exec))
        }

        // Checked after the loop, so the placeholder appears only when there are no rows.
        if (executions.isEmpty()) {
            executionsTableBody.children.add(Label("Keine Executions").apply {
                styleClass.add("empty-message")
                style = "-fx-text-fill: -fx-text-secondary; -fx-padding: 20;"
            })
        }
    }

    private fun createExecutionRow(exec: ExecutionDB): HBox {
        return HBox().apply {
            styleClass.add("table-row")
            alignment = Pos.CENTER_LEFT

            // Date/Time
            val dateTime = Instant.ofEpochSecond(exec.timestamp.epochSeconds)
                .atZone(zone)
                .format(dateTimeFormatter)
            children.add(Label(dateTime).apply {
                styleClass.add("table-cell")
                prefWidth = 140.0
                style = "-fx-font-size: 11px;"
            })

            // Symbol
            children.add(Label(exec.symbol).apply {
                styleClass.add("table-cell")
                styleClass.add("mono")
                prefWidth = 80.0
            })

            // Size (signed)
            val sizeStr = if (exec.size > XBigNum.ZERO) "+${exec.size}" else "${exec.size}"
            // Only strictly positive sizes get a "+" and the positive class. A zero size goes to
            // the else branch, so it gets no sign and the negative class.
            children.add(Label(sizeStr).apply {
                styleClass.add("table-cell")
                styleClass.add(if (exec.size > XBigNum.ZERO) "pnl-positive" else "pnl-negative")
                prefWidth = 70.0
                alignment = Pos.CENTER_RIGHT
            })

            // Price
            children.add(Label(exec.price?.toString() ?: "–").apply {
                styleClass.add("table-cell")
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })

            // Commission
            children.add(Label(exec.commission?.toString() ?: "–").apply {
                styleClass.add("table-cell")
                prefWidth = 60.0
                alignment = Pos.CENTER_RIGHT
            })
        }
    }

    private fun updatePositionsTable() {
        positionsTableBody.children.clear()

        for ((symbol, positions) in tradeRow.openPositionsBySymbol) {
            // The latest snapshot price is looked up once per symbol and shared by all of that
            // symbol's rows. Without a snapshot it is null, and the price and P&L cells show a
            // dash.
            val currentPrice = PriceManager.getLatestSnapshot(symbol)?.price
            // The symbol text appears only on the first row of each symbol's group. Later rows
            // leave that cell blank.
            positions.forEachIndexed { index, pos ->
                positionsTableBody.children.add(
                    createPositionRow(symbol, pos, currentPrice, showSymbol = index == 0)
                )
            }
        }

        // Checks the open-positions map itself, so a symbol with an empty list suppresses the
        // message but adds no rows.
        if (tradeRow.openPositionsBySymbol.isEmpty()) {
            positionsTableBody.children.add(Label("Keine offenen Positionen").apply {
                styleClass.add("empty-message")
                style = "-fx-text-fill: -fx-text-secondary; -fx-padding: 20;"
            })
        }
    }

    private fun createPositionRow(
        symbol: String,
        pos: OpenPosition,
        currentPrice: XBigNum?,
        showSymbol: Boolean
    ): HBox {
        val quantity = pos.quantity
        val avgPrice = pos.entryPrice
        val multiplier = pos.multiplier
        // The formula is quantity × (current − entry) × multiplier, and a negative quantity
        // handles short positions. For example, -2 × (48 − 50) × 100 gives +400.
        val unrealizedPnl = currentPrice?.let {
            quantity * (it - avgPrice) * multiplier
        }

        return HBox().apply {
            styleClass.add("table-row")
            alignment = Pos.CENTER_LEFT

            // Symbol (only show once per group)
            children.add(Label(if (showSymbol) symbol else "").apply {
                styleClass.add("table-cell")
                styleClass.add("mono")
                minWidth = 100.0
                maxWidth = Double.MAX_VALUE
                HBox.setHgrow(this, Priority.ALWAYS)
            })

            // Position Size (signed)
            val sizeStr = if (quantity > XBigNum.ZERO) "+${quantity}" else "$quantity"
            children.add(Label(sizeStr).apply {
                styleClass.add("table-cell")
                styleClass.add(if (quantity > XBigNum.ZERO) "pnl-positive" else "pnl-negative")
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })

            // Avg Price
            children.add(Label(String.format("%.2f", avgPrice.toDouble())).apply {
                styleClass.add("table-cell")
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })

            // Current Price
            children.add(Label(currentPrice?.let { String.format("%.2f", it.toDouble()) } ?: "–").apply {
                styleClass.add("table-cell")
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })

            // Unrealized P&L
            children.add(Label(unrealizedPnl?.let { formatPnl(it) } ?: "–").apply {
                styleClass.add("table-cell")
                unrealizedPnl?.let { styleClass.add(pnlStyleClass(it)) }
                prefWidth = 90.0
                alignment = Pos.CENTER_RIGHT
            })
        }
    }

    /**
     * Format P&L with proper sign convention:
     * - Positive values and zero: +123.45 / +0.00
     * - Negative values: -123.45
     */
    private fun formatPnl(value: XBigNum): String {
        // The value is rounded through Double. For example, 123.456 becomes "+123.46", and zero
        // becomes "+0.00". A small negative value such as -0.004 formats as "-0.00" and is
        // returned unchanged.
        val formatted = String.format("%.2f", value.toDouble())
        return if (value >= XBigNum.ZERO) {
            "+$formatted"
        } else {
            formatted // Already includes "-"
        }
    }

    /**
     * Zero maps to "pnl-neutral". This is used for the KPI labels and for the P&L cell of each
     * position.
     */
    private fun pnlStyleClass(value: XBigNum): String = when {
        value > XBigNum.ZERO -> "pnl-positive"
        value < XBigNum.ZERO -> "pnl-negative"
        else -> "pnl-neutral"
    }

    /**
     * Cancels the scope's SupervisorJob, which cancels the init coroutine if it is still running.
     * Any later launch in this scope would not run.
     */
    override fun dispose() {
        cancel()
    }
}
