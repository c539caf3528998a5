/*
 * Builds a form for sizing and placing a stock trade from a direction, entry price, stop loss,
 * risk amount, optional strategy and desk. Below the form it adds an open-trades section with a
 * close button. Every edit goes through a setter on SmartEntryEquitiesController, which owns a
 * MutableStateFlow of SmartEntryEquitiesState. The view maps that flow into JavaFX properties, or
 * collects it and switches to Dispatchers.Main to touch nodes, so each label, preview field and
 * button state follows it. Closing works as a round trip: selecting a row and clicking close asks
 * the controller for a plan, the controller emits it on closePlans, and the view confirms it in a
 * dialog before calling executeClose.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OptionFilter
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.converter.DecimalLotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addHBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addToggleButton
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.common.SearchOptionableDialog.Companion.searchOptionableAsset
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.common.OptionableAsset
import com.weldenor.trading.lot.app.view.common.SearchOptionableDialog
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.SmartEntryClosePlan
import com.weldenor.trading.lot.business.strategy.TradeDirection
import com.weldenor.trading.lot.business.strategy.canCloseSmartEntryTrade
import com.weldenor.trading.lot.business.strategy.deskUsableForClose
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.binding.Bindings
import javafx.css.PseudoClass
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ToggleGroup
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.stage.Stage

import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tbee.javafx.scene.layout.MigPane

/**
 * The view is its own coroutine scope. It runs on Dispatchers.Default, so every collector below
 * that touches a node first switches with withContext(Dispatchers.Main). The SupervisorJob keeps
 * one failed child from cancelling its sibling collectors.
 */
