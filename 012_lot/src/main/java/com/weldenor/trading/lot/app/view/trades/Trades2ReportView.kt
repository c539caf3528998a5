/*
 * Builds a JavaFX trade report that stacks an equity curve with window buttons above a second area
 * holding KPI cards, four filter columns and a trade table, using two vertical split panes. Data
 * moves one way: the controller's state flow is mapped, deduplicated with distinctUntilChanged,
 * and turned into observable values, lists or two-way properties for the controls. User edits go
 * back only as controller calls such as setAccountFilter, toggleStrategy, setPeriod or
 * setTradeState, and their effect returns through the same state. The view is its own coroutine
 * scope, and dispose cancels that scope together with the job handed to the controller. CSV export
 * runs on the IO dispatcher, and trade details open in separate stages.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addSeparatorMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.javafx.dsl.addHBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addListView
import com.weldenor.trading.lot.app.javafx.dsl.column
import com.weldenor.trading.lot.app.javafx.dsl.addMenuButton
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.row
import com.weldenor.trading.lot.app.javafx.dsl.addSplitPane
import com.weldenor.trading.lot.app.javafx.dsl.setInitialFirstItemSize
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.vBox
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.javafx.pnl.pnlCell
import com.weldenor.trading.lot.app.plot.equity.EquityCurveNode
import com.weldenor.trading.lot.app.plot.equity.EquityCurveWindow
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.bindPnlQualityMarker
import com.weldenor.trading.lot.app.view.helper.pnlVisibleFlow
import com.weldenor.trading.lot.app.view.helper.replaceWhenPnlMasked
import com.weldenor.trading.lot.app.view.trades.trade.TradePane
import com.weldenor.trading.lot.app.view.window.initLotWindowStyle
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.FlowBooleanProperty
import com.weldenor.trading.lot.util.coroutine.toProperty
import com.weldenor.trading.lot.util.coroutine.toObservableList
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder

import java.util.function.Predicate

import javafx.beans.binding.Bindings
import javafx.beans.value.ObservableStringValue
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.SplitPane
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Rectangle
import javafx.stage.FileChooser
import javafx.stage.Stage
import javafx.util.StringConverter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.datetime.LocalDate

import org.tbee.javafx.scene.layout.MigPane

/**
 * Trades report pane: equity curve on top, KPI strip, filter columns and the trade table below,
 * separated by vertical split panes.
 */
