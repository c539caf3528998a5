/*
 * Builds the detail window for one trade. It shows a header with the trade's name, accounts and
 * status badge, then a vertical split: an equity curve above a content area with five KPI cards
 * and a 2×2 grid of tables (executions, open positions, closed positions, open orders). Live
 * figures come from `TradePaneController.state`, which the KPI labels, the open-positions list and
 * the closed-positions list observe as flows. The executions and open-orders tables are filled
 * once from the `TradeDB` when the pane is built. The pane is its own coroutine scope, and the
 * controller is handed the same job, so `dispose` stops both the pane's collectors and the work
 * that runs under that job.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSplitPane
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addVBox
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.javafx.dsl.setInitialFirstItemSize
import com.weldenor.trading.lot.app.javafx.dsl.vBox
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat
import com.weldenor.trading.lot.app.javafx.pnl.pnlCell
import com.weldenor.trading.lot.app.plot.equity.EquityCurveNode
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.bindPnl
import com.weldenor.trading.lot.app.view.helper.bindPnlQualityMarker
import com.weldenor.trading.lot.app.view.helper.pnlVisibleFlow
import com.weldenor.trading.lot.app.view.trades.i18nText
import com.weldenor.trading.lot.app.view.trades.statusDisplayKey
import com.weldenor.trading.lot.app.view.trades.tradesString
import com.weldenor.trading.lot.app.view.trades.tradesText
import com.weldenor.trading.lot.app.view.window.addLotHeaderBar
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toObservableList
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.scene.control.Label
import javafx.scene.control.SplitPane
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import org.tbee.javafx.scene.layout.MigPane

/**
 * Root pane for a single trade. It lays out as one growing column with an auto-height first row
 * and a second row that grows and fills. The pane is also a `CoroutineScope` on
 * `Dispatchers.Default` with a `SupervisorJob`, so one failing child coroutine does not cancel its
 * siblings, and errors go to the logging handler. Because work runs off the FX thread, any change
 * to a JavaFX list must be posted with `Platform.runLater`.
 */
