/*
 * Builds the JavaFX form for the stock VWAP strategy, with a stock picker, the entry, stop-loss
 * and risk fields, an account choice, a transmit flag, the order buttons, a status message and the
 * open-trades table. User input goes into setters on AktienVwapController. Every displayed value
 * is read back from the controller's state flow, mapped to one field, deduplicated and turned into
 * a property or collected in a coroutine. All coroutines, including ctrl.run(), belong to the
 * view's own scope, so dispose() must be called to detach the account listener and cancel that
 * work.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.OptionFilter
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.converter.DecimalLotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addHBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.OptionableAsset
import com.weldenor.trading.lot.app.view.common.SearchOptionableDialog
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addAccountComboBox
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.Stage

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

/**
 * Stock VWAP trading view.
 *
 * The user selects a stock plus an entry price, stop-loss price and the risk per trade,
 * picks an account and places the order. Open trades of the strategy are shown in the
 * open trades section, where a selected trade can be closed.
 */
class AktienVwapView : MigPane("fill", "[grow, fill]"), CoroutineScope, CloseableView {
    /**
     * SupervisorJob keeps one failing collector from cancelling its siblings, and Dispatchers.Main
     * runs the collectors on the UI thread, where they may touch JavaFX nodes.
     */
    private val scopeDelegate = CoroutineScope(SupervisorJob() + Dispatchers.Main + catchWithLogging())
    /**
     * Delegating the context makes the view itself the CoroutineScope, so every launch in this
     * class and the cancel() in dispose act on scopeDelegate.
     */
    override val coroutineContext: CoroutineContext get() = scopeDelegate.coroutineContext

    /**
     * The Job lookup is never null, because the context above is built with a SupervisorJob; the
     * controller gets that same Job.
     */
    internal val ctrl = AktienVwapController(coroutineContext[Job]!!)
    /**
     * A value-holding flow: the bindings below derive properties from it, and the click handlers
     * read state.value directly.
     */
    internal val state = ctrl.state

    // With exactly one account available it is selected automatically
    private val accountChangeListener = InvalidationListener {
        // With zero accounts or several accounts nothing happens, so an earlier selection stays as
        // it was.
        if (ConnectionManager.accounts.size == 1) {
            ctrl.accountId = ConnectionManager.accounts.first()
        }
    }