class Trades2ReportView : MigPane("fill, ins 0", "[grow,fill]", "[grow,fill]"), CoroutineScope by CoroutineScope(
    SupervisorJob() +
            Dispatchers.Default +
            catchWithLogging()
), CloseableView {
    /**
     * The scope's context always contains the SupervisorJob created above, so the non-null
     * assertion holds. The controller receives that same job, so cancelling the scope in dispose
     * cancels it as well.
     */
    private val ctrl = TradesPaneController(coroutineContext[Job]!!)
    /**
     * Internal so that other code in the module can read the same state this view renders; every
     * binding below is derived from it.
     */
    internal val state = ctrl.state


    /**
     * The sections are built as separate nodes first, and the two split panes at the end put them
     * together. Because of that order, a new section must exist before it can be added to a split
     * pane.
     */
    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/trades.css"
        styleClass += "trades-pane"

        // The node draws from the equity curve controller's own state, and its events go straight
        // back to that controller's handleEvent, not through this view.
        val equityCurve = EquityCurveNode(
            state = ctrl.equityCurveController.state,
            onEvent = ctrl.equityCurveController::handleEvent
        )
            .apply {
                minHeight = EQUITY_CURVE_MIN_HEIGHT
            }
        // rounded clip, extended below the node so only the top corners are rounded
        equityCurve.clip = Rectangle().apply {
            // A rectangle's arc size is a diameter, so it is twice the radius: 11 gives 22.
            arcWidth = PLATE_INNER_CORNER_RADIUS * 2.0
            arcHeight = PLATE_INNER_CORNER_RADIUS * 2.0
            widthProperty().bind(equityCurve.widthProperty())
            // The clip is made one radius taller than the node, so its rounded bottom corners fall
            // outside the visible area. For example, a node 200 px high gets a 211 px clip, and
            // only the top corners show as rounded.
            heightProperty().bind(equityCurve.heightProperty().add(PLATE_INNER_CORNER_RADIUS))
        }
        // viewing-window picker overlaid top-right of the curve
        val windowGroup = ToggleGroup()
        // One toggle button for each EquityCurveWindow entry, placed in one group, so at most one
        // window is selected at a time.
        val windowButtons = HBox(4.0).apply {
            styleClass += "equity-window-bar"
            // overlay only: transparent gaps must not swallow curve clicks
            isPickOnBounds = false
            // Capping the bar at its preferred size keeps the StackPane from stretching it over
            // the whole curve; otherwise the TOP_RIGHT alignment would have no effect.
            maxWidth = Region.USE_PREF_SIZE
            maxHeight = Region.USE_PREF_SIZE
            for (window in EquityCurveWindow.entries) {
                val button = ToggleButton().apply {
                    i18nText(window.labelKey)
                    styleClass += "equity-window"
                    toggleGroup = windowGroup
                    // Stores the window enum on the button so the node carries the value it stands
                    // for.
                    userData = window
                    // The initial selection is read once from the controller's current state
                    // value. After that, only clicks change which button is selected; no binding
                    // to the state is set up here.
                    isSelected = window == ctrl.equityCurveController.state.value.window
                    setOnAction {
                        // keep the current window selected when its button is clicked again
                        isSelected = true
                        // Each button's action tells the controller which window to use; it does
                        // not change the curve node directly.
                        ctrl.equityCurveController.setWindow(window)
                    }
                }
                children += button
            }
        }
        // The StackPane draws the buttons on top of the curve. The margin keeps them 6 px below
        // the top edge and 10 px from the right edge.
        val curveWithControls = StackPane(equityCurve, windowButtons).apply {
            StackPane.setAlignment(windowButtons, Pos.TOP_RIGHT)
            StackPane.setMargin(windowButtons, Insets(6.0, 10.0, 0.0, 0.0))
        }
        // Zero insets except a 1 px bottom inset; the curve fills the rest of the host.
        val equityCurveHost = migPane("fill, ins 0 0 1 0", "[grow,fill]", "[grow,fill]") {
            styleClass += "equity-curve-host"
            add(curveWithControls, "grow, push")
        }

        // bottom half of the outer split pane: KPI strip above the filter/table split pane
        val content = migPane("fill, ins 0", "[grow,fill]", "[][grow,fill]")

        // Eight growing columns, one for each KPI card added below. Adding a ninth card would need
        // a ninth column spec for the cards to stay in one row.
        val kpiSection = content.addMigPane("ins 0", "[grow][grow][grow][grow][grow][grow][grow][grow]", "[]", "wrap") {
            styleClass += "kpi-section"
            // Each money card uses amountText, which reads one field of the KPI state and shows
            // "–" while that field is null.
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.realized.label",
                    value = amountText { it.realizedPnl },
                    subtitleKey = "trades.kpi.realized.sub"
                ),
                "growx"
            )
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.unrealized.label",
                    value = amountText { it.unrealizedPnl },
                    subtitleKey = "trades.kpi.unrealized.sub"
                ),
                "growx"
            )
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.commission.label",
                    value = amountText { it.commission },
                    subtitleKey = "trades.kpi.commission.sub"
                ),
                "growx"
            )
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.net.label",
                    value = amountText { it.net },
                    subtitleKey = "trades.kpi.net.sub"
                ),
                "growx"
            )
            // Unlike the money cards, win rate does not go through replaceWhenPnlMasked. A null
            // rate shows "–"; any other value is formatted by formatPercent.
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.winRate.label",
                    value = state.map { it.kpi.winRate }
                        .distinctUntilChanged()
                        .map { it?.let(::formatPercent) ?: "–" }
                        .toObservableValue("–"),
                    subtitleKey = "trades.kpi.winRate.sub"
                ),
                "growx"
            )
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.avgWin.label",
                    value = amountText { it.avgWin },
                    subtitleKey = "trades.kpi.avgWin.sub"
                ),
                "growx"
            )
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.avgLoss.label",
                    value = amountText { it.avgLoss },
                    subtitleKey = "trades.kpi.avgLoss.sub"
                ),
                "growx"
            )
            // Trade count is shown as a plain integer, or "–" when null. Like win rate, it is not
            // passed through the P&L mask.
            addAndReturn(
                createKpiCard(
                    titleKey = "trades.kpi.count.label",
                    value = state.map { it.kpi.tradeCount }
                        .distinctUntilChanged()
                        .map { it?.toString() ?: "–" }
                        .toObservableValue("–"),
                    subtitleKey = "trades.kpi.count.sub"
                ),
                "growx"
            )
        }
        // The KPI strip gets the quality marker from the pnlQuality part of the state, with this
        // view given as the scope.
        kpiSection.bindPnlQualityMarker(this@Trades2ReportView, state.map { it.pnlQuality })

        // filter columns: accounts, strategies, period, status
        val filterSection = migPane(
            "ins 0",
            "[grow,fill,sg filter][grow,fill,sg filter][grow,fill,sg filter][grow,fill,sg filter]",
            "[grow,fill]"
        ) {
            styleClass += "filter-section"

            // Accounts column. The count reads selected/total, for example "2/5" when two of five
            // accounts are selected, and shows "-" until the state first emits.
            addAndReturn(
                createFilterColumn(
                    allValues = state.map { it.filter.allAccounts },
                    selectedValues = state.map { it.filter.selectedAccount },
                    headingKey = "trades.filter.accounts.heading",
                    countLabel = state.map { "${it.filter.selectedAccount.size}/${it.filter.allAccounts.size}" }
                        .distinctUntilChanged()
                        .toObservableValue("-"),
                    caption = { it.getName() },
                    filterPromptKey = "trades.filter.accounts.prompt",
                    filterText = state.map { it.filter.accountFilter }.distinctUntilChanged(),
                    setFilterValue = { ctrl.setAccountFilter(it) },
                    filterPredicate = state.map { it.filter.accountFilter }
                        .distinctUntilChanged()
                        .map { text ->
                            Predicate<AccountDB> { account ->
                                text.isNullOrBlank() || account.getName().contains(text, ignoreCase = true)
                            }
                        }
                        .toObservableValue(Predicate<AccountDB> { true }),
                    toggle = { account, selected -> ctrl.toggleAccount(account, selected) },
                    selectAll = { ctrl.selectAllAccounts() },
                    selectNone = { ctrl.selectNoneAccounts() }
                ),
                "grow"
            )

            // Strategies column, wired the same way as accounts but keyed on strategy name and the
            // strategy part of the filter state.
            addAndReturn(
                createFilterColumn(
                    allValues = state.map { it.filter.allStrategies },
                    selectedValues = state.map { it.filter.selectedStrategies },
                    headingKey = "trades.filter.strategies.heading",
                    countLabel = state.map { "${it.filter.selectedStrategies.size}/${it.filter.allStrategies.size}" }
                        .distinctUntilChanged()
                        .toObservableValue("-"),
                    caption = { it.name },
                    filterPromptKey = "trades.filter.strategies.prompt",
                    filterText = state.map { it.filter.strategyFilter }.distinctUntilChanged(),
                    setFilterValue = { ctrl.setStrategyFilter(it) },
                    filterPredicate = state.map { it.filter.strategyFilter }
                        .distinctUntilChanged()
                        .map { text ->
                            Predicate<StrategyDB> { strategy ->
                                text.isNullOrBlank() || strategy.name.contains(text, ignoreCase = true)
                            }
                        }
                        .toObservableValue(Predicate<StrategyDB> { true }),
                    toggle = { strategy, selected -> ctrl.toggleStrategy(strategy, selected) },
                    selectAll = { ctrl.selectAllStrategies() },
                    selectNone = { ctrl.selectNoneStrategies() }
                ),
                "grow"
            )

            // period: preset selector plus two date pickers shown for the custom span
            addAndReturn(
                vBox(6.0) {
                    // The period column builds its own VBox instead of calling createFilterColumn,
                    // because it uses a preset selector and dates rather than a checkbox list. It
                    // reuses the same style classes so it looks like the other columns.
                    styleClass += "filter-column"

                    addHBox(8.0) {
                        alignment = Pos.CENTER_LEFT

                        addLabel {
                            styleClass += "filter-column-title"
                            i18nText("trades.filter.period.heading")
                        }

                        addLabel {
                            styleClass += "filter-count"
                            // The label is recomputed whenever the filter part of the state or the
                            // value from nyTodayFlow changes. The second distinctUntilChanged
                            // drops updates where the text stays the same.
                            textProperty().bind(
                                state.map { it.filter }
                                    .distinctUntilChanged()
                                    .combine(nyTodayFlow()) { filter, today -> periodLabel(filter, today) }
                                    .distinctUntilChanged()
                                    .toObservableValue("")
                            )
                        }
                    }

                    // Lists every TradesPeriod entry and shows each one by its localized label.
                    children += ComboBox<TradesPeriod>().apply {
                        styleClass += "filter-period"
                        maxWidth = Double.MAX_VALUE
                        items.setAll(TradesPeriod.entries)
                        converter = object : StringConverter<TradesPeriod>() {
                            override fun toString(period: TradesPeriod?): String =
                                period?.let { tradesString(it.labelKey) } ?: ""

                            // The combo box is not made editable here, so no typed text is ever
                            // parsed back; returning null only meets the converter contract.
                            override fun fromString(string: String?): TradesPeriod? = null
                        }
                        // Two-way binding: the combo box shows state.filter.period, and a user
                        // choice goes to ctrl.setPeriod. Null values are skipped rather than
                        // passed to the controller.
                        valueProperty().bindBidirectional(
                            state.map { it.filter.period }
                                .distinctUntilChanged()
                                .toProperty { period ->
                                    period?.let(ctrl::setPeriod)
                                }
                        )
                    }

                    addHBox(6.0) {
                        alignment = Pos.CENTER_LEFT
                        // Visibility and managed are bound to the same value, so outside CUSTOM
                        // the date row is hidden and also takes no layout space.
                        state.map { it.filter.period == TradesPeriod.CUSTOM }
                            .distinctUntilChanged()
                            .toObservableValue(false)
                            .let {
                                visibleProperty().bind(it)
                                managedProperty().bind(it)
                            }
                        // The from and to pickers each bind to one date of the filter state and
                        // write back through the matching controller setter.
                        children += createDatePicker(
                            value = { filterState -> filterState.customFrom },
                            set = ctrl::setCustomFrom
                        ).apply { promptTextProperty().bind(tradesText("trades.filter.period.from")) }
                        children += Label("–")
                        children += createDatePicker(
                            value = { filterState -> filterState.customTo },
                            set = ctrl::setCustomTo
                        ).apply { promptTextProperty().bind(tradesText("trades.filter.period.to")) }
                    }
                },
                "grow"
            )

            // Both the caption and the search predicate use the localized status text. The search
            // therefore matches what the user sees, not the enum name.
            addAndReturn(
                createFilterColumn(
                    allValues = state.map { it.filter.allStates },
                    selectedValues = state.map { it.filter.selectedStates },
                    headingKey = "trades.filter.status.heading",
                    countLabel = state.map { "${it.filter.selectedStates.size}/${it.filter.allStates.size}" }
                        .distinctUntilChanged()
                        .toObservableValue("-"),
                    caption = { tradesString(it.statusDisplayKey()) },
                    filterPromptKey = "trades.filter.status.prompt",
                    filterText = state.map { it.filter.stateFilter }.distinctUntilChanged(),
                    setFilterValue = { ctrl.setStateFilter(it) },
                    filterPredicate = state.map { it.filter.stateFilter }
                        .distinctUntilChanged()
                        .map { text ->
                            Predicate<TradeState> { tradeState ->
                                text.isNullOrBlank() ||
                                        tradesString(tradeState.statusDisplayKey()).contains(text, ignoreCase = true)
                            }
                        }
                        .toObservableValue(Predicate<TradeState> { true }),
                    toggle = { tradeState, selected -> ctrl.toggleTradeState(tradeState, selected) },
                    selectAll = { ctrl.selectAllTradeStates() },
                    selectNone = { ctrl.selectNoneTradeStates() }
                ),
                "grow"
            )
        }

        // trade filter input, export menu and the trade table
        val tableSection = migPane("ins 0", "[grow,fill][]", "[][grow,fill]") {
            styleClass += "table-section"

            // The trade search box binds two-way to the trades filter; a null filter is shown as
            // empty text, and every edit goes to ctrl.setTradeFilter.
            addTextField(constraints = "growx") {
                promptTextProperty().bind(tradesText("trades.table.filter.prompt"))
                textProperty().bindBidirectional(
                    state.map { it.trades.tradeFilter.orEmpty() }
                        .distinctUntilChanged()
                        .toProperty { ctrl.setTradeFilter(it) }
                )
            }
            // Export menu: one item each for trades and executions, both passed to exportCsv.
            addMenuButton(constraints = "wrap") {
                i18nText("trades.export.button")
                items += MenuItem().apply {
                    textProperty().bind(tradesText("trades.export.trades.item"))
                    setOnAction { exportCsv(ExportType.TRADES) }
                }
                items += MenuItem().apply {
                    textProperty().bind(tradesText("trades.export.executions.item"))
                    setOnAction { exportCsv(ExportType.EXECUTIONS) }
                }
            }

            // rows are keyed by trade uuid and updated in place
            val allItems = state.map { it.trades.trades }.distinctUntilChanged().toObservableList(
                { it.trade.getUuid() },
                { TradesUI(it) },
                { value, item -> value.update(item) }
            )
            // The table is given a SortedList instead of allItems, so header clicks sort this
            // wrapper and leave the source list's order unchanged.
            val sortedItems = SortedList(allItems)

            addTableView(sortedItems, "grow, push, span 2") {
                columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                // Binding the wrapper's comparator to the table's comparator is what makes header
                // clicks sort the rows; without it, clicking a header would not reorder anything.
                sortedItems.comparatorProperty().bind(comparatorProperty())
                bindPnlQualityMarker(this@Trades2ReportView, state.map { it.pnlQuality })

                addColumn(cellValueFactory = { it.value.date }) {
                    textProperty().bind(tradesText("trades.column.date"))
                }
                addColumn(cellValueFactory = { it.value.name }) {
                    textProperty().bind(tradesText("trades.column.trade"))
                }
                addColumn(cellValueFactory = { it.value.strategie }) {
                    textProperty().bind(tradesText("trades.column.strategy"))
                }
                // The status column shows the localized label. Empty or null cells are cleared
                // because JavaFX reuses cells for different rows.
                addColumn(
                    cellValueFactory = { it.value.state },
                    cellFactory = {
                        object : TableCell<TradesUI, TradeState>() {
                            override fun updateItem(item: TradeState?, empty: Boolean) {
                                super.updateItem(item, empty)
                                text = if (empty || item == null) null else tradesString(item.statusDisplayKey())
                            }
                        }
                    }
                ) {
                    textProperty().bind(tradesText("trades.column.status"))
                }
                addColumn(
                    cellValueFactory = { it.value.symbol },
                    cellFactory = {
                        object : TableCell<TradesUI, String>() {
                            /**
                             * The text is cleared for empty cells so a reused cell does not keep
                             * an earlier row's symbol.
                             */
                            override fun updateItem(item: String?, empty: Boolean) {
                                super.updateItem(item, empty)
                                text = if (empty) null else item
                            }
                        }
                    }
                ) {
                    textProperty().bind(tradesText("trades.column.symbols"))
                }
                // Seeded with the current state value, so P&L headers show the right currency
                // before the first emission is collected.
                val currencyValue = state.map { it.currency }
                    .distinctUntilChanged()
                    .toObservableValue(state.value.currency)
                // Four P&L columns share one currency value. Each column reads a different
                // TradesUI property through pnlColumn.
                pnlColumn(currencyValue, "trades.column.realized", TradesUI::realizedPnl)
                pnlColumn(currencyValue, "trades.column.unrealized", TradesUI::unrealizedPnl)
                pnlColumn(currencyValue, "trades.column.commission", TradesUI::commission)
                pnlColumn(currencyValue, "trades.column.net", TradesUI::netPnl)

                // double-click on a row opens the trade detail window
                row {
                    // Only a double-click on a row that holds a trade opens details; the empty
                    // filler rows below the data are ignored.
                    onMouseClicked = EventHandler { event ->
                        if (event.clickCount == 2 && !isEmpty) {
                            item?.let { openTradeDetail(it.tradeDb) }
                        }
                    }
                }

                setContextMenu {
                    addMenuItem("") {
                        textProperty().bind(tradesText("trades.menu.edit"))
                        // Edit is disabled while nothing is selected. The binding is recomputed
                        // whenever the selected item changes.
                        disableProperty().bind(
                            Bindings.createBooleanBinding(
                                { selectionModel.selectedItem == null },
                                selectionModel.selectedItemProperty()
                            )
                        )
                        setOnAction {
                            selectionModel.selectedItem?.let { openTradeDetail(it.tradeDb) }
                        }
                    }
                    addMenuItem("") {
                        textProperty().bind(tradesText("trades.menu.openOptionStrat"))
                        disableProperty().bind(
                            Bindings.createBooleanBinding(
                                {
                                    // With no selection, the receiver is null and isNullOrEmpty
                                    // returns true, so the item is disabled both when nothing is
                                    // selected and when the selected trade has no open positions.
                                    selectionModel.selectedItem?.openPositions.isNullOrEmpty()
                                },
                                selectionModel.selectedItemProperty()
                            )
                        )
                        setOnAction {
                            // Reads the selection at click time, because it may have changed since
                            // the menu was enabled.
                            val item = selectionModel.selectedItem ?: return@setOnAction
                            val builder = OptionStratUrlBuilder()
                            // positions without contract or entry price are skipped
                            for (position in item.openPositions) {
                                val contract = position.contract ?: continue
                                val entry = position.avgEntryPrice ?: continue
                                builder.addLeg(contract, position.quantity, entry)
                            }
                            // If every position was skipped, for example because none has an entry
                            // price, canBuild decides whether a URL can be built; when it cannot,
                            // nothing is opened.
                            if (builder.canBuild()) {
                                openURL(builder.buildUrl())
                            }
                        }
                    }
                    addSeparatorMenuItem()
                    addMenuItem("") {
                        textProperty().bind(tradesText("trades.menu.planned"))
                        // The three state items are each disabled when the selected trade is
                        // already in that state. Their actions go through ctrl.setTradeState and
                        // do nothing when there is no selection.
                        disableProperty().bind(
                            Bindings.createBooleanBinding(
                                { selectionModel.selectedItem?.tradeDb?.getState() == TradeState.PLANNED },
                                selectionModel.selectedItemProperty()
                            )
                        )
                        setOnAction {
                            selectionModel.selectedItem?.let { ctrl.setTradeState(it.tradeDb, TradeState.PLANNED) }
                        }
                    }
                    addMenuItem("") {
                        textProperty().bind(tradesText("trades.menu.active"))
                        disableProperty().bind(
                            Bindings.createBooleanBinding(
                                { selectionModel.selectedItem?.tradeDb?.getState() == TradeState.ACTIVE },
                                selectionModel.selectedItemProperty()
                            )
                        )
                        setOnAction {
                            selectionModel.selectedItem?.let { ctrl.setTradeState(it.tradeDb, TradeState.ACTIVE) }
                        }
                    }
                    addMenuItem("") {
                        textProperty().bind(tradesText("trades.menu.archive"))
                        disableProperty().bind(
                            Bindings.createBooleanBinding(
                                { selectionModel.selectedItem?.tradeDb?.getState() == TradeState.ARCHIVED },
                                selectionModel.selectedItemProperty()
                            )
                        )
                        setOnAction {
                            selectionModel.selectedItem?.let { ctrl.setTradeState(it.tradeDb, TradeState.ARCHIVED) }
                        }
                    }
                }
            }
        }

        // Inner split pane: filter columns above, table below.
        content.addSplitPane("grow, push") {
            orientation = Orientation.VERTICAL
            items += filterSection
            items += tableSection
            // the table takes the extra height when the window is resized
            SplitPane.setResizableWithParent(filterSection, false)
            // The filter section starts 190 px high; after that, the user can drag the divider.
            setInitialFirstItemSize(FILTER_SECTION_INITIAL_HEIGHT)
        }

        // Outer split pane: equity curve above, everything else below. The curve keeps its height
        // on resize, so extra space goes to the lower area. It starts at 200 px.
        addSplitPane("grow, push") {
            orientation = Orientation.VERTICAL
            items += equityCurveHost
            items += content
            SplitPane.setResizableWithParent(equityCurveHost, false)
            setInitialFirstItemSize(EQUITY_CURVE_INITIAL_HEIGHT)
        }
    }

    /**
     * Title and suggested file name follow the export type. The dialog is limited to .csv files
     * with a localized filter label.
     */
    private fun exportCsv(type: ExportType) {
        val chooser = FileChooser().apply {
            title = when (type) {
                ExportType.TRADES -> tradesString("trades.export.trades.item")
                ExportType.EXECUTIONS -> tradesString("trades.export.executions.item")
            }
            extensionFilters += FileChooser.ExtensionFilter(tradesString("trades.export.csvFilter"), "*.csv")
            initialFileName = when (type) {
                ExportType.TRADES -> "trades.csv"
                ExportType.EXECUTIONS -> "executions.csv"
            }
        }
        // showSaveDialog blocks on the FX thread and returns null when cancelled, which ends the
        // export. A view that is not yet in a window passes a null owner.
        val file = chooser.showSaveDialog(scene?.window) ?: return
        // Writing runs on the IO dispatcher inside this view's scope. Because the scope uses a
        // SupervisorJob, a failure here does not cancel the view's other coroutines.
        launch(Dispatchers.IO) {
            Trades2ReportViewExportCsv(this@Trades2ReportView, file, type).export()
        }
    }

    /**
     * Each call creates a new Stage and TradePane, so opening the same trade twice gives two
     * independent windows.
     */
    private fun openTradeDetail(tradeDb: TradeDB) {
        val detailStage = Stage()
        detailStage.title = tradesFormat("trades.trade.windowTitle", tradeDb.getName())
        // apply the lot window style to the fresh stage
        detailStage.initLotWindowStyle()
        // Minimum 800×600, opening at 1000×700.
        detailStage.minWidth = 800.0
        detailStage.minHeight = 600.0
        val detailPane = TradePane(tradeDb)
        detailStage.scene = Scene(detailPane, 1000.0, 700.0)
        detailStage.show()
        // The filter sits on the scene, so Shortcut+W (Ctrl or Cmd depending on the platform)
        // closes the window before any focused control can consume the key.
        detailStage.scene.addEventFilter(KeyEvent.KEY_PRESSED) { event ->
            if (event.code == KeyCode.W && event.isShortcutDown) {
                detailStage.close()
                event.consume()
            }
        }
    }

    /**
     * Cancelling the scope stops every coroutine launched on it, including the filter-list
     * collectors and any running export. It also cancels the job given to the controller.
     */
    override fun dispose() {
        cancel("leave pane")
    }

    /**
     * KPI amount text, masked while P&L is hidden; `–` until a value arrives.
     */
    private fun amountText(amount: (KpiState) -> XBigNum?): ObservableValue<String> =
        state.map { amount(it.kpi) }
            .distinctUntilChanged()
            .map { it?.toString() ?: "–" }
            .replaceWhenPnlMasked()
            .toObservableValue("–")

    /**
     * KPI card with title, value and subtitle labels.
     */
    private fun createKpiCard(titleKey: String, value: ObservableValue<String>, subtitleKey: String): VBox = vBox(2.0) {
        styleClass += "kpi-card"
        padding = Insets(12.0, 14.0, 12.0, 14.0)

        addLabel {
            styleClass += "kpi-label"
            i18nText(titleKey)
        }

        addLabel {
            styleClass += "kpi-value"
            textProperty().bind(value)
        }

        addLabel {
            styleClass += "kpi-sub"
            i18nText(subtitleKey)
        }
    }

    /**
     * Date picker bound two-way to one date of the filter state.
     */
    private fun createDatePicker(
        value: (FilterState) -> LocalDate?,
        set: (LocalDate?) -> Unit
    ): DatePicker {
        // Bridges kotlinx and java.time dates both ways. Clearing the picker gives null, which is
        // passed on to the setter as null.
        return DatePicker().apply {
            styleClass += "filter-date"
            prefWidth = FILTER_DATE_PREF_WIDTH
            valueProperty().bindBidirectional(
                state.map { value(it.filter)?.toJavaLocalDate() }
                    .distinctUntilChanged()
                    .toProperty { date ->
                        set(date?.toKotlinLocalDate())
                    }
            )
        }
    }

    /**
     * Filter column: heading with count, search field, checkbox list and all/none buttons.
     */
    private fun <T> createFilterColumn(
        allValues: Flow<List<T>>,
        selectedValues: Flow<List<T>>,
        headingKey: String,
        countLabel: ObservableValue<String>,
        caption: (T) -> String,
        filterPromptKey: String,
        filterText: Flow<String?>,
        setFilterValue: (String?) -> Unit,
        filterPredicate: ObservableValue<Predicate<T>>,
        toggle: (T, Boolean) -> Unit,
        selectAll: () -> Unit,
        selectNone: () -> Unit
    ): VBox {
        // Generic over the item type. Items, selection and search text all come from flows, and
        // every change goes back through the callbacks, so the column holds no filter state of its
        // own.
        return vBox(6.0) {
            styleClass += "filter-column"

            addHBox(8.0) {
                alignment = Pos.CENTER_LEFT

                addLabel {
                    styleClass += "filter-column-title"
                    i18nText(headingKey)
                }

                addLabel {
                    styleClass += "filter-count"
                    textProperty().bind(countLabel)
                }
            }

            // search field narrowing the checkbox list; blank input clears the filter
            addTextField {
                // The text field shows null as empty; any blank input, including spaces only, is
                // sent as null.
                promptTextProperty().bind(tradesText(filterPromptKey))
                styleClass += "filter-search"
                textProperty().bindBidirectional(
                    filterText.map { it.orEmpty() }
                        .distinctUntilChanged()
                        .toProperty { text -> setFilterValue(if (text.isBlank()) null else text) }
                )
            }

            // The list is filled on the FX thread from the flow on this view's scope, so it is
            // empty until the first value is collected and stops updating once dispose cancels
            // the scope.
            val allItems = FXCollections.observableList<T>(ArrayList())
            launch(Dispatchers.Main) {
                allValues.collect { values -> allItems.setAll(values) }
            }
            // Binding the predicate means a new search text only re-filters the existing list; the
            // source list is not rebuilt.
            val filteredList = FilteredList(allItems)
            filteredList.predicateProperty().bind(filterPredicate)

            // The list grows vertically to fill the column, but never gets shorter than 40 px.
            addListView(filteredList) {
                prefHeight = FILTER_LIST_PREF_HEIGHT
                minHeight = FILTER_LIST_MIN_HEIGHT
                VBox.setVgrow(this, Priority.ALWAYS)
                styleClass += "filter-list-scroll"

                // One CheckBox is created per cell and reused for every item that cell shows.
                column {
                    val checkBox = CheckBox().apply {
                        styleClass += "filter-checkbox"
                    }

                    // the selection property of the previous item must be unbound and
                    // disposed before the reused cell is bound to the next item
                    var boundProperty: FlowBooleanProperty? = null
                    onUpdateItem = { item, empty ->
                        boundProperty?.let { property ->
                            checkBox.selectedProperty().unbindBidirectional(property)
                            property.dispose()
                        }
                        if (empty || item == null) {
                            // Empty cells drop their graphic so a reused cell does not show a
                            // stale checkbox.
                            boundProperty = null
                            graphic = null
                        } else {
                            checkBox.text = caption(item)
                            // The checkbox is checked when the item is in the selected list; for
                            // example, item A with selection [A, B] is checked. Unchecking calls
                            // toggle(A, false), and the new selection comes back through the
                            // state.
                            val property = selectedValues.map { item in it }
                                .distinctUntilChanged()
                                .toProperty { selected -> toggle(item, selected) }
                            boundProperty = property
                            checkBox.selectedProperty().bindBidirectional(property)
                            graphic = checkBox
                        }
                    }
                }
            }

            // All and None call the controller once for the whole column instead of toggling items
            // one by one.
            addHBox(4.0) {
                addButton {
                    styleClass += "filter-quick-btn"
                    i18nText("trades.filter.all.button")
                    setOnAction { selectAll() }
                }
                addButton {
                    styleClass += "filter-quick-btn"
                    i18nText("trades.filter.none.button")
                    setOnAction { selectNone() }
                }
            }
        }
    }

    /**
     * P&L column whose header shows the label and the current currency; hidden while P&L is masked.
     */
    private fun TableView<TradesUI>.pnlColumn(
        currencyValue: ObservableStringValue,
        headerKey: String,
        value: (TradesUI) -> ObservableValue<XBigNum?>
    ): TableColumn<TradesUI, XBigNum?> =
        addColumn(
            cellValueFactory = { value(it.value) },
            cellFactory = pnlCell()
        ) {
            // The header joins the localized label and the currency, for example "Net USD". It is
            // rebuilt when either the currency or the locale changes.
            textProperty().bind(
                Bindings.createStringBinding(
                    { "${tradesString(headerKey)} ${currencyValue.value}" },
                    currencyValue,
                    I18n.localeProperty
                )
            )
            // Every P&L column hides together while P&L is masked; it is visible until
            // pnlVisibleFlow first emits.
            visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
        }

    /**
     * Layout sizes in pixels. PLATE_INNER_CORNER_RADIUS sets both the clip arc and how far the
     * clip extends below the equity curve.
     */
    private companion object {
        const val EQUITY_CURVE_MIN_HEIGHT = 120.0
        const val EQUITY_CURVE_INITIAL_HEIGHT = 200.0
        const val PLATE_INNER_CORNER_RADIUS = 11.0
        const val FILTER_LIST_PREF_HEIGHT = 80.0
        const val FILTER_LIST_MIN_HEIGHT = 40.0
        const val FILTER_DATE_PREF_WIDTH = 120.0
        const val FILTER_SECTION_INITIAL_HEIGHT = 190.0
    }
}