class TradePane(
    private val trade: TradeDB
) : MigPane("fill, ins 0", "[grow,fill]", "[][grow,fill]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {

    /**
     * Gives the controller this pane's own `SupervisorJob`, so cancelling the pane in `dispose`
     * also cancels work under that job. The `!!` holds because the scope above is always built
     * with a job in its context.
     */
    private val ctrl = TradePaneController(trade, coroutineContext[Job]!!)
    internal val state = ctrl.state

    init {
        // The stylesheet supplies the style classes added throughout this pane, such as
        // `kpi-card`, `status-badge` and `table-panel-title`.
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/trades.css")
        styleClass.add("trades-pane")
        styleClass.add("trade-window")

        addLotHeaderBar()

        // SECTION 1: Header
        addMigPane("ins 16 16 8 16", "[grow][]", "[]", "wrap") {
            // Header row: the first column grows and holds the title block, and the second column
            // only takes the badge's width.
            styleClass.add("detail-header-section")

            // Trade Info
            addVBox(null, "growx") {
                spacing = 4.0
                addLabel(trade.getName()) {
                    styleClass.add("detail-title")
                }
                // Subtitle is the strategy name, then the distinct, sorted names of all accounts
                // that appear in the trade's executions. Executions with no account are dropped.
                // For example, executions on accounts B, A, B give "A, B". If no execution has an
                // account, the localized "no account" text is shown instead.
                addLabel("${trade.getStrategy()?.name} · ${trade.getExecutions().mapNotNull { it.getAccount()?.getName() }.distinct().sorted().ifEmpty { listOf(tradesString("trades.trade.noAccount")) }.joinToString(", ")}") {
                    styleClass.add("detail-subtitle")
                }
            }

            // Status Badge
            addLabel(null, "aligny top") {
                // The badge text is looked up from the state's display key. The style class below
                // is built from the state's name, lowercased: a state named OPEN gets
                // `status-open`, so each state can be coloured in CSS.
                i18nText(trade.getState().statusDisplayKey())
                styleClass.add("status-badge")
                styleClass.add("status-${trade.getState().name.lowercase()}")
            }

        }

        // SECTION 2: KPI Cards + Charts
        val equityCurve = EquityCurveNode(
            state = ctrl.equityCurveController.state,
            onEvent = ctrl.equityCurveController::handleEvent
        ).apply {
            // Keeps the chart at least 120 px tall, so the split-pane divider cannot collapse it
            // completely.
            minHeight = 120.0
        }

        // Wraps the curve in a host with a 1 px bottom inset. This host, not the chart itself,
        // becomes the split pane's first item.
        val equityCurveHost = migPane("fill, ins 0 0 1 0", "[grow,fill]", "[grow,fill]") {
            styleClass.add("equity-curve-host")
            add(equityCurve, "grow, push")
        }

        val content = migPane("fill, ins 0", "[grow,fill]", "[][grow,fill]").apply {
            // Five equal growing columns, one for each KPI card added below.
            addMigPane("ins 0", "[grow][grow][grow][grow][grow]", "[]", "wrap") {
                styleClass.add("kpi-section")
                // Marks the whole KPI section with the full quality value from state, whereas the
                // tables below use reduced views of it.
                bindPnlQualityMarker(this@TradePane, state.map { it.quality })

                // Builds one card: a title label, a value label and a sub-label. Only the value
                // label receives `contentSetter`, which binds it to state. The label starts at "–"
                // until the first value arrives.
                fun createKpiCard(titleKey: String, subKey: String, contentSetter: Label.() -> Unit): VBox {
                    return vBox(2.0) {
                        styleClass.add("kpi-card")
                        padding = Insets(12.0, 14.0, 12.0, 14.0)

                        addLabel {
                            styleClass.add("kpi-label")
                            i18nText(titleKey)
                        }
                        addLabel("–") {
                            styleClass.add("kpi-value")
                            contentSetter()
                        }
                        addLabel {
                            styleClass.add("kpi-sub")
                            i18nText(subKey)
                        }
                    }
                }

                addAndReturn(
                    createKpiCard("trades.trade.kpi.realized.label", "trades.trade.kpi.realized.sub") {
                        // The three PnL cards differ only in which KPI amount they bind; all of
                        // them use the KPI currency and pass `true` to `bindPnl`.
                        bindPnl(state.map { it.kpi.realizedPnl }, state.map { it.kpi.currency }, true)
                    },
                    "growx"
                )
                addAndReturn(
                    createKpiCard("trades.trade.kpi.unrealized.label", "trades.trade.kpi.unrealized.sub") {
                        bindPnl(state.map { it.kpi.unrealizedPnl }, state.map { it.kpi.currency }, true)
                    },
                    "growx"
                )
                addAndReturn(
                    createKpiCard("trades.trade.kpi.total.label", "trades.trade.kpi.total.sub") {
                        bindPnl(state.map { it.kpi.totalPnl }, state.map { it.kpi.currency }, true)
                    },
                    "growx"
                )
                addAndReturn(
                    createKpiCard("trades.trade.kpi.executions.label", "trades.trade.kpi.executions.sub") {
                        // The count is turned into a string before `distinctUntilChanged`, so the
                        // label only rebinds when the displayed text really changes. "–" is the
                        // initial value until state emits.
                        textProperty().bind(state.map { it.kpi.executionCount.toString() }.distinctUntilChanged().toObservableValue("–"))
                    },
                    "growx"
                )
                addAndReturn(
                    createKpiCard("trades.trade.kpi.positions.label", "trades.trade.kpi.positions.sub") {
                        // Same pattern as the execution count, applied to the number of open
                        // positions.
                        textProperty().bind(state.map { it.kpi.openPositionCount.toString() }.distinctUntilChanged().toObservableValue("–"))
                    },
                    "growx"
                )
            }

            // SECTION 3: Tables (Grid 2-nd row)
            addMigPane("ins 0, fill", "[grow,fill][grow,fill]", "[grow][grow]") {
                styleClass.add("tables-section")

                // Timestamps are shown as day.month.year hour:minute:second, converted to the
                // machine's default time zone at display time.
                val dtf = LocalDateTime.Format {
                    day(); char('.'); monthNumber(); char('.'); year()
                    char(' '); hour(); char(':'); minute(); char(':'); second()
                }
                val zone = TimeZone.currentSystemDefault()

                // Generic so each table can build its own typed instance. Cells are reused while
                // scrolling, so an empty or null row must reset the text to null; otherwise a
                // recycled cell would keep the previous row's quantity.
                fun <S> quantityCellFactory(): (TableColumn<S, XBigNum>) -> TableCell<S, XBigNum> = {
                    object : TableCell<S, XBigNum>() {
                        override fun updateItem(item: XBigNum?, empty: Boolean) {
                            super.updateItem(item, empty)
                            text = if (empty || item == null) null else item.toString()
                        }
                    }
                }

                // A snapshot taken once at construction, newest execution first. It is not
                // refreshed from state afterwards.
                val executionsList: ObservableList<ExecutionDB> =
                    FXCollections.observableArrayList(trade.getExecutions().sortedByDescending { it.timestamp })
                // Open orders are those with neither a fill nor a cancellation recorded. This list
                // is also a one-time snapshot.
                val ordersList: ObservableList<OrderDB> =
                    FXCollections.observableArrayList(trade.getOrders().filter { it.getFilled() == null && it.getCanceled() == null })
                // Open positions follow state live. Rows are identified by symbol, a new symbol
                // creates a `PositionRow`, and the updater refreshes an existing row with the new
                // item. Because the row's fields are used directly as cell values, they are
                // observable and the cells follow the update.
                val openPositionsList = state.map { it.openPositions }.distinctUntilChanged().toObservableList(
                    { it.symbol },
                    { PositionRow(it) }
                ) { row, item -> row.update(item) }
                // Closed positions get no per-row identity; every distinct emission replaces the
                // whole list.
                val closedPositionsList: ObservableList<ClosedPositionRowData> =
                    FXCollections.observableArrayList()
                // Runs in the pane's scope on `Dispatchers.Default`, so it stops when `dispose`
                // cancels the pane. The `setAll` call is posted to the FX thread because the list
                // backs a visible `TableView`.
                launch {
                    state.map { it.closedPositions }.distinctUntilChanged().collect { rows ->
                        Platform.runLater { closedPositionsList.setAll(rows) }
                    }
                }

                // 1. Top-left: Executions
                addAndReturn(
                    vBox(8.0) {
                        // Left-hand panels pad 8 px on the right and right-hand panels pad 8 px on
                        // the left, which leaves a 16 px gutter between the two grid columns.
                        padding = Insets(0.0, 8.0, 0.0, 0.0)
                        addLabel {
                            i18nText("trades.trade.executions.title")
                            styleClass.add("table-panel-title")
                        }
                        val table = addTableView(executionsList) {
                            // With the flex-last-column policy, the table's spare width goes to
                            // the last visible column, so columns never overflow horizontally.
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            placeholder = Label().apply {
                                textProperty().bind(tradesText("trades.trade.executions.placeholder"))
                            }
                            // Each table prefers 250 px and is capped at 400 px; `VBox.setVgrow`
                            // below lets it fill its panel up to that cap.
                            prefHeight = 250.0
                            maxHeight = 400.0

                            addColumn(cellValueFactory = {
                                SimpleStringProperty(dtf.format(it.value.getTimestamp().toLocalDateTime(zone)))
                            }) {
                                textProperty().bind(tradesText("trades.trade.column.dateTime"))
                                prefWidth = 140.0
                            }

                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.symbol) }) {
                                textProperty().bind(tradesText("trades.trade.column.symbol"))
                                prefWidth = 80.0
                                styleClass.add("mono")
                            }

                            // A fresh, typed factory for the `ExecutionDB` rows. The other tables
                            // do the same with their own row types.
                            val quantityCellFactory = quantityCellFactory<ExecutionDB>()
                            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.size) }, cellFactory = quantityCellFactory) {
                                textProperty().bind(tradesText("trades.trade.column.quantity"))
                                prefWidth = 70.0
                            }

                            // A missing price, commission or settlement is shown as "–" rather
                            // than an empty cell.
                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.getPrice()?.toString() ?: "–") }) {
                                textProperty().bind(tradesText("trades.trade.column.price"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }

                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.getCommission()?.toString() ?: "–") }) {
                                textProperty().bind(tradesText("trades.trade.column.commissionShort"))
                                prefWidth = 60.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                                // Money columns hide while PnL display is switched off. They stay
                                // visible until the flow first emits.
                                visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
                            }

                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.getSettlement()?.toString() ?: "–") }) {
                                textProperty().bind(tradesText("trades.trade.column.settlement"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }
                        }
                        VBox.setVgrow(table, Priority.ALWAYS)
                    },
                    "grow"
                )

                // 2. Top-right: Open Positions
                addAndReturn(
                    vBox(8.0) {
                        padding = Insets(0.0, 0.0, 0.0, 8.0)
                        addLabel {
                            i18nText("trades.trade.openPositions.title")
                            styleClass.add("table-panel-title")
                        }
                        val table = addTableView(openPositionsList) {
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            // The open-positions table is marked with the quality value after
                            // `withoutFx()`, not the raw value the KPI section uses.
                            bindPnlQualityMarker(this@TradePane, state.map { it.quality.withoutFx() })
                            placeholder = Label().apply {
                                textProperty().bind(tradesText("trades.trade.openPositions.placeholder"))
                            }
                            prefHeight = 250.0
                            maxHeight = 400.0

                            // Returned directly because `PositionRow` already exposes observable
                            // values. No wrapper property is needed, and in-place row updates
                            // reach the cells.
                            addColumn(cellValueFactory = {
                                it.value.symbol
                            }) {
                                textProperty().bind(tradesText("trades.trade.column.symbol"))
                                prefWidth = 100.0
                                styleClass.add("mono")
                            }

                            val quantityCellFactory = quantityCellFactory<PositionRow>()
                            addColumn(cellValueFactory = { it.value.position }, cellFactory = quantityCellFactory) {
                                textProperty().bind(tradesText("trades.trade.column.position"))
                                prefWidth = 80.0
                            }

                            addColumn(cellValueFactory = { it.value.entryPrice }) {
                                textProperty().bind(tradesText("trades.trade.column.avgPrice"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }

                            addColumn(cellValueFactory = { it.value.currentPrice }) {
                                textProperty().bind(tradesText("trades.trade.column.currentPrice"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }

                            // `pnlCell(true)` renders the amount as PnL, and the column hides
                            // together with the other money columns.
                            addColumn(cellValueFactory = { it.value.unrealizedPnl }, cellFactory = pnlCell(true)) {
                                textProperty().bind(tradesText("trades.trade.column.unrealPnl"))
                                prefWidth = 90.0
                                visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
                            }
                        }
                        VBox.setVgrow(table, Priority.ALWAYS)
                    },
                    "grow, wrap"
                )

                // 3. Bottom-left: Closed Positions
                addAndReturn(
                    vBox(8.0) {
                        padding = Insets(0.0, 8.0, 0.0, 0.0)
                        addLabel {
                            i18nText("trades.trade.closedPositions.title")
                            styleClass.add("table-panel-title")
                        }
                        val table = addTableView(closedPositionsList) {
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            // Closed positions are marked with only the stale part of quality
                            // (`staleOnly()`).
                            bindPnlQualityMarker(this@TradePane, state.map { it.quality.staleOnly() })
                            placeholder = Label().apply {
                                textProperty().bind(tradesText("trades.trade.closedPositions.placeholder"))
                            }
                            prefHeight = 250.0
                            maxHeight = 400.0

                            addColumn(cellValueFactory = {
                                SimpleStringProperty(it.value.symbol)
                            }) {
                                textProperty().bind(tradesText("trades.trade.column.symbol"))
                                prefWidth = 100.0
                                styleClass.add("mono")
                            }

                            val quantityCellFactory = quantityCellFactory<ClosedPositionRowData>()
                            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.quantity) }, cellFactory = quantityCellFactory) {
                                textProperty().bind(tradesText("trades.trade.column.quantity"))
                                prefWidth = 70.0
                            }

                            // Prices are shown with two decimals via `Double`, in the default
                            // locale. For example, 101.256 becomes "101.26", and the decimal
                            // separator may be a comma. A null price shows "–".
                            addColumn(cellValueFactory = {
                                SimpleStringProperty(it.value.entryPrice?.toDouble()?.let { p -> String.format("%.2f", p) } ?: "–")
                            }) {
                                textProperty().bind(tradesText("trades.trade.column.entry"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }

                            addColumn(cellValueFactory = {
                                SimpleStringProperty(it.value.exitPrice?.toDouble()?.let { p -> String.format("%.2f", p) } ?: "–")
                            }) {
                                textProperty().bind(tradesText("trades.trade.column.exit"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }

                            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.realizedPnl) }, cellFactory = pnlCell(true)) {
                                textProperty().bind(tradesText("trades.trade.column.realPnl"))
                                prefWidth = 90.0
                                visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
                            }

                            // Commission is always formatted through `PnlFormat`. Settlement, by
                            // contrast, may be null and then shows "–".
                            addColumn(cellValueFactory = { SimpleStringProperty(PnlFormat.formatAmount(it.value.commission)) }) {
                                textProperty().bind(tradesText("trades.trade.column.commission"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                                visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
                            }

                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.settlement?.let(PnlFormat::formatAmount) ?: "–") }) {
                                textProperty().bind(tradesText("trades.trade.column.settlement"))
                                prefWidth = 80.0
                                style = "-fx-alignment: CENTER-RIGHT;"
                            }
                        }
                        VBox.setVgrow(table, Priority.ALWAYS)
                    },
                    "grow"
                )

                // 4. Bottom-right: Open Orders
                addAndReturn(
                    vBox(8.0) {
                        padding = Insets(0.0, 0.0, 0.0, 8.0)
                        addLabel {
                            i18nText("trades.trade.openOrders.title")
                            styleClass.add("table-panel-title")
                        }
                        val table = addTableView(ordersList) {
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            placeholder = Label().apply {
                                textProperty().bind(tradesText("trades.trade.openOrders.placeholder"))
                            }
                            prefHeight = 250.0
                            maxHeight = 400.0

                            // The open-orders table shows only the order's identifier and its
                            // content text.
                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.ident) }) {
                                textProperty().bind(tradesText("trades.trade.column.ident"))
                                prefWidth = 120.0
                                styleClass.add("mono")
                            }

                            addColumn(cellValueFactory = { SimpleStringProperty(it.value.content) }) {
                                textProperty().bind(tradesText("trades.trade.column.content"))
                                prefWidth = 250.0
                            }
                        }
                        VBox.setVgrow(table, Priority.ALWAYS)
                    },
                    "grow"
                )
            }
        }

        // The split pane takes all remaining height. The equity-curve host is excluded from
        // resizing with the parent, so when the window grows, the extra height goes to the
        // KPI-and-tables area; the curve starts at 200 px.
        addSplitPane("grow, push") {
            orientation = Orientation.VERTICAL
            items.add(equityCurveHost)
            items.add(content)
            SplitPane.setResizableWithParent(equityCurveHost, false)
            setInitialFirstItemSize(200.0)
        }
    }

    /**
     * Cancels the pane's `SupervisorJob`. This ends the closed-positions collector and every
     * coroutine started in this scope, including controller work that uses this job as its parent.
     */
    override fun dispose() {
        cancel("leave pane")
    }
}