    init {
        // An InvalidationListener only fires on later changes, so the same one-account check runs
        // once right after the listener is registered.
        ConnectionManager.accounts.addListener(accountChangeListener)
        if (ConnectionManager.accounts.size == 1) {
            ctrl.accountId = ConnectionManager.accounts.first()
        }
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // lateinit because the button is created inside the content pane, but its handler and
        // binding need openTrades, which is added after that pane; reading it before assignment
        // would throw.
        lateinit var closeTradeButton: Button

        addStrategyContentPane(
            toProperty(state.map { it.running }.distinctUntilChanged()),
            "[][]",
        ) {
            // Title
            addLabel(constraints = "span 2, wrap") {
                i18nText("aktienVwap.title.heading")
                styleClass.add("heading1")
            }
            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                // Underlying search button and TradingView link are added to the surrounding pane
                addHBox(constraints = "wrap") {
                    this@addMigPane.add(createUnderlyingSearchButton())
                    // The link is shown only while a stock is selected; hidemode 3 keeps a hidden
                    // link from taking space in the layout.
                    this@addMigPane.add(Hyperlink("TradingView").apply {
                        visibleProperty().bind(toProperty(state.map { it.stock != null }.distinctUntilChanged()))
                        setOnAction {
                            // The stock is read again when the link is clicked, so a stock cleared
                            // in the meantime opens nothing.
                            state.value.stock?.let {
                                openURL(it.tradingViewUrl(1.days))
                            }
                        }
                    }, "hidemode 3")
                }

                // Inputs
                addLabel {
                    i18nText("aktienVwap.entry.label")
                }
                // Typed text is parsed by DecimalLotConverter and pushed to ctrl.entryPrice, while
                // the field shows whatever the state holds; unlike the next two fields, this one
                // passes no isError flag.
                addLotTextField(
                    this,
                    state.map { it.entryPrice }.distinctUntilChanged(),
                    { ctrl.entryPrice = it },
                    DecimalLotConverter(),
                    constraints = "wrap",
                )

                addLabel {
                    i18nText("aktienVwap.stopLoss.label")
                }
                addLotTextField(
                    this,
                    state.map { it.stopLoss }.distinctUntilChanged(),
                    { ctrl.stopLoss = it },
                    DecimalLotConverter(),
                    isError = true,
                    constraints = "wrap",
                )

                addLabel {
                    toProperty(PreConfiguration.state.map { it.currency }.distinctUntilChanged())
                        .let { currencyProperty ->
                            textProperty().bind(Bindings.createStringBinding({
                                // The binding depends on both the currency and the locale, so the
                                // label is rebuilt on either change; while the currency property
                                // is still null, the system currency is used.
                                strategyFormat("aktienVwap.riskPerTrade.label", currencyProperty.value ?: PreConfiguration.state.value.systemCurrency)
                            }, currencyProperty, I18n.localeProperty))
                        }
                }
                addLotTextField(
                    this,
                    state.map { it.risk }.distinctUntilChanged(),
                    { ctrl.risk = it },
                    DecimalLotConverter(),
                    isError = true,
                    constraints = "wrap",
                )

                // Account + transmit
                addLabel {
                    i18nText("aktienVwap.account.label")
                }
                addAccountComboBox("wrap") {
                    promptTextProperty().bind(strategyText("aktienVwap.account.prompt"))
                    // Bound both ways: picking an account calls ctrl.accountId, and a change in
                    // state, such as the one-account auto-selection, updates the combo.
                    valueProperty().bindBidirectional(
                        toProperty(state.map { it.accountId }.distinctUntilChanged()) { ctrl.accountId = it }
                    )
                }

                addCheckBox(constraints = "wrap") {
                    i18nText("aktienVwap.transmit.check")
                    selectedProperty().bindBidirectional(
                        toProperty(state.map { it.transmit }.distinctUntilChanged()) { ctrl.transmit = it }
                    )
                }

                // Place Order button
                val isRunning = toProperty(state.map { it.running }.distinctUntilChanged())
                // These are separate properties from the flows above, because the disable binding
                // needs observables to watch.
                val selectedAccount = toProperty(state.map { it.accountId }.distinctUntilChanged())
                val isStopLossValid = toProperty(state.map { it.stopLossValid }.distinctUntilChanged())
                val isRiskValid = toProperty(state.map { it.riskValid }.distinctUntilChanged())

                addOrderDisclaimer(this)

                addButton(constraints = "gap top 10") {
                    i18nText("aktienVwap.placeOrder.button")
                    setOnAction { ctrl.placeOrder() }
                    // The button is disabled while running, when no account or a blank one is
                    // chosen, or when a validity flag is false or still null; for example,
                    // running=false with an account set, stopLossValid=true and riskValid=null
                    // still disables it.
                    disableProperty().bind(
                        Bindings.createBooleanBinding(
                            { isRunning.value == true || selectedAccount.value.isNullOrBlank() || isStopLossValid.value != true || isRiskValid.value != true },
                            selectedAccount,
                            isRunning,
                            isStopLossValid,
                            isRiskValid,
                        ),
                    )
                }
                addProgressIndicator("h 24lp, wrap") {
                    visibleProperty().bind(isRunning)
                }
            }

            addSeparator("growx, span 2, wrap")

            // The message is rendered inside a binding that also watches the locale, so a language
            // switch re-renders it; a null message gives empty text.
            val description = addLabel(constraints = "span 2, wrap") {
                styleClass.add("description")
                val msgProp = toProperty(state.map { it.message }.distinctUntilChanged())
                textProperty().bind(
                    Bindings.createStringBinding({ msgProp.value?.render() ?: "" }, msgProp, I18n.localeProperty)
                )
            }
            // The description is visible only while there is a message.
            launch {
                state.map { it.message }.distinctUntilChanged().collect { message ->
                    description.isVisible = message != null
                }
            }
            // The description is greyed out while an action is running.
            launch {
                state.map { it.running }.distinctUntilChanged().collect { running ->
                    description.isDisable = running
                }
            }
            // The controller loop runs in the view's scope, so it stops when dispose cancels that
            // scope.
            launch {
                ctrl.run()
            }

            addSeparator("growx, span 2, wrap")

            // Bottom disclaimer + Close Trade button
            addOrderDisclaimer(this)
            addMigPane("ins 0", "[]push", "[]", "growx, span 2, wrap") {
                // Only the button is created here; its handler and disable binding are attached
                // after openTrades exists.
                closeTradeButton = addButton {
                    i18nText("aktienVwap.closeTrade.button")
                    styleClass.add("btn-ghost")
                }
            }
        }

        // Created outside the content pane, so the lateinit closeTradeButton is already assigned
        // when the code below uses it.
        val openTrades = addOpenTradesSection(this, "aktien_vwap", "grow, push, hidemode 3, wrap", true)

