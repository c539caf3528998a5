/*
 * Builds a scrollable trades dashboard with an equity curve, five KPI cards, four multi-select
 * filter columns and a paged trade table, all fed from one observable list of TradeRow objects
 * wrapped in a FilteredList. On creation it launches a coroutine that loads trades, accounts and
 * strategies on the IO dispatcher, fills the option lists and selection sets on the JavaFX thread,
 * and then computes unrealized P&L. Each filter interaction changes a selection set and ends in
 * applyFilters, which installs a new predicate and redraws KPIs, table and curve from the filtered
 * view. Paging lives in two integer properties whose listeners redraw the table, and dispose
 * cancels the coroutine scope.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.toString
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.equity.EquityCurveData
import com.weldenor.trading.lot.app.plot.equity.EquityCurveNode
import com.weldenor.trading.lot.app.plot.equity.EquityCurveRenderer
import com.weldenor.trading.lot.app.plot.equity.EquityCurveViewModel
import com.weldenor.trading.lot.app.plot.equity.EquityDataPoint
import com.weldenor.trading.lot.app.plot.equity.EquityInteractionHandler
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tbee.javafx.scene.layout.MigPane

/**
 * Trades KPI Dashboard — displays all trades with unified
 * equity curve, KPI cards, multi-select filters, sorted table with paging,
 * and trade detail in a separate window.
 */
class TradesPane : MigPane("fill, ins 0"), CoroutineScope, CloseableView {

