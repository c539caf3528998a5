/*
 * Renders a JavaFX form for a stock entry order: entry price, stop loss, risk, account, transmit
 * flag and an underlying picker, all backed by SmartEntryStocksController. Each control reads one
 * field of the controller's state flow, filtered with distinctUntilChanged and turned into a
 * property. User edits go back through controller setters, so the view holds no form values of its
 * own. The view owns a main-dispatcher coroutine scope whose Job is handed to the controller, and
 * dispose cancels that scope and unregisters the account listener.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.OptionFilter
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.DecimalLotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addHBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.OptionableAsset
import com.weldenor.trading.lot.app.view.common.SearchOptionableDialog
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.config.Configuration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.Stage

import kotlin.time.DurationUnit
import kotlin.time.toDuration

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
 * The scope uses a SupervisorJob, so one failing collector launched in this view does not cancel
 * the others.
 */
class SmartEntryStocksView :
    MigPane("fill", "[][]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main + catchWithLogging()),
    CloseableView {

    /**
     * The lookup cannot return null because the scope's context was built with the SupervisorJob
     * above.
     */
    private val ctrl = SmartEntryStocksController(coroutineContext[Job]!!)

    internal val state = ctrl.state

    /**
     * This runs on every change to the account list but acts only when exactly one account exists.
     * Going from 0 to 1 account selects that account; going from 1 to 2 leaves the current
     * selection unchanged.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) ctrl.setAccountId(ConnectionManager.accounts.first())
    }

    init {
        // The whole pane, with every control in it, is disabled while the state reports disabled;
        // distinctUntilChanged skips updates when other state fields change.
        disableProperty().bind(state.map { it.disabled }.distinctUntilChanged().toProperty())

        ConnectionManager.accounts.addListener(accountChangeListener)
        // The listener only reacts to later changes, so an account list that already holds a
        // single entry is handled here once.
        if (ConnectionManager.accounts.size == 1) ctrl.setAccountId(ConnectionManager.accounts.first())

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel("Smart Entry Stocks", "span 2, wrap") { styleClass.add("heading1") }
        addSeparator("growx, span 2, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", span = "growx, span 2, wrap") {
            addHBox(span = "wrap") {
                // Both the search button and the link are added through the labelled receiver, so
                // they go into the enclosing MigPane rather than the HBox.
                this@addMigPane.add(createUnderlyingSearchButton())

                val tradingViewLink = Hyperlink("TradingView")
                tradingViewLink.visibleProperty()
                    .bind(this@SmartEntryStocksView.state.map { it.tradingViewVisible }.distinctUntilChanged().toProperty())
                tradingViewLink.setOnAction {
                    // If no stock has been chosen yet, a click on the link does nothing.
                    val st = state.value.stock ?: return@setOnAction
                    openURL(tradingViewUrl(st, 1.toDuration(DurationUnit.DAYS)))
                }
                // With hidemode 3, MigLayout gives the link no space while it is invisible.
                this@addMigPane.add(tradingViewLink, "hidemode 3")
            }

            addLabel("Entry")
            addLotTextField(
                state.map { it.entryPrice }.distinctUntilChanged(),
                { ctrl.setEntryPrice(it) },
                DecimalLotConverter(),
                span = "wrap"
            )

            addLabel("StopLoss")
            addLotTextField(
                state.map { it.stopLoss }.distinctUntilChanged(),
                { ctrl.setStopLoss(it) },
                DecimalLotConverter(),
                validate = true,
                span = "wrap"
            )

            // The currency is read once when the view is built; a later configuration change does
            // not update this label.
            addLabel("Risk per Trade in ${Configuration.state.value.systemCurrency}")
            addLotTextField(
                state.map { it.risk }.distinctUntilChanged(),
                { ctrl.setRisk(it) },
                DecimalLotConverter(),
                validate = true,
                span = "wrap"
            )

            addLabel("Währungsumrechnung")
            addLabel(span = "wrap") {
                textProperty().bind(state.map { it.conversionLabel }.distinctUntilChanged().toProperty())
            }

            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                // The binding works both ways: picking an account calls setAccountId, and an
                // account set by the controller, such as the single-account auto-selection, shows
                // up in the combo box.
                valueProperty().bindBidirectional(
                    state.map { it.accountId }.distinctUntilChanged().toProperty(ctrl::setAccountId)
                )
            }

            addCheckBox("Order an die Börse übermitteln", span = "wrap") {
                selectedProperty().bindBidirectional(
                    state.map { it.transmit }.distinctUntilChanged().toProperty(ctrl::setTransmit)
                )
            }

            // Buttons & Status
            val runningProperty = state.map { it.running }.distinctUntilChanged().toProperty()
            // These properties are kept as locals so that the button binding below can list them
            // as dependencies and re-evaluate when any of them changes.
            val accountIdProperty = state.map { it.accountId }.distinctUntilChanged().toProperty()
            val stopLossValidProperty = state.map { it.stopLossValid }.distinctUntilChanged().toProperty()
            val riskValidProperty = state.map { it.riskValid }.distinctUntilChanged().toProperty()
            val conversionRateProperty = state.map { it.conversionRate }.distinctUntilChanged().toProperty()

            addButton("Order platzieren", span = "gap top 10") {
                styleClass.add("btn-primary")
                setOnAction { ctrl.placeOrder() }
                disableProperty().bind(
                    Bindings.createBooleanBinding(
                        {
                            // The button stays disabled unless every check passes; validity flags
                            // use != true, so null counts as invalid. For example, with running
                            // false, an account chosen and both fields valid but a null
                            // conversionRate, the button is still disabled until a rate arrives. A
                            // blank account id such as "" disables it as well.
                            runningProperty.value == true
                                || accountIdProperty.value.isNullOrBlank()
                                || stopLossValidProperty.value != true
                                || riskValidProperty.value != true
                                || conversionRateProperty.value == null
                        },
                        accountIdProperty,
                        runningProperty,
                        stopLossValidProperty,
                        riskValidProperty,
                        conversionRateProperty,
                    )
                )
            }
            // The indicator is shown only while an order is running, the same flag that disables
            // the button.
            addProgressIndicator("h 24lp, wrap") {
                visibleProperty().bind(runningProperty)
            }
        }

        addSeparator("growx, span 2, wrap")

        val descriptionLabel = addLabel(span = "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(state.map { it.description }.distinctUntilChanged().toProperty())
        }

        // Visibility and layout management are driven by two separate collectors of the same
        // derived flag. When the description is null or blank, the label is both hidden and
        // unmanaged, so it takes no space.
        launch {
            state.map { it.description.isNullOrBlank() }.distinctUntilChanged().collect {
                descriptionLabel.isVisible = !it
            }
        }

        launch {
            state.map { it.description.isNullOrBlank() }.distinctUntilChanged().collect {
                descriptionLabel.isManaged = !it
            }
        }

        // The region absorbs the remaining vertical space, which keeps the form pinned to the top
        // of the pane.
        addRegion("growy, pushy")
    }

    /**
     * Erstellt einen Button zum Auswählen des Underlying mit Ticker, Beschreibung und Asset-Icon.
     */
    private fun createUnderlyingSearchButton(): Button {
        // The icon is scaled to fit a 24 by 24 box while keeping its aspect ratio.
        val assetIconView = ImageView().apply {
            fitWidth = 24.0
            fitHeight = 24.0
            isPreserveRatio = true
            isSmooth = true
        }

        val tickerLabel = Label("Underlying suchen...").apply {
            style = "-fx-font-size: 13px; -fx-font-weight: bold;"
        }

        val descriptionLabel = Label().apply {
            style = "-fx-font-size: 11px; -fx-text-fill: #666666;"
            isVisible = false
            // Binding managed to visible means a hidden description takes no room in the button.
            managedProperty().bind(visibleProperty())
        }

        // StateFlow zu Label-Property für Reaktivität
        launch { state.map { it.ticker }.distinctUntilChanged().collect { tickerLabel.text = it } }
        // The ticker label and the icon are updated directly from the state flow whenever those
        // fields change.
        launch { state.map { it.assetIcon }.distinctUntilChanged().collect { assetIconView.image = it } }

        launch {
            state.map { it.descriptionLabel }.distinctUntilChanged().collect { text ->
                descriptionLabel.text = text
                // An empty description hides the second line, so the button shows the ticker
                // alone.
                descriptionLabel.isVisible = text.isNotEmpty()
            }
        }

        return Button().apply {
            styleClass.add("btn-ghost")

            graphic = HBox(8.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    assetIconView,
                    VBox(2.0).apply {
                        alignment = Pos.CENTER_LEFT
                        children.addAll(tickerLabel, descriptionLabel)
                    }
                )
            }
            // Only the graphic is shown, so the button's look comes entirely from the icon and the
            // two labels.
            contentDisplay = ContentDisplay.GRAPHIC_ONLY

            minWidth = 200.0

            alignment = Pos.CENTER_LEFT
            padding = Insets(6.0, 10.0, 6.0, 10.0)

            setOnAction {
                // A new Stage is passed to the search dialog as its owner.
                val owner = Stage()

                // The search offers stocks only; options and futures are excluded.
                val selectedOptionable = SearchOptionableDialog.searchOptionableAsset(
                    owner,
                    stock = true,
                    option = false,
                    future = false,
                    optionFilter = OptionFilter.WITH_AND_WITHOUT
                )

                if (selectedOptionable == null) {
                    // no selection
                    return@setOnAction
                }

                // A result that is not Equity, or an Equity whose underlying is not a Stock,
                // raises IllegalArgumentException from the click handler instead of being passed
                // on.
                if (selectedOptionable !is OptionableAsset.Equity) {
                    throw IllegalArgumentException("Expected Equity, got ${selectedOptionable.javaClass.simpleName}")
                }

                val underlying = selectedOptionable.underlying
                if (underlying !is Stock) {
                    throw IllegalArgumentException("Expected Stock, got ${underlying.javaClass.simpleName}")
                }

                // Only a verified Stock reaches the controller, which then drives the ticker, icon
                // and description shown above through its state.
                ctrl.setStock(underlying)
            }
        }
    }

    /**
     * The listener captures ctrl, so it is removed before cancelling. Otherwise later account
     * changes would still call into the controller.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)

        // Cancelling the scope stops every collector launched in this view and cancels the Job
        // that was passed to the controller.
        cancel()
    }
}