class SmartEntryEquitiesView : MigPane("fill", "[][]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {

    /**
     * The context built in the class header always holds the SupervisorJob, so the non-null
     * assertion holds. The controller receives that same Job.
     */
    private val ctrl = SmartEntryEquitiesController(coroutineContext[Job]!!)
    /**
     * The view only reads this flow. Every change it makes goes through a ctrl setter.
     */
    private val state: MutableStateFlow<SmartEntryEquitiesState> = ctrl.state
    /**
     * Holds the desk chosen in the account combo box. The place-order action reads it directly at
     * click time.
     */
    private val deskSelection: AccountChoice = AccountChoice(this)
    /**
     * Property form of the chosen desk. The place-order disable binding reads it, and it
     * recomputes only when a different value is emitted, not when fields inside the same Desk
     * change.
     */
    private val deskProperty: FlowObjectProperty<Desk?> = toProperty(deskSelection.value)
    /**
     * A getter, so each access re-reads the StateFlow that ConnectionManager currently exposes.
     * The init block subscribes to the flow present at construction, while the search button looks
     * it up again on every click.
     */
    private val market: StateFlow<Market?> get() = ConnectionManager.activeMarket.value
    /**
     * Maps account keys to desks at the active market. deskOf, confirmClose and the close-button
     * binding resolve a trade's account through it.
     */
    private val desksProp: FlowObjectProperty<Map<AccountKey, Desk>?> =
        toProperty(ConnectionManager.desksAtActiveMarket)

    /**
     * The form pane is built first and the open-trades section second, so the section sits below
     * the form.
     */
    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // Shared by the strategy label and combo box, so both are shown only while the state
        // reports carbonLicensed.
        val carbonProp = toProperty(state.map { it.carbonLicensed }.distinctUntilChanged())

        // Receives a boolean property that is true only while a market is active.
        addStrategyContentPane(
            toProperty(market.map { it != null }.distinctUntilChanged()),
            "[][]",
            sCc = "growx, span 2, wrap",
        ) {
            // Heading
            addLabel(constraints = "span 2, wrap") {
                i18nText("smartEntryEquities.title.heading")
                styleClass.add("heading1")
            }
            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {

                // Ticker search (includes TradingView link in same row)
                addHBox(constraints = "wrap") {
                    // The row holds the search button, plus a chart link that appears once a stock
                    // is chosen.
                    alignment = Pos.CENTER_LEFT
                    add(createUnderlyingSearchButton())
                    // The link is bound visible only when a stock is set. Its handler reads the
                    // state again at click time, so nothing opens if the stock has since been
                    // cleared; it passes a one-day duration to the URL builder.
                    add(Hyperlink("TradingView").also { link ->
                        link.visibleProperty().bind(
                            toProperty(state.map { it.stock != null }.distinctUntilChanged()),
                        )
                        link.setOnAction { state.value.stock?.let { openURL(tradingViewUrl(it, 1.days)) } }
                    }, "hidemode 3")
                }

                // Direction toggle
                addLabel { i18nText("smartEntryEquities.direction.label") }
                addHBox(constraints = "wrap") {
                    val group = ToggleGroup()
                    val longBtn = addToggleButton(toggleGroup = group) {
                        i18nText("smartEntryEquities.directionLong.button")
                        styleClass.addAll("direction-toggle", "direction-long")
                    }
                    val shortBtn = addToggleButton(toggleGroup = group) {
                        i18nText("smartEntryEquities.directionShort.button")
                        styleClass.addAll("direction-toggle", "direction-short")
                    }
                    // The initial selection is set before the listener is attached, so opening the
                    // view does not call setDirection.
                    when (state.value.direction) {
                        TradeDirection.LONG -> longBtn.isSelected = true
                        TradeDirection.SHORT -> shortBtn.isSelected = true
                    }
                    // A ToggleGroup lets the user deselect the selected button, which reports a
                    // null selection. Reselecting old fires this listener again with a non-null
                    // value, so setDirection is called once more with the unchanged direction.
                    group.selectedToggleProperty().addListener { _, old, sel ->
                        if (sel == null) {
                            // keep current selection on deselect attempt
                            old?.isSelected = true
                        } else {
                            // Identity comparison is enough because the group holds exactly these
                            // two buttons.
                            ctrl.setDirection(if (sel === longBtn) TradeDirection.LONG else TradeDirection.SHORT)
                        }
                    }
                }

                // Entry price
                addLabel { i18nText("smartEntryEquities.entry.label") }
                // Unlike the stop loss and risk fields below, this field is not marked required.
                addLotTextField(
                    state.map { it.entryPrice }.distinctUntilChanged(),
                    { ctrl.setEntryPrice(it) },
                    converter = DecimalLotConverter(),
                    constraints = "wrap",
                )

                // Stop loss
                addLabel { i18nText("smartEntryEquities.stopLoss.label") }
                addLotTextField(
                    state.map { it.stopLoss }.distinctUntilChanged(),
                    { ctrl.setStopLoss(it) },
                    converter = DecimalLotConverter(),
                    required = true,
                    constraints = "wrap",
                )

                // Risk (currency-aware)
                addLabel {
                    // Follows the configured system currency so the risk label names the currency
                    // the risk is entered in.
                    val currencyProp = toProperty(PreConfiguration.state.map { it.systemCurrency }.distinctUntilChanged())
                    // The label is rebuilt when the currency or the UI locale changes.
                    textProperty().bind(
                        Bindings.createStringBinding(
                            {
                                // Falls back to reading the configuration directly while the
                                // property has no value yet.
                                val cur = currencyProp.value ?: PreConfiguration.state.value.systemCurrency
                                strategyFormat("smartEntryEquities.risk.label", cur)
                            },
                            currencyProp, I18n.localeProperty,
                        ),
                    )
                }
                addLotTextField(
                    state.map { it.risk }.distinctUntilChanged(),
                    { ctrl.setRisk(it) },
                    converter = DecimalLotConverter(),
                    required = true,
                    constraints = "wrap",
                )

                // Currency conversion (read-only)
                addLabel { i18nText("smartEntryEquities.conversion.label") }
                addLabel(constraints = "wrap") {
                    // One Triple carries stock, loading flag and rate, so a change to any of them
                    // rebuilds the text once.
                    val convProp = toProperty(
                        state.map { Triple(it.stock, it.conversionLoading, it.conversionRate) }.distinctUntilChanged(),
                    )
                    textProperty().bind(
                        Bindings.createStringBinding(
                            {
                                // A dash is shown until the property has its first value.
                                val triple = convProp.value
                                    ?: return@createStringBinding "–"
                                val stock = triple.first
                                val loading = triple.second
                                val rate = triple.third
                                val systemCur = PreConfiguration.state.value.systemCurrency
                                // Order matters: no stock gives a dash, loading wins over any
                                // stale rate, and a missing rate shows the not-found text naming
                                // both currencies. Otherwise the rate is shown at scale 4, with
                                // the system currency first and the stock's currency last.
                                when {
                                    stock == null -> "–"
                                    loading -> strategyString("smartEntryEquities.currency.loading")
                                    rate == null -> strategyFormat(
                                        "smartEntryEquities.currency.notFound",
                                        systemCur, stock.currency,
                                    )
                                    else -> strategyFormat(
                                        "smartEntryEquities.currency.rate",
                                        systemCur, rate.convertToScale(4).toString(), stock.currency,
                                    )
                                }
                            },
                            convProp, I18n.localeProperty,
                        ),
                    )
                }

                // Strategy
                addLabel(constraints = "hidemode 3") {
                    i18nText("smartEntryEquities.strategy.label")
                    visibleProperty().bind(carbonProp)
                }
                // Hidden together with its label when carbonLicensed is false. hidemode 3 lets
                // hidden cells give up their space.
                addComboBox<StrategyChoice?>(constraints = "hidemode 3, wrap") {
                    visibleProperty().bind(carbonProp)
                    promptTextProperty().bind(strategyText("smartEntryEquities.strategy.prompt"))
                    bindStrategyChoices(this)
                }

                // Desk selection
                addLabel { i18nText("smartEntryEquities.account.label") }
                // The selection is written into deskSelection, which the place-order action and
                // deskProperty read.
                addDeskAccountComboBox(this@SmartEntryEquitiesView, deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("smartEntryEquities.account.prompt"))
                }

                // Transmit toggle
                addCheckBox(constraints = "wrap") {
                    i18nText("smartEntryEquities.transmit.check")
                    // The bidirectional binding sends checkbox clicks to ctrl.setTransmit, and
                    // state changes move the checkbox back.
                    selectedProperty().bindBidirectional(
                        toProperty(state.map { it.transmit }.distinctUntilChanged()) { ctrl.setTransmit(it) },
                    )
                }

                // Preview
                val previewQtyLabel = Label("–")
                // All preview labels start with a dash until a preview exists.
                val previewValueLabel = Label("–")
                val previewRiskLabel = Label("–")
                val previewDeltaLabel = Label("–")
                // Setting the minimum height to the preferred height stops the wrapped order text
                // from being squeezed to an ellipsis.
                val previewOrdersLabel = Label().apply {
                    styleClass.add("description")
                    isWrapText = true
                    minHeight = Region.USE_PREF_SIZE
                    isVisible = false
                }
                val previewNoteLabel = Label().apply {
                    styleClass.add("description"); isWrapText = true; isVisible = false
                }
                val previewErrorLabel = Label().apply {
                    styleClass.add("text-danger"); isWrapText = true; isVisible = false
                }

                addSeparator("growx, span 2, wrap")
                // Each preview row is a caption in the first column and its value label in the
                // second.
                addLabel { i18nText("smartEntryEquities.previewQuantity.label") }; add(
                    previewQtyLabel,
                    "wrap",
                )
                addLabel { i18nText("smartEntryEquities.previewPositionValue.label") }; add(
                    previewValueLabel,
                    "wrap",
                )
                addLabel { i18nText("smartEntryEquities.previewRisk.label") }; add(previewRiskLabel, "wrap")
                addLabel { i18nText("smartEntryEquities.previewStopDistance.label") }; add(
                    previewDeltaLabel,
                    "wrap",
                )
                // These three rows span both columns and are hidden while their text is absent.
                // wmin 0 lets wrapped text shrink with the pane instead of widening it.
                add(previewOrdersLabel, "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap")
                add(previewNoteLabel, "hidemode 3, span 2, growx, wmin 0, wrap")
                add(previewErrorLabel, "hidemode 3, span 2, growx, wmin 0, wrap")

                // One property drives every preview label.
                val previewProp = toProperty(state.map { it.preview }.distinctUntilChanged())
                // Quantity goes through render, so it also depends on the locale. Value, risk and
                // stop distance are used as they are, so they depend only on the preview.
                previewQtyLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.quantity?.let { render(it) } ?: "–" },
                        previewProp, I18n.localeProperty,
                    ),
                )
                previewValueLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.positionValue ?: "–" },
                        previewProp,
                    ),
                )
                previewRiskLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.effectiveRisk ?: "–" },
                        previewProp,
                    ),
                )
                previewDeltaLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.stopDistance ?: "–" },
                        previewProp,
                    ),
                )
                previewOrdersLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.orders?.let { render(it) } ?: "" },
                        previewProp, I18n.localeProperty,
                    ),
                )
                // Orders, note and error text fall back to an empty string. Visibility follows the
                // same null check, so the rows collapse when empty.
                previewOrdersLabel.visibleProperty().bind(
                    Bindings.createBooleanBinding(
                        { previewProp.value?.orders != null },
                        previewProp,
                    ),
                )
                previewNoteLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.note?.let { render(it) } ?: "" },
                        previewProp, I18n.localeProperty,
                    ),
                )
                previewNoteLabel.visibleProperty().bind(
                    Bindings.createBooleanBinding(
                        { previewProp.value?.note != null },
                        previewProp,
                    ),
                )
                previewErrorLabel.textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProp.value?.error?.let { render(it) } ?: "" },
                        previewProp, I18n.localeProperty,
                    ),
                )
                previewErrorLabel.visibleProperty().bind(
                    Bindings.createBooleanBinding(
                        { previewProp.value?.error != null },
                        previewProp,
                    ),
                )

                // Execute (disclaimer shown above the buttons)
                val runningProp = toProperty(state.map { it.running }.distinctUntilChanged())
                // Each place-order condition gets its own property so the disable binding can list
                // them as dependencies.
                val stopLossValidProp = toProperty(state.map { it.stopLossValid }.distinctUntilChanged())
                val riskValidProp = toProperty(state.map { it.riskValid }.distinctUntilChanged())
                val conversionRateProp = toProperty(state.map { it.conversionRate }.distinctUntilChanged())
                val strategyMissingProp = toProperty(state.map { it.strategyMissing }.distinctUntilChanged())
                // Adds the order disclaimer directly above the place-order button.
                addOrderDisclaimer()
                addButton(constraints = "gap top 10") {
                    i18nText("smartEntryEquities.placeOrder.button")
                    styleClass.add("btn-primary")
                    // Reads the chosen desk at click time and does nothing when none is chosen.
                    setOnAction { deskSelection.value.value?.let { ctrl.placeOrder(it) } }
                    disableProperty().bind(
                        Bindings.createBooleanBinding(
                            {
                                // The button is enabled only when all of these hold: not running,
                                // the desk has orders and is healthy, stop loss and risk are
                                // valid, a conversion rate exists, the preview has no error and no
                                // strategy is missing. For example, a rate of null alone keeps the
                                // button disabled even with valid inputs.
                                runningProp.value == true ||
                                    deskProperty.value?.orders == null ||
                                    deskProperty.value?.healthy != true ||
                                    stopLossValidProp.value != true ||
                                    riskValidProp.value != true ||
                                    conversionRateProp.value == null ||
                                    previewProp.value?.error != null ||
                                    strategyMissingProp.value == true
                            },
                            deskProperty, runningProp, stopLossValidProp, riskValidProp,
                            conversionRateProp, previewProp, strategyMissingProp,
                        ),
                    )
                }
                // Shown while an order placement is running.
                addProgressIndicator("h 24lp, wrap") {
                    visibleProperty().bind(runningProp)
                }
            }

            // Description
            addSeparator("growx, span 2, wrap")
            // Shows the controller's current message, rendered in the active locale.
            val descriptionLabel = addLabel(constraints = "span 2, wrap") {
                styleClass.add("description")
                val msgProp = toProperty(state.map { it.message }.distinctUntilChanged())
                textProperty().bind(
                    Bindings.createStringBinding(
                        { msgProp.value?.render() ?: "" },
                        msgProp, I18n.localeProperty,
                    ),
                )
            }
            // Visibility and the error pseudo-class are set by collectors rather than bindings, so
            // both switch to the FX thread.
            launch {
                state.map { it.message != null }.distinctUntilChanged().collect { visible ->
                    withContext(Dispatchers.Main) { descriptionLabel.isVisible = visible }
                }
            }
            launch {
                state.map { it.isError }.distinctUntilChanged().collect { error ->
                    withContext(Dispatchers.Main) {
                        // Toggles the error pseudo-class so the stylesheet can restyle error
                        // messages.
                        descriptionLabel.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), error)
                    }
                }
            }
            // Collects the market flow captured at construction. A new market resolves the current
            // stock again against it, and the update is skipped while either the market or the
            // stock is null.
            launch {
                // Re-resolve the selected stock when the active market changes
                market.collect { m ->
                    val stock = state.value.stock
                    if (m != null && stock != null) {
                        ctrl.setStock(stock, m)
                    }
                }
            }
        }

        // Assigned inside the open trades section builder below
        lateinit var closeButton: Button
        // Lists trades tagged with the reference "smartentry". closeButton is assigned inside the
        // builder and used right after this call, so the builder must run before
        // addOpenTradesSection returns or the lateinit read throws.
        val openTrades = addOpenTradesSection(
            OpenTradesSource.ByRef("smartentry"),
            "grow, push, hidemode 3, span 2, wrap",
            showSymbols = true,
            showStrategy = true,
            showStatus = true,
            strategyFilter = true,
            header = { addOrderDisclaimer() },
        ) {
            // The two notes appear only when the state reports a regular-hours restriction or an
            // unavailable close target.
            addLabel(constraints = "hidemode 3") {
                styleClass.add("description")
                i18nText("smartEntryEquities.close.rthOnly")
                visibleProperty().bind(toProperty(state.map { it.closeRthOnly }.distinctUntilChanged()))
            }
            addLabel(constraints = "hidemode 3") {
                styleClass.add("description")
                i18nText("smartEntryEquities.close.targetUnavailable")
                visibleProperty().bind(toProperty(state.map { it.closeTargetUnavailable }.distinctUntilChanged()))
            }
            closeButton = addButton {
                i18nText("smartEntryEquities.close.button")
                styleClass.add("btn-ghost")
            }
        }
        // Adds the min-rows-5 style class to the table.
        openTrades.table.styleClass.add("min-rows-5")
        bindCloseButton(closeButton, openTrades)
        // Redraws the table cells each time closeRunning flips.
        launch {
            state.map { it.closeRunning }.distinctUntilChanged().collect {
                withContext(Dispatchers.Main) { openTrades.table.refresh() }
            }
        }
        // Each plan the controller emits is confirmed on the FX thread, because confirmClose opens
        // a modal dialog.
        launch {
            ctrl.closePlans.collect { plan ->
                withContext(Dispatchers.Main) { confirmClose(plan) }
            }
        }
    }

    /**
     * Cancelling the scope stops every collector launched by this view.
     */
    override fun dispose() = cancel()

    /** Desk owning [row]'s order account; null when it cannot be resolved. */
    private fun deskOf(row: OpenTradeRowState?): Desk? =
        row?.orderAccount?.let { desksProp.value?.get(AccountKey(it)) }

    /** Keeps [combo] in sync with the state's strategy choices and forwards user selections to the controller. */
    private fun bindStrategyChoices(combo: ComboBox<StrategyChoice?>) {
        // Set only on the FX thread while the combo box is filled from state. While setAll and the
        // value assignment run, the listener ignores the changes they fire, so the controller is
        // not sent its own value back or a transient null.
        var updating = false
        launch {
            state.map { it.strategyChoices to it.strategy }.distinctUntilChanged().collect { (choices, selected) ->
                withContext(Dispatchers.Main) {
                    updating = true
                    try {
                        combo.items.setAll(choices)
                        combo.value = selected
                    } finally {
                        updating = false
                    }
                }
            }
        }
        // Only user selections reach ctrl.setStrategy.
        combo.valueProperty().addListener { _, _, v -> if (!updating) ctrl.setStrategy(v) }
    }

    /**
     * Enables [closeButton] only while the selected trade can be closed; on click the controller
     * prepares the close plan for the desk owning the trade's account.
     */
    private fun bindCloseButton(closeButton: Button, openTrades: OpenTradesSection) {
        // Follows the selected row's stateProperty, so rowState changes both when the selection
        // moves and when the selected row's state updates.
        val rowState = openTrades.selectedRow.flatMap { it.stateProperty }
        // The controller receives every row-state change, including null when the selection is
        // cleared.
        rowState.addListener { _, _, row -> ctrl.setCloseRow(row) }
        val runningProp = toProperty(state.map { it.closeRunning }.distinctUntilChanged())
        val sessionOkProp = toProperty(state.map { it.closeSessionOk }.distinctUntilChanged())
        closeButton.disableProperty().bind(
            Bindings.createBooleanBinding(
                {
                    // With no selection, the rule gets selected false, zero open orders and a zero
                    // net position. The desk is resolved again whenever desksProp changes.
                    val row = rowState.value
                    !canCloseSmartEntryTrade(
                        selected = row != null,
                        openOrderCount = row?.openOrderCount ?: 0,
                        netPosition = row?.netPosition ?: XBigNum.ZERO,
                        running = runningProp.value == true,
                        deskUsable = deskUsableForClose(deskOf(row)),
                        regularHours = sessionOkProp.value == true,
                    )
                },
                rowState, runningProp, desksProp, sessionOkProp,
            ),
        )
        // The desk is resolved again at click time. If the account has no desk, the controller
        // reports it instead of preparing a close.
        closeButton.setOnAction {
            val row = openTrades.selectedRow.value ?: return@setOnAction
            val account = deskOf(row.stateProperty.value)
            if (account == null) {
                ctrl.reportCloseAccountUnavailable()
            } else {
                ctrl.prepareClose(row.trade, account)
            }
        }
    }

    /** Asks for confirmation; on OK hands [plan] to the controller for execution. */
    internal fun confirmClose(plan: SmartEntryClosePlan) {
        // A plan without an action is dropped without a dialog.
        val action = plan.action ?: return
        // The account comes from the first order of the trade that carries one, not from the row.
        val account = plan.trade.getOrders().firstNotNullOfOrNull { it.getAccount() }
        val desk = account?.let { desksProp.value?.get(AccountKey(it)) }
        // The account and desk must both resolve at confirm time, or the controller is told and
        // nothing closes.
        if (account == null || desk == null) {
            ctrl.reportCloseAccountUnavailable()
            return
        }
        // In a streaming mode that masks balances, the account name is replaced with asterisks in
        // the dialog.
        val accountName = if (PreConfiguration.state.value.streamingMode.masksBalance) {
            "********"
        } else {
            AccountManager.displayName(account)
        }
        // The transmit note is appended only when the action has a side.
        val transmitNote = if (action.side != null) {
            "\n\n${strategyString("smartEntryEquities.close.transmitNote")}"
        } else {
            ""
        }
        val alert = Alert(
            Alert.AlertType.CONFIRMATION,
            renderCloseAction(action, plan.stock.symbol) + transmitNote,
            ButtonType.OK,
            ButtonType.CANCEL,
        )
        // Needs the view to be attached to a window, because the owner is taken from scene.window.
        alert.initOwner(scene.window)
        alert.title = strategyString("smartEntryEquities.close.dialogTitle")
        alert.headerText =
            strategyFormat("smartEntryEquities.close.header", plan.trade.name) +
            "\n" +
            strategyFormat("smartEntryEquities.close.account", accountName)
        alert.applyLotStyle()
        // Closing the dialog without choosing counts as cancel. On OK the plan runs against the
        // desk resolved here.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            ctrl.executeClose(plan, desk)
        }
    }

    private fun createUnderlyingSearchButton(): Button {
        // A 24 by 24 icon that keeps its aspect ratio.
        val assetIcon = ImageView().apply {
            fitWidth = 24.0
            fitHeight = 24.0
            isPreserveRatio = true
            isSmooth = true
        }

        val tickerLabel = Label(strategyString("smartEntryEquities.underlyingSearch.label")).apply {
            style = "-fx-font-size: 13px; -fx-font-weight: bold;"
        }
        // Binding managed to visible makes the hidden description give up its layout space.
        val descriptionLabel = Label().apply {
            style = "-fx-font-size: 11px; -fx-text-fill: #666666;"
            isVisible = false
            managedProperty().bind(visibleProperty())
        }

        launch {
            state.map { it.stock?.symbol }.distinctUntilChanged().collect { symbol ->
                withContext(Dispatchers.Main) {
                    // Shows the stock symbol, or the default prompt when no stock is set.
                    tickerLabel.text = symbol ?: strategyString("smartEntryEquities.underlyingSearch.label")
                }
            }
        }
        launch {
            state.map { it.assetIcon }.distinctUntilChanged().collect { image ->
                withContext(Dispatchers.Main) { assetIcon.image = image }
            }
        }
        launch {
            state.map { it.stockLongName }.distinctUntilChanged().collect { text ->
                withContext(Dispatchers.Main) {
                    descriptionLabel.text = text.orEmpty()
                    // Hidden when the long name is null or empty.
                    descriptionLabel.isVisible = !text.isNullOrEmpty()
                }
            }
        }

        val hbox = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                assetIcon,
                VBox(2.0).apply {
                    alignment = Pos.CENTER_LEFT
                    children.addAll(tickerLabel, descriptionLabel)
                },
            )
        }

        // GRAPHIC_ONLY shows just the icon and text box built above.
        return Button().apply {
            styleClass.add("btn-ghost")
            graphic = hbox
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
            minWidth = 200.0
            alignment = Pos.CENTER_LEFT
            padding = Insets(6.0, 10.0, 6.0, 10.0)
            setOnAction {
                // Needs an active market and a catalog. If either is missing, or the search dialog
                // returns null, nothing changes.
                val m = market.value ?: return@setOnAction
                val stage = Stage()
                val result =
                    stage.searchOptionableAsset(
                        includeStocks = true,
                        includeIndexes = false,
                        includeFutures = false,
                        optionFilter = OptionFilter.WITH_AND_WITHOUT,
                        catalog = m.catalog ?: return@setOnAction,
                    ) ?: return@setOnAction
                // The dialog is limited to stocks, but a result of another type still fails here
                // with IllegalArgumentException rather than being set.
                require(result is OptionableAsset.Equity) { "Expected Equity, got " + result.javaClass.simpleName }
                val underlying = result.underlying
                require(underlying is Stock) { "Expected Stock, got " + underlying.javaClass.simpleName }
                // Sends the chosen stock together with the market it was found in.
                ctrl.setStock(underlying, m)
            }
        }
    }
}