        closeTradeButton.setOnAction {
            // With no selected row the click does nothing; the disable binding below normally
            // prevents this case anyway.
            val row = openTrades.selectedRow.value ?: return@setOnAction
            val trade = row.trade
            val (symbol, position) = trade.symbolAndPosition()
            val alert = Alert(
                Alert.AlertType.CONFIRMATION,
                strategyFormat("aktienVwap.dialog.closeTradeContent", symbol, position.toString()),
                ButtonType.OK, ButtonType.CANCEL,
            ).apply {
                // Owning the dialog by this view's window keeps it in front of that window; this
                // needs the view to be in a scene, which holds while its button can be clicked.
                initOwner(this@AktienVwapView.scene.window)
                title = strategyString("aktienVwap.closeTradeConfirm.dialogTitle")
                headerText = null
                applyLotStyle()
            }
            // Closing the dialog without choosing gives an empty Optional, which is treated as
            // CANCEL, so only an explicit OK closes the trade.
            if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                ctrl.closeTrade(trade)
            }
        }
        val isRunningForButton = toProperty(state.map { it.running }.distinctUntilChanged())
        closeTradeButton.disableProperty().bind(
            Bindings.createBooleanBinding(
                { openTrades.table.selectionModel.selectedItem == null || isRunningForButton.value == true },
                openTrades.table.selectionModel.selectedItemProperty(), isRunningForButton,
            )
        )
    }

    /**
     * Builds the card-style button showing ticker, description and icon of the selected
     * stock; clicking it opens [SearchOptionableDialog] to pick a stock.
     */
    private fun createUnderlyingSearchButton(): Button {
        val assetIcon = ImageView().apply {
            fitWidth = 24.0
            fitHeight = 24.0
            isPreserveRatio = true
            isSmooth = true
        }
        val tickerLabel = Label(strategyString("aktienVwap.searchUnderlying.text")).apply {
            style = "-fx-font-size: 13px; -fx-font-weight: bold;"
        }
        val descriptionLabel = Label().apply {
            style = "-fx-font-size: 11px; -fx-text-fill: #666666;"
            // Binding managed to visible makes a hidden description take no layout space, so the
            // ticker sits alone next to the icon.
            isVisible = false
            managedProperty().bind(visibleProperty())
        }
        // These collectors keep the card in step with the state; the first ticker emission
        // replaces the placeholder text set above.
        launch {
            state.map { it.ticker }.distinctUntilChanged().collect {
                tickerLabel.text = it
            }
        }
        launch {
            state.map { it.assetIcon }.distinctUntilChanged().collect {
                assetIcon.image = it
            }
        }
        launch {
            state.map { it.description }.distinctUntilChanged().collect { description ->
                if (description != null) {
                    descriptionLabel.text = description
                    descriptionLabel.isVisible = true
                } else {
                    descriptionLabel.text = ""
                    descriptionLabel.isVisible = false
                }
            }
        }
        // GRAPHIC_ONLY shows just the icon-and-labels box, since the button has no text of its
        // own.
        return Button().apply {
            graphic = HBox(8.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    assetIcon,
                    VBox(2.0).apply {
                        alignment = Pos.CENTER_LEFT
                        children.addAll(tickerLabel, descriptionLabel)
                    },
                )
            }
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
            minWidth = 200.0
            alignment = Pos.CENTER_LEFT
            padding = Insets(6.0, 10.0, 6.0, 10.0)
            setOnAction {
                // The dialog gets a fresh Stage; a null result, as from a cancelled search, leaves
                // the current stock as it is.
                val optionable = SearchOptionableDialog.searchOptionableAsset(
                    Stage(),
                    true,
                    false,
                    false,
                    OptionFilter.WITH_AND_WITHOUT,
                ) ?: return@setOnAction
                when (optionable) {
                    is OptionableAsset.Equity -> {
                        val underlying = optionable.underlying
                        // Only a Stock underlying reaches ctrl.stock; any other underlying, and
                        // any non-Equity result, throws IllegalArgumentException from the click
                        // handler.
                        require(underlying is Stock) {
                            "Expected Stock, got ${underlying::class.java.simpleName}"
                        }
                        ctrl.stock = underlying
                    }
                    else -> throw IllegalArgumentException("Expected Equity, got ${optionable::class.java.simpleName}")
                }
            }
        }
    }

    /**
     * Without removing the listener, the shared accounts list would keep this view reachable and
     * keep writing ctrl.accountId; cancel() stops every collector and ctrl.run().
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