    /**
     * Coroutines launched by the pane default to Dispatchers.Default under a SupervisorJob, so a
     * failing child does not cancel its siblings or the scope itself; only dispose cancels the
     * whole scope.
     */
    override val coroutineContext: CoroutineContext =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()).coroutineContext

    /**
     * Master list of every loaded row, replaced wholesale by refreshData and never filtered
     * itself; the per-option counts shown next to each filter checkbox are computed from this
     * list.
     */
    private val allTrades: ObservableList<TradeRow> = FXCollections.observableArrayList()
    /**
     * Live view over allTrades whose predicate is swapped by applyFilters; KPIs, table rows,
     * paging and equity curve all read from this view, not from allTrades.
     */
    private val filteredTrades = FilteredList(allTrades)

    // Filter state — multi-select
    private val selectedAccounts = mutableSetOf<AccountDB>()
    /**
     * Selection sets for the four filter dimensions, including selectedAccounts above;
     * applyFilters treats an empty set as no restriction on that dimension, so every row passes
     * it.
     */
    private val selectedStrategies = mutableSetOf<StrategyDB>()
    /**
     * Free-text search read by applyFilters against trade name, strategy name and symbols; blank
     * text matches every row.
     */
    private val searchText = SimpleStringProperty("")
    private val selectedYears = mutableSetOf<Int>()
    private val selectedStates = mutableSetOf<TradeState>()
    /**
     * Full option lists filled by refreshData; the per-column search only narrows which of these
     * are shown as checkboxes, and the header counts use their sizes as denominator (strategies
     * excepted).
     */
    private val allAccounts = mutableListOf<AccountDB>()
    private val allStrategies = mutableListOf<StrategyDB>()
    /**
     * Distinct start years in descending order, so the newest year heads the year checkbox list.
     */
    private val allYears = mutableListOf<Int>()

    // Paging
    private val pageSize = SimpleIntegerProperty(25)
    /**
     * One-based page index; setting it fires the listener in init that redraws the table, and the
     * paging buttons keep it within 1..totalPages.
     */
    private val currentPage = SimpleIntegerProperty(1)

    // KPI labels
    private val kpiRealized = Label("+$0")
    /**
     * KPI value labels are inserted into their cards once by createKpiCard; afterwards updateKpis
     * only changes their text and pnl style classes.
     */
    private val kpiTradeCount = Label("0")
    private val kpiWinRate = Label("–")
    private val kpiAvgPnl = Label("–")
    private val kpiProfitFactor = Label("–")

    /**
     * Survives node replacement: updateEquityCurve pushes new data into this view model, and every
     * EquityCurveNode gets a state factory and interaction handler bound to it.
     */
    private val equityViewModel = EquityCurveViewModel(theme = ChartTheme())
    /**
     * Replaced on every filter change by updateEquityCurve, which uses this node's parent
     * StackPane to find where to insert the replacement.
     */
    private var equityCurveNode: EquityCurveNode? = null

    /**
     * Cleared and refilled by updateTable with one HBox per trade on the current page.
     */
    private val tableBody = VBox()
    private val pagingInfoLabel = Label()
    private val resultSummaryLabel = Label()
    /**
     * Holds back button, page label and forward button in that order; updateTable finds the label
     * and buttons by type and position, so reordering the children changes which button gets
     * disabled.
     */
    private val pagingControlsBox = HBox(4.0)

    // Multi-select filter lists
    private val accountListBox = VBox(2.0)
    /**
     * Checkbox containers; each CheckBox stores its option in userData so the update…Checkboxes
     * methods can map a box back to its selection set.
     */
    private val strategyListBox = VBox(2.0)
    private val yearListBox = VBox(2.0)
    private val statusListBox = VBox(2.0)
    /**
     * Header counters in the form "selected/available", rewritten by the update…Count methods.
     */
    private val accountCountLabel = Label("0/0")
    private val strategyCountLabel = Label("0/0")
    private val yearCountLabel = Label("0/0")
    private val statusCountLabel = Label("0/0")
    /**
     * Per-column search texts; they only narrow which checkboxes are listed and what "Alle"
     * selects, never the trades directly.
     */
    private val accountSearchText = SimpleStringProperty("")
    private val strategySearchText = SimpleStringProperty("")
    private val yearSearchText = SimpleStringProperty("")
    private val statusSearchText = SimpleStringProperty("")

    init {
        // The stylesheet supplies all style classes added below, such as kpi-card, table-row and
        // the pnl-positive/negative/neutral colours.
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/trades.css")
        styleClass.add("trades-pane")

        val scroll = ScrollPane().apply {
            isFitToWidth = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        }

        val content = VBox().apply {
            styleClass.add("trades-content")
            spacing = 0.0
            // Sections are built in display order; the equity section must exist before any
            // updateEquityCurve call, because that method only swaps the node when it already sits
            // in a StackPane.
            children.add(createEquityCurveSection())
            children.add(createKpiSection())
            children.add(createFilterSection())
            children.add(createTableSection())
        }

        scroll.content = content
        add(scroll, "grow, push")

        // A new predicate sends the user back to page 1; when the page already is 1 no change
        // event fires, which is why applyFilters calls updateTable itself.
        filteredTrades.predicateProperty().addListener { _, _, _ -> currentPage.set(1) }
        // The page is reset first and the table redrawn explicitly, because if currentPage is
        // already 1 the set(1) fires no change event and the currentPage listener would not run.
        pageSize.addListener { _, _, _ -> currentPage.set(1); updateTable() }
        currentPage.addListener { _, _, _ -> updateTable() }

        // Runs on the scope's default dispatcher; unrealized P&L is computed only after
        // refreshData has filled allTrades, since computeAllUnrealizedPnl iterates that list.
        launch {
            refreshData()
            computeAllUnrealizedPnl()
        }
    }

    // ── Section builders ──────────────────────────────────────────────

    private fun createEquityCurveSection(): Region {
        val section = MigPane("ins 16 16 0 16", "[grow]", "[]").apply {
            styleClass.add("eq-section")
        }

        val chartBox = StackPane().apply {
            styleClass.add("eq-chart-container")
            // A fixed 200-pixel height reserves the chart area before any data has been loaded.
            minHeight = 200.0
            prefHeight = 200.0
        }

        // The first renderer is created with true; updateEquityCurve later replaces the node with
        // one whose renderer follows the sign of the filtered curve.
        equityCurveNode = EquityCurveNode(
            renderer = EquityCurveRenderer.default(true),
            stateFactory = { w, h -> equityViewModel.createState(w, h) },
            interactionHandler = EquityInteractionHandler(equityViewModel)
        )
        chartBox.children.add(equityCurveNode)

        section.add(chartBox, "growx")
        return section
    }

    private fun createKpiSection(): Region {
        // Five equally growing columns, one per KPI card added below.
        val section = MigPane("ins 12 16 0 16", "[grow][grow][grow][grow][grow]", "[]").apply {
            styleClass.add("kpi-section")
        }

        section.add(createKpiCard("Realisiert", kpiRealized, "geschlossene Trades"), "growx")
        section.add(createKpiCard("Trades", kpiTradeCount, "gesamt"), "growx")
        section.add(createKpiCard("Win-Rate", kpiWinRate, "profitable Trades"), "growx")
        section.add(createKpiCard("Avg P&L", kpiAvgPnl, "pro Trade"), "growx")
        section.add(createKpiCard("Profit Factor", kpiProfitFactor, "Gewinn/Verlust"), "growx")

        return section
    }

    /**
     * The passed label is reused rather than copied, so text written by updateKpis appears inside
     * the card.
     */
    private fun createKpiCard(title: String, valueLabel: Label, subtitle: String): VBox {
        return VBox(2.0).apply {
            styleClass.add("kpi-card")
            padding = Insets(12.0, 14.0, 12.0, 14.0)

            children.add(Label(title).apply { styleClass.add("kpi-label") })
            children.add(valueLabel.apply { styleClass.add("kpi-value") })
            children.add(Label(subtitle).apply { styleClass.add("kpi-sub") })
        }
    }

    private fun createFilterSection(): Region {
        // Four equally growing columns, one per filter dimension, aligned to the top so lists of
        // different length do not shift each other.
        val section = MigPane("ins 12 16 12 16", "[grow,fill][grow,fill][grow,fill][grow,fill]", "[top]").apply {
            styleClass.add("filter-section")
        }

        section.add(createAccountFilterColumn(), "grow, aligny top")
        section.add(createStrategyFilterColumn(), "grow, aligny top")
        section.add(createTimeFilterColumn(), "grow, aligny top")
        section.add(createStatusFilterColumn(), "grow, aligny top")

        return section
    }

    private fun createAccountFilterColumn(): VBox {
        // Unlike the other three columns, account changes go through onAccountFilterChanged,
        // because the account choice limits which strategies are offered.
        val column = VBox(6.0).apply { styleClass.add("filter-column") }

        // Header: Title + Count
        val headerRow = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(Label("Konten").apply { styleClass.add("filter-column-title") })
            accountCountLabel.styleClass.add("filter-count")
            children.add(accountCountLabel)
        }
        column.children.add(headerRow)

        // Search field
        val searchField = TextField().apply {
            promptText = "Konto suchen..."
            styleClass.add("filter-search")
            // The text is stored before rebuilding because buildAccountList reads it through
            // getFilteredAccounts; the selection set is left alone, so accounts hidden by the
            // search keep their selected state.
            textProperty().addListener { _, _, newValue ->
                accountSearchText.set(newValue)
                buildAccountList()
            }
        }
        column.children.add(searchField)

        // Scrollable checkbox list
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            prefHeight = 80.0
            maxHeight = 80.0
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = accountListBox
            styleClass.add("filter-list-scroll")
        }
        column.children.add(scrollPane)

        // Select all / none
        val btnRow = HBox(4.0)
        val btnAll = Button("Alle").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                // Clearing first makes accounts hidden by the current search end up deselected;
                // with search "ab", only accounts whose lowercase name contains "ab" remain
                // selected.
                selectedAccounts.clear()
                selectedAccounts.addAll(getFilteredAccounts())
                updateAccountCheckboxes()
                onAccountFilterChanged()
            }
        }
        btnRow.children.add(btnAll)
        val btnNone = Button("Keine").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                // An empty account set is treated by applyFilters as no account restriction, so
                // all trades pass that dimension.
                selectedAccounts.clear()
                updateAccountCheckboxes()
                onAccountFilterChanged()
            }
        }
        btnRow.children.add(btnNone)
        column.children.add(btnRow)

        return column
    }

    private fun createStrategyFilterColumn(): VBox {
        val column = VBox(6.0).apply { styleClass.add("filter-column") }

        // Header: Title + Count
        val headerRow = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(Label("Strategien").apply { styleClass.add("filter-column-title") })
            strategyCountLabel.styleClass.add("filter-count")
            children.add(strategyCountLabel)
        }
        column.children.add(headerRow)

        // Search field
        val searchField = TextField().apply {
            promptText = "Strategie suchen..."
            styleClass.add("filter-search")
            // Uses updateStrategyList rather than a plain rebuild because the strategy list also
            // depends on the selected accounts.
            textProperty().addListener { _, _, newValue ->
                strategySearchText.set(newValue)
                updateStrategyList()
            }
        }
        column.children.add(searchField)

        // Scrollable checkbox list
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            prefHeight = 80.0
            maxHeight = 80.0
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = strategyListBox
            styleClass.add("filter-list-scroll")
        }
        column.children.add(scrollPane)

        // Select all / none
        val btnRow = HBox(4.0)
        val btnAll = Button("Alle").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                selectedStrategies.clear()
                // getFilteredStrategies ignores strategySearchText, so "Alle" selects every
                // strategy offered by the current account choice even when the search hides some
                // of them.
                selectedStrategies.addAll(getFilteredStrategies())
                updateStrategyCheckboxes()
                applyFilters()
            }
        }
        btnRow.children.add(btnAll)
        val btnNone = Button("Keine").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                selectedStrategies.clear()
                updateStrategyCheckboxes()
                applyFilters()
            }
        }
        btnRow.children.add(btnNone)
        column.children.add(btnRow)

        return column
    }

    private fun createTimeFilterColumn(): VBox {
        val column = VBox(6.0).apply { styleClass.add("filter-column") }

        // Header: Title + Count
        val headerRow = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(Label("Zeitraum").apply { styleClass.add("filter-column-title") })
            yearCountLabel.styleClass.add("filter-count")
            children.add(yearCountLabel)
        }
        column.children.add(headerRow)

        // Search field
        val searchField = TextField().apply {
            promptText = "Jahr suchen..."
            styleClass.add("filter-search")
            textProperty().addListener { _, _, newValue ->
                yearSearchText.set(newValue)
                // Rebuilds the year checkboxes from getFilteredYears; selectedYears stays
                // unchanged.
                buildYearList()
            }
        }
        column.children.add(searchField)

        // Scrollable checkbox list
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            prefHeight = 80.0
            maxHeight = 80.0
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = yearListBox
            styleClass.add("filter-list-scroll")
        }
        column.children.add(scrollPane)

        // Select all / none
        val btnRow = HBox(4.0)
        val btnAll = Button("Alle").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                selectedYears.clear()
                // Selects only the years that match the current year search, after clearing the
                // others.
                selectedYears.addAll(getFilteredYears())
                updateYearCheckboxes()
                applyFilters()
            }
        }
        btnRow.children.add(btnAll)
        val btnNone = Button("Keine").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                selectedYears.clear()
                updateYearCheckboxes()
                applyFilters()
            }
        }
        btnRow.children.add(btnNone)
        column.children.add(btnRow)

        return column
    }

    private fun createStatusFilterColumn(): VBox {
        val column = VBox(6.0).apply { styleClass.add("filter-column") }

        // Header: Title + Count
        val headerRow = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(Label("Status").apply { styleClass.add("filter-column-title") })
            statusCountLabel.styleClass.add("filter-count")
            children.add(statusCountLabel)
        }
        column.children.add(headerRow)

        // Search field
        val searchField = TextField().apply {
            promptText = "Status suchen..."
            styleClass.add("filter-search")
            textProperty().addListener { _, _, newValue ->
                statusSearchText.set(newValue)
                // Rebuilds the status checkboxes, which match against the display names from
                // getStatusDisplayName.
                buildStatusList()
            }
        }
        column.children.add(searchField)

        // Scrollable checkbox list
        val scrollPane = ScrollPane().apply {
            isFitToWidth = true
            prefHeight = 80.0
            maxHeight = 80.0
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = statusListBox
            styleClass.add("filter-list-scroll")
        }
        column.children.add(scrollPane)

        // Select all / none
        val btnRow = HBox(4.0)
        val btnAll = Button("Alle").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                selectedStates.clear()
                // Selects only the states whose display name matches the status search.
                selectedStates.addAll(getFilteredStates())
                updateStatusCheckboxes()
                applyFilters()
            }
        }
        btnRow.children.add(btnAll)
        val btnNone = Button("Keine").apply {
            styleClass.add("filter-quick-btn")
            setOnAction {
                selectedStates.clear()
                updateStatusCheckboxes()
                applyFilters()
            }
        }
        btnRow.children.add(btnNone)
        column.children.add(btnRow)

        return column
    }

    /**
     * With no account selected every strategy is offered; otherwise a strategy is offered if at
     * least one trade uses it and its account is selected or missing. Example: accounts A and B, A
     * selected, strategy S used only by a B trade is dropped, while a strategy used by an
     * account-less trade stays.
     */
    private fun getFilteredStrategies(): List<StrategyDB> {
        if (selectedAccounts.isEmpty()) return allStrategies
        val selectedAccountUuids = selectedAccounts.map { it.uuid }.toSet()
        return allStrategies.filter { strategy ->
            allTrades.any { trade ->
                trade.db.strategy?.uuid == strategy.uuid &&
                    (trade.db.account?.let { it.uuid in selectedAccountUuids } ?: true)
            }
        }
    }

    /**
     * Pruning must precede updateStrategyList so the rebuilt checkboxes and the
     * "selected/available" count reflect the reduced selection, and applyFilters then uses the
     * pruned set.
     */
    private fun onAccountFilterChanged() {
        // Remove strategy selections that are no longer valid
        val validStrategies = getFilteredStrategies().toSet()
        selectedStrategies.retainAll(validStrategies)
        updateStrategyList()
        applyFilters()
    }

    /**
     * Syncs visible checkboxes with selectedAccounts after bulk changes from "Alle"/"Keine"; boxes
     * whose userData is not an AccountDB are shown unchecked.
     */
    private fun updateAccountCheckboxes() {
        accountListBox.children.filterIsInstance<CheckBox>().forEach { cb ->
            val account = cb.userData as? AccountDB
            cb.isSelected = account != null && account in selectedAccounts
        }
        updateAccountCount()
    }

    private fun updateStrategyCheckboxes() {
        strategyListBox.children.filterIsInstance<CheckBox>().forEach { cb ->
            val strategy = cb.userData as? StrategyDB
            cb.isSelected = strategy != null && strategy in selectedStrategies
        }
        updateStrategyCount()
    }

    private fun updateAccountCount() {
        // Denominator is the full account list, not the search-narrowed one.
        accountCountLabel.text = "${selectedAccounts.size}/${allAccounts.size}"
    }

    private fun updateStrategyCount() {
        // Denominator follows the account selection: 2 selected out of 5 offered strategies shows
        // "2/5".
        val available = getFilteredStrategies().size
        strategyCountLabel.text = "${selectedStrategies.size}/$available"
    }

    private fun updateStrategyList() {
        // Rebuilds the strategy checkboxes from the offered strategies narrowed by the search;
        // strategies with a null name are dropped whenever the search is not blank.
        strategyListBox.children.clear()
        val search = strategySearchText.get().orEmpty().lowercase()
        val filtered = getFilteredStrategies().filter { search.isBlank() || it.name?.lowercase()?.contains(search) == true }
        filtered.forEach { strategy ->
            val count = allTrades.count { it.db.strategy?.uuid == strategy.uuid }
            val cb = CheckBox("${strategy.name} ($count)").apply {
                userData = strategy
                isSelected = strategy in selectedStrategies
                styleClass.add("filter-checkbox")
                setOnAction {
                    // Toggling updates the set and count directly; the checkbox list itself is not
                    // rebuilt, so the scroll position is kept.
                    if (isSelected) selectedStrategies.add(strategy) else selectedStrategies.remove(strategy)
                    updateStrategyCount()
                    applyFilters()
                }
            }
            strategyListBox.children.add(cb)
        }
        updateStrategyCount()
    }

    private fun createTableSection(): Region {
        val section = VBox().apply {
            styleClass.add("table-section")
            padding = Insets(8.0, 16.0, 16.0, 16.0)
        }

        // Summary row, header row, body and paging bar are stacked vertically in this order; the
        // body is the shared tableBody that updateTable refills.
        section.children.add(createResultSummaryRow())
        section.children.add(createTableHeaderRow())

        section.children.add(tableBody)

        section.children.add(createPagingBar())

        return section
    }

    private fun createResultSummaryRow(): HBox {
        return HBox(8.0).apply {
            styleClass.add("result-summary-row")
            alignment = Pos.CENTER_LEFT
            padding = Insets(0.0, 0.0, 8.0, 0.0)

            resultSummaryLabel.styleClass.add("result-summary-label")
            children.add(resultSummaryLabel)
        }
    }

    private fun createTableHeaderRow(): HBox {
        return HBox().apply {
            styleClass.add("table-header-row")
            // Header widths match the minWidth/prefWidth values used in createTradeTableRow, so
            // header and data columns line up; only the first column grows.
            children.add(tableHeaderCell("Trade", 180.0, grow = true))
            children.add(tableHeaderCell("Strategie", 120.0))
            children.add(tableHeaderCell("Symbole", 100.0))
            children.add(tableHeaderCell("Datum", 140.0))
            children.add(tableHeaderCell("Real", 80.0, rightAlign = true))
            children.add(tableHeaderCell("Unreal", 80.0, rightAlign = true))
            children.add(tableHeaderCell("P&L", 80.0, rightAlign = true))
        }
    }

    /**
     * A grow cell takes all remaining width via Priority.ALWAYS; other cells get prefWidth equal
     * to minW so they stay at a fixed width.
     */
    private fun tableHeaderCell(text: String, minW: Double, rightAlign: Boolean = false, grow: Boolean = false): Label {
        val label = Label(text).apply {
            styleClass.add("table-header-cell")
            minWidth = minW
        }
        if (grow) {
            label.maxWidth = Double.MAX_VALUE
            HBox.setHgrow(label, Priority.ALWAYS)
        } else {
            label.prefWidth = minW
        }
        if (rightAlign) label.alignment = Pos.CENTER_RIGHT
        return label
    }

    private fun createPagingBar(): HBox {
        return HBox().apply {
            styleClass.add("paging-bar")
            alignment = Pos.CENTER_LEFT
            spacing = 8.0
            padding = Insets(8.0, 0.0, 0.0, 0.0)

            pagingInfoLabel.styleClass.add("paging-info")
            children.add(pagingInfoLabel)

            children.add(Region().apply { HBox.setHgrow(this, Priority.ALWAYS) })

            pagingControlsBox.alignment = Pos.CENTER
            pagingControlsBox.children.add(Button("←").apply {
                styleClass.add("paging-btn")
                // Only decrements while above page 1; the currentPage listener then redraws the
                // table.
                setOnAction { if (currentPage.get() > 1) currentPage.set(currentPage.get() - 1) }
            })
            pagingControlsBox.children.add(Label("").apply { styleClass.add("paging-page-label") })
            pagingControlsBox.children.add(Button("→").apply {
                styleClass.add("paging-btn")
                setOnAction {
                    val total = filteredTrades.size
                    // Ceiling division with a minimum of one page: 53 rows at size 25 gives
                    // (53+24)/25 = 3 pages, and 0 rows still gives 1.
                    val pages = ((total + pageSize.get() - 1) / pageSize.get()).coerceAtLeast(1)
                    if (currentPage.get() < pages) currentPage.set(currentPage.get() + 1)
                }
            })
            children.add(pagingControlsBox)

            children.add(Region().apply { HBox.setHgrow(this, Priority.ALWAYS) })

            children.add(Label("Zeilen:").apply { styleClass.add("paging-size-label") })
            val sizeCombo = ComboBox<Int>().apply {
                items.addAll(10, 25, 50)
                // Index 1 selects 25, matching the initial pageSize value so combo box and
                // property agree.
                selectionModel.select(1)
                // Setting pageSize triggers its listener, which resets to page 1 and redraws the
                // table.
                setOnAction { selectionModel.selectedItem?.let { pageSize.set(it) } }
                styleClass.add("paging-size-combo")
            }
            children.add(sizeCombo)
        }
    }

    // ── Data ──────────────────────────────────────────────────────────

    private suspend fun refreshData() {
        // The three loads run one after another on the IO dispatcher; their results are only
        // applied to UI state inside the JavaFx block below.
        val trades = withContext(Dispatchers.IO) { loadTrades() }
        val accounts = withContext(Dispatchers.IO) { loadAccounts() }
        val strategies = withContext(Dispatchers.IO) { loadStrategies() }
        val rows = trades.map { TradeRow(it) }
        // Years come from the start instant of each row; rows without a start and years up to 1970
        // are left out of the year options.
        val years = rows.mapNotNull { it.start?.toLocalDate()?.year }
            .filter { it > 1970 }
            .distinct()
            .sortedDescending()

        // Observable lists and nodes are mutated on the JavaFX thread; the lists are filled before
        // the selection sets so the builders below see consistent data.
        withContext(Dispatchers.JavaFx) {
            allTrades.setAll(rows)
            allAccounts.clear()
            allAccounts.addAll(accounts)
            allStrategies.clear()
            allStrategies.addAll(strategies)
            allYears.clear()
            allYears.addAll(years)
            // Select all by default
            selectedAccounts.clear()
            selectedAccounts.addAll(accounts)
            selectedStrategies.clear()
            selectedStrategies.addAll(strategies)
            selectedYears.clear()
            selectedYears.addAll(years)
            selectedStates.clear()
            selectedStates.addAll(TradeState.entries)
            // updateStrategyList runs after the account list so getFilteredStrategies sees the
            // fresh account selection.
            buildAccountList()
            updateStrategyList()
            buildYearList()
            buildStatusList()
            applyFilters()
            updateKpis()
            updateEquityCurve()
        }
    }

    /**
     * Returns allAccounts itself when the search is blank; otherwise a case-insensitive substring
     * match on the account name.
     */
    private fun getFilteredAccounts(): List<AccountDB> {
        val search = accountSearchText.get().orEmpty().lowercase()
        if (search.isBlank()) return allAccounts
        return allAccounts.filter { it.name.lowercase().contains(search) }
    }

    private fun buildAccountList() {
        accountListBox.children.clear()
        val filtered = getFilteredAccounts()
        filtered.forEach { account ->
            val count = allTrades.count { it.db.account?.uuid == account.uuid }
            val cb = CheckBox("${account.name} ($count)").apply {
                userData = account
                isSelected = account in selectedAccounts
                styleClass.add("filter-checkbox")
                setOnAction {
                    // Every toggle goes through onAccountFilterChanged so strategy selections no
                    // longer offered are dropped.
                    if (isSelected) selectedAccounts.add(account) else selectedAccounts.remove(account)
                    onAccountFilterChanged()
                }
            }
            accountListBox.children.add(cb)
        }
        updateAccountCount()
    }

    /**
     * Matches by substring of the year's digits: search "1" keeps every year containing a 1.
     */
    private fun getFilteredYears(): List<Int> {
        val search = yearSearchText.get().orEmpty().lowercase()
        if (search.isBlank()) return allYears
        return allYears.filter { it.toString().contains(search) }
    }

    private fun buildYearList() {
        yearListBox.children.clear()
        val filtered = getFilteredYears()
        filtered.forEach { year ->
            val count = allTrades.count { it.start?.toLocalDate()?.year == year }
            val cb = CheckBox("$year ($count)").apply {
                userData = year
                isSelected = year in selectedYears
                styleClass.add("filter-checkbox")
                setOnAction {
                    if (isSelected) selectedYears.add(year) else selectedYears.remove(year)
                    updateYearCount()
                    applyFilters()
                }
            }
            yearListBox.children.add(cb)
        }
        updateYearCount()
    }

    private fun updateYearCheckboxes() {
        yearListBox.children.filterIsInstance<CheckBox>().forEach { cb ->
            val year = cb.userData as? Int
            cb.isSelected = year != null && year in selectedYears
        }
        updateYearCount()
    }

    private fun updateYearCount() {
        // Denominator is all known years, independent of the year search.
        yearCountLabel.text = "${selectedYears.size}/${allYears.size}"
    }

    /**
     * Matching uses the German display name, so the search must use those labels and not the enum
     * names.
     */
    private fun getFilteredStates(): List<TradeState> {
        val search = statusSearchText.get().orEmpty().lowercase()
        if (search.isBlank()) return TradeState.entries
        return TradeState.entries.filter { getStatusDisplayName(it).lowercase().contains(search) }
    }

    /**
     * The when has no else branch, so each added TradeState constant needs its own display name
     * here before the code compiles.
     */
    private fun getStatusDisplayName(state: TradeState): String {
        return when (state) {
            TradeState.PLANNED -> "Geplant"
            TradeState.ACTIVE -> "Aktiv"
            TradeState.ARCHIVED -> "Archiviert"
        }
    }

    private fun buildStatusList() {
        statusListBox.children.clear()
        val filtered = getFilteredStates()
        filtered.forEach { state ->
            val count = allTrades.count { it.db.state == state }
            val cb = CheckBox("${getStatusDisplayName(state)} ($count)").apply {
                userData = state
                isSelected = state in selectedStates
                styleClass.add("filter-checkbox")
                setOnAction {
                    if (isSelected) selectedStates.add(state) else selectedStates.remove(state)
                    updateStatusCount()
                    applyFilters()
                }
            }
            statusListBox.children.add(cb)
        }
        updateStatusCount()
    }

    private fun updateStatusCheckboxes() {
        statusListBox.children.filterIsInstance<CheckBox>().forEach { cb ->
            val state = cb.userData as? TradeState
            cb.isSelected = state != null && state in selectedStates
        }
        updateStatusCount()
    }

    private fun updateStatusCount() {
        // Denominator is the number of TradeState constants, so the search never changes it.
        statusCountLabel.text = "${selectedStates.size}/${TradeState.entries.size}"
    }

    /**
     * The per-row computation runs on the IO dispatcher; KPIs and table are then redrawn on the
     * JavaFX thread so the Unreal and P&L columns show the new values. The equity curve is not
     * redrawn because it uses realized P&L only.
     */
    private suspend fun computeAllUnrealizedPnl() {
        withContext(Dispatchers.IO) {
            allTrades.forEach { it.computeUnrealizedPnl() }
        }
        withContext(Dispatchers.JavaFx) {
            updateKpis()
            updateTable()
        }
    }

    private fun applyFilters() {
        // UUID sets are built once per call so the predicate does a set lookup per row instead of
        // mapping the selections each time.
        val search = searchText.get().orEmpty().lowercase()
        val selectedAccountUuids = selectedAccounts.map { it.uuid }.toSet()
        val selectedStrategyUuids = selectedStrategies.map { it.uuid }.toSet()
        // A new predicate object is installed on every call, which makes the FilteredList
        // re-evaluate all rows even if the logic is unchanged, and fires the listener that resets
        // to page 1.
        filteredTrades.setPredicate { row ->
            val accountUuid = row.db.account?.uuid
            val strategyUuid = row.db.strategy?.uuid
            // Rows without an account always pass the account check.
            val matchesAccount = selectedAccounts.isEmpty() || (accountUuid?.let { it in selectedAccountUuids } ?: true)
            // Rows without a strategy fail here as soon as any strategy is selected.
            val matchesStrategy = selectedStrategies.isEmpty() || strategyUuid in selectedStrategyUuids
            // Rows without a start fail as soon as any year is selected.
            val matchesYear = selectedYears.isEmpty() || row.start?.toLocalDate()?.year?.let { it in selectedYears } ?: false
            val matchesStatus = selectedStates.isEmpty() || row.db.state in selectedStates
            val matchesSearch = search.isBlank()
                || row.db.name.lowercase().contains(search)
                || (row.db.strategy?.name?.lowercase()?.contains(search) ?: false)
                || row.symbols.lowercase().contains(search)
            matchesAccount && matchesStrategy && matchesYear && matchesStatus && matchesSearch
        }

        // These three redraws read the filtered view just updated by setPredicate, so they must
        // follow it.
        updateKpis()
        updateTable()
        updateEquityCurve()
    }

    private fun updateKpis() {
        // A snapshot of the filtered rows used for all KPI figures.
        val trades = filteredTrades.toList()

        // Realized total covers every filtered row, including open ones.
        val totalRealized = trades.sumPnl { it.realizedPnl }
        kpiRealized.text = formatPnl(totalRealized)
        kpiRealized.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
        kpiRealized.styleClass.add(pnlStyleClass(totalRealized))

        kpiTradeCount.text = trades.size.toString()

        // Win rate, average and profit factor use only rows flagged isFlat.
        val closedTrades = trades.filter { it.isFlat }
        if (closedTrades.isNotEmpty()) {
            val winners = closedTrades.count { it.realizedPnl > XBigNum.ZERO }
            // A winner has realized P&L above zero: 3 winners among 4 closed trades gives 75.0%.
            val winRate = (winners.toDouble() / closedTrades.size) * 100
            kpiWinRate.text = "%.1f%%".format(winRate)

            // Average realized P&L per closed trade: total 120 over 4 closed trades shows
            // "+30.00".
            val avgPnl = closedTrades.sumPnl { it.realizedPnl }.div(XBigNum(closedTrades.size))
            kpiAvgPnl.text = formatPnl(avgPnl)
            kpiAvgPnl.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
            kpiAvgPnl.styleClass.add(pnlStyleClass(avgPnl))

            val totalGains = closedTrades.filter { it.realizedPnl > XBigNum.ZERO }.sumPnl { it.realizedPnl }
            // Losses are summed negative and made positive by abs, so the ratio below is gains
            // over losses.
            val totalLosses = closedTrades.filter { it.realizedPnl < XBigNum.ZERO }.sumPnl { it.realizedPnl }.abs()
            // Three cases: with losses the ratio is shown (300/150 gives 2.00, styled positive
            // since at least 1.0); with gains only the factor is "∞"; with neither it is "–" and
            // neutral.
            if (totalLosses > XBigNum.ZERO) {
                val pf = toDouble(totalGains) / toDouble(totalLosses)
                kpiProfitFactor.text = "%.2f".format(pf)
                kpiProfitFactor.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
                kpiProfitFactor.styleClass.add(if (pf >= 1.0) "pnl-positive" else "pnl-negative")
            } else if (totalGains > XBigNum.ZERO) {
                kpiProfitFactor.text = "∞"
                kpiProfitFactor.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
                kpiProfitFactor.styleClass.add("pnl-positive")
            } else {
                kpiProfitFactor.text = "–"
                kpiProfitFactor.styleClass.removeAll("pnl-positive", "pnl-negative", "pnl-neutral")
                kpiProfitFactor.styleClass.add("pnl-neutral")
            }
        } else {
            // Without closed trades the three ratio KPIs show "–" and keep their previous style
            // classes.
            kpiWinRate.text = "–"
            kpiAvgPnl.text = "–"
            kpiProfitFactor.text = "–"
        }
    }

    private fun updateTable() {
        // The body is rebuilt from scratch on every call, only for rows of the current page.
        tableBody.children.clear()

        // Sorted by start ascending, ties broken by trade name; rows with a null start sort first
        // because compareBy treats null as smallest.
        val comparator = compareBy<TradeRow> { it.start }
        val sorted = filteredTrades.sortedWith(comparator.thenBy { it.db.name })
        val totalCount = sorted.size
        val ps = pageSize.get()
        val page = currentPage.get()
        val totalPages = ((totalCount + ps - 1) / ps).coerceAtLeast(1)
        // Both indices are clamped to the row count, so a page beyond the end yields an empty
        // slice rather than an exception.
        val fromIndex = ((page - 1) * ps).coerceAtMost(totalCount)
        val toIndex = (fromIndex + ps).coerceAtMost(totalCount)

        val pageItems = if (totalCount > 0) sorted.subList(fromIndex, toIndex) else emptyList()

        pageItems.forEach { row ->
            tableBody.children.add(createTradeTableRow(row))
        }

        // Counts distinct strategy UUIDs across all filtered rows, not just the current page.
        val uniqueStrategies = filteredTrades.mapNotNull { it.db.strategy?.uuid }.distinct().size
        resultSummaryLabel.text = "$totalCount Trades, $uniqueStrategies Strategien"

        if (totalCount > 0) {
            // One-based range for display: page 3 of 53 rows at size 25 shows "51–53 von 53".
            pagingInfoLabel.text = "${fromIndex + 1}–$toIndex von $totalCount"
        } else {
            pagingInfoLabel.text = "Keine Trades"
        }

        (pagingControlsBox.children.filterIsInstance<Label>().firstOrNull())?.text =
            "Seite $page / $totalPages"

        // Index 0 is the back button and index 1 the forward button, matching the order built in
        // createPagingBar.
        val buttons = pagingControlsBox.children.filterIsInstance<Button>()
        buttons.getOrNull(0)?.isDisable = page <= 1
        buttons.getOrNull(1)?.isDisable = page >= totalPages
    }

    private fun createTradeTableRow(row: TradeRow): HBox {
        return HBox().apply {
            styleClass.add("table-row")
            styleClass.add("clickable")
            alignment = Pos.CENTER_LEFT
            // Clicking anywhere in the row opens the trade detail window.
            setOnMouseClicked { openTradeDetail(row) }

            // Name cell takes the remaining width, like the growing "Trade" header cell.
            val nameLabel = Label(row.db.name).apply {
                styleClass.add("table-cell")
                minWidth = 180.0
                maxWidth = Double.MAX_VALUE
                HBox.setHgrow(this, Priority.ALWAYS)
            }
            children.add(nameLabel)

            // Trades without a strategy show an empty cell.
            children.add(Label(row.db.strategy?.name ?: "").apply {
                styleClass.add("table-cell")
                prefWidth = 120.0
            })

            children.add(Label(row.symbols).apply {
                styleClass.addAll("table-cell", "mono")
                prefWidth = 100.0
            })

            children.add(Label(formatDateRange(row.start, row.end)).apply {
                styleClass.add("table-cell")
                prefWidth = 140.0
            })

            children.add(Label(formatPnl(row.realizedPnl)).apply {
                styleClass.add("table-cell")
                styleClass.add(pnlStyleClass(row.realizedPnl))
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })

            children.add(Label(formatPnl(row.unrealizedPnl)).apply {
                styleClass.add("table-cell")
                styleClass.add(pnlStyleClass(row.unrealizedPnl))
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })

            children.add(Label(formatPnl(row.totalPnl)).apply {
                styleClass.add("table-cell")
                styleClass.add(pnlStyleClass(row.totalPnl))
                prefWidth = 80.0
                alignment = Pos.CENTER_RIGHT
            })
        }
    }

    /**
     * A missing start shows "–"; equal start and end instants show one date; otherwise "start –
     * end" with an empty end part when end is null.
     */
    private fun formatDateRange(start: Instant?, end: Instant?): String {
        if (start == null) return "–"
        val startDate = start.toLocalDate()
        val endDate = end?.toLocalDate()
        // Compares the instants, not the dates, so two instants on the same day still show a range
        // with identical dates.
        return if (start == end) {
            startDate.toString("yyyy-MM-dd")
        } else {
            "${startDate.toString("yyyy-MM-dd")} – ${endDate?.toString("yyyy-MM-dd") ?: ""}"
        }
    }

    private fun updateEquityCurve() {
        // Builds the cumulative realized curve from the current filtered rows.
        val curveData = filteredTrades.toEquityCurveData()

        equityViewModel.updateData(curveData)

        val isPositive = curveData.isPositive
        // The renderer is chosen from the curve's isPositive flag, which requires a new node,
        // because the renderer is passed in when a node is constructed.
        val newRenderer = EquityCurveRenderer.default(isPositive)

        val chartBox = equityCurveNode?.parent as? StackPane
        if (chartBox != null) {
            // The old node is removed before the new one is inserted at index 0, keeping the chart
            // beneath any other children of the StackPane.
            chartBox.children.removeIf { it is EquityCurveNode }
            equityCurveNode = EquityCurveNode(
                renderer = newRenderer,
                stateFactory = { w, h -> equityViewModel.createState(w, h) },
                interactionHandler = EquityInteractionHandler(equityViewModel)
            )
            chartBox.children.add(0, equityCurveNode)
        }
    }

    /**
     * Currency defaults to "USD" and no caller here passes another value.
     */
    private fun List<TradeRow>.toEquityCurveData(currency: String = "USD"): EquityCurveData {
        // Rows without a start are dropped and the rest ordered by start, so the timestamps rise
        // along the curve.
        val sorted = filter { it.start != null }.sortedBy { it.start }
        var cumulative = 0.0
        val points = sorted.map { row ->
            cumulative += toDouble(row.realizedPnl)
            EquityDataPoint(timestamp = row.start?.epochSeconds ?: Long.MAX_VALUE, value = cumulative)
        }
        return EquityCurveData(points = points, currency = currency)
    }

    // ── Actions ───────────────────────────────────────────────────────

    internal fun openTradeDetail(row: TradeRow) {
        // Each call opens a new, independent window showing the trade's detail pane at 1000×700,
        // with a minimum size of 800×600.
        val stage = Stage().apply {
            title = "Trade: ${row.db.name}"
            initStyle(StageStyle.DECORATED)
            minWidth = 800.0
            minHeight = 600.0
            scene = Scene(TradeDetailPane(row.db), 1000.0, 700.0)
        }
        // show returns immediately, so the dashboard stays usable while detail windows are open.
        stage.show()
    }

    // ── Formatting ────────────────────────────────────────────────────

    private fun formatPnl(value: XBigNum): String {
        // Zero and positive values get a "+" sign and negatives keep their own minus: 0 gives
        // "+0.00", -3.456 gives "-3.46"; the decimal separator follows the default locale.
        val prefix = if (value >= XBigNum.ZERO) "+" else ""
        return prefix + "%.2f".format(toDouble(value))
    }

    /**
     * Maps the sign of a value to one of the three pnl style classes used by KPIs and table cells.
     */
    private fun pnlStyleClass(value: XBigNum): String = when {
        value > XBigNum.ZERO -> "pnl-positive"
        value < XBigNum.ZERO -> "pnl-negative"
        else -> "pnl-neutral"
    }

    /**
     * Sums the selected XBigNum values starting from zero, so an empty collection yields ZERO.
     */
    private fun Iterable<TradeRow>.sumPnl(selector: (TradeRow) -> XBigNum): XBigNum =
        fold(XBigNum.ZERO) { acc, t -> acc.plus(selector(t)) }

    override fun dispose() {
        // Cancels the pane's scope, which stops pending loading or unrealized P&L coroutines
        // started in init.
        cancel()
    }
}
