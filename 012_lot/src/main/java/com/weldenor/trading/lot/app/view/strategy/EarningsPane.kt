/*
 * Builds a JavaFX detail pane where the user picks a stock, sees the short and long expirations
 * resolved for it, enters quantity, put and call strikes and an account, and then either opens a
 * leg link in the browser or places the order. Messages and statuses emitted by the strategy's
 * state flow are copied into JavaFX properties, which drive the status label's text and its error
 * and success pseudo classes, while the whole pane is disabled whenever the connection is down.
 * Both action buttons depend on expirationsResolvedProperty, which becomes true only after
 * resolveExpirations answers for the underlying that is still selected. The pane is its own
 * coroutine scope, a SupervisorJob on Dispatchers.Default, so dispose has to be called to detach
 * the accounts listener and cancel the collectors and any pending work.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.OptionFilter
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.NumberNoGroupConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.view.common.OptionableAsset
import com.weldenor.trading.lot.app.view.common.SearchOptionableDialog
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.business.strategy.EarningsStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage

import kotlin.text.take

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

import org.tbee.javafx.scene.layout.MigPane

/**
 * Detail pane for the Pre Earnings strategy.
 */
class EarningsPane : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.Default + catchWithLogging()
), CloseableView {

    /**
     * Holds the business logic: its state and alerts flows are collected in init, and its
     * resolveExpirations, buildLegs and placeOrder methods are called from the button handlers.
     */
    private val strategy = EarningsStrategy()

    /**
     * Holds the raw text of the put combo box; a null value is passed to the strategy as an empty
     * string, and the strategy parses it.
     */
    private val putStrikeProperty = SimpleStringProperty()
    private val callStrikeProperty = SimpleStringProperty()
    /**
     * Starts at 1 and is bound to the quantity field through NumberNoGroupConverter; the strategy
     * receives it as its decimal string, so 3 is sent as "3".
     */
    private val quantityProperty = SimpleIntegerProperty(1)
    private val accountIdProperty = SimpleStringProperty()
    /**
     * Starts false and is read only when an order is placed, where it is passed on as the transmit
     * flag.
     */
    private val transmitProperty = SimpleBooleanProperty(false)
    /**
     * True from the order click until placeOrder returns; while true it disables the order button
     * and shows the progress indicator below it.
     */
    private val runningProperty = SimpleBooleanProperty(false)

    /**
     * These three are derived from strategy.state in init; the error and success flags toggle the
     * pseudo classes on the status label.
     */
    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)

    // Expiration display texts and resolution state of the selected underlying
    private val expiryShortProperty = SimpleStringProperty()
    private val expiryLongProperty = SimpleStringProperty()
    /**
     * Shared enable gate for both action buttons; it is reset to false on every new underlying and
     * set to true only once resolution succeeds.
     */
    private val expirationsResolvedProperty = SimpleBooleanProperty(false)
    private val expirationsErrorProperty = SimpleBooleanProperty(false)
    /**
     * Toggles the short expiry cell between its label and its spinner, and hides the long expiry
     * label while set.
     */
    private val expirationsLoadingProperty = SimpleBooleanProperty(false)

    // The short expiry label gets the error pseudo class when resolution fails
    private lateinit var expiryShortLabel: Label
    private lateinit var expiryLongLabel: Label

    /**
     * Item lists for the two editable strike combo boxes; because the boxes are editable, a typed
     * strike reaches the bound property even when it is not in the list.
     */
    private val putStrikes: ObservableList<String> = FXCollections.observableArrayList()
    private val callStrikes: ObservableList<String> = FXCollections.observableArrayList()
    private val strikesLoadingProperty = SimpleBooleanProperty(false)

    // Currently selected underlying
    private var selectedUnderlying: Stock? = null

    // Expirations of the selected underlying
    private var selectedExpirations: EarningsStrategy.Expirations? = null

    /**
     * Whenever the account list changes and holds exactly one entry, that entry is preselected;
     * with zero or several entries the current choice is kept.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {
        // Each bindFlow maps every emission of strategy.state into the target property through the
        // given lambda, collecting within this pane's scope.
        bindFlow(this, descriptionProperty, strategy.state) { it.message }
        bindFlow(this, errorProperty, strategy.state) { it.status is StrategyStatus.Error }
        bindFlow(this, successProperty, strategy.state) { it.status == StrategyStatus.Success }

        // The whole pane, including every control, is disabled while connectedState reports false.
        bindFlow(this, disableProperty(), ConnectionManager.connectedState) { !it }

        // Alerts are collected on Dispatchers.Default, so each one is handed to runLater because
        // dialogs must be created on the FX thread; every alert opens its own non-blocking dialog.
        launch {
            strategy.alerts.collect { alert ->
                Platform.runLater { Alert(Alert.AlertType.INFORMATION, alert.toString()).show() }
            }
        }

        // The listener reacts only to later changes, so the same one-account check runs once here
        // for the list as it stands now.
        ConnectionManager.accounts.addListener(accountChangeListener)
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel("Pre Earnings", "span 2, wrap") {
            styleClass.add("heading1")
        }

        // Nested two-column form; the second column grows, and the pane spans both columns of the
        // outer layout.
        addMigPane("fill, ins 0", "[][grow, push]", null, "growx, span 2, wrap") {
            // ── Underlying search button ──────────────────────────────────────
            add(createUnderlyingSearchButton(), "span 2, wrap")

            // ── Expiration display ────────────────────────────────────────────
            addSeparator("growx, span 2, wrap")

            addLabel("Short-Verfall")
            // A StackPane overlays the label and the spinner in the same cell, so switching
            // between them does not shift the layout.
            val shortExpiryHBox = StackPane()
            expiryShortLabel = Label().apply {
                textProperty().bind(expiryShortProperty)
                styleClass.add("description")
                visibleProperty().bind(expirationsLoadingProperty.not())
            }
            val shortSpinner = ProgressIndicator().apply {
                maxWidth = 14.0
                maxHeight = 14.0
                visibleProperty().bind(expirationsLoadingProperty)
            }
            shortExpiryHBox.children.addAll(expiryShortLabel, shortSpinner)
            add(shortExpiryHBox, "wrap")

            addLabel("Long-Verfall")
            // The long expiry has no spinner of its own, so its cell is simply blank while
            // loading.
            expiryLongLabel = addLabel(null, "wrap") {
                textProperty().bind(expiryLongProperty)
                styleClass.add("description")
                visibleProperty().bind(expirationsLoadingProperty.not())
            }

            // Show error state if resolution failed
            expirationsErrorProperty.addListener { _, _, err ->
                expiryShortLabel.pseudoClassStateChanged(errorPClass, err)
            }

            // ── Quantity ──────────────────────────────────────────────────────
            addLabel("Anzahl")
            // Two-way binding through the converter keeps the field text and quantityProperty in
            // sync.
            addTextField("Anzahl", null, "wrap") {
                textProperty().bindBidirectional(
                    quantityProperty, NumberNoGroupConverter(null)
                )
            }

            // ── Put strike ────────────────────────────────────────────────────
            addLabel("Put Strike")
            // Binding managed to visible lets the hidden spinner give up its space, so the combo
            // box stays flush left.
            val putCell = HBox(6.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    ComboBox(putStrikes).apply {
                        isEditable = true
                        promptText = "Strike wählen..."
                        valueProperty().bindBidirectional(putStrikeProperty)
                        prefWidth = 120.0
                    },
                    ProgressIndicator().apply {
                        maxWidth = 14.0; maxHeight = 14.0
                        visibleProperty().bind(strikesLoadingProperty)
                        managedProperty().bind(visibleProperty())
                    }
                )
            }
            add(putCell, "wrap")

            // ── Call strike ───────────────────────────────────────────────────
            addLabel("Call Strike")
            val callCell = HBox(6.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    ComboBox(callStrikes).apply {
                        isEditable = true
                        promptText = "Strike wählen..."
                        valueProperty().bindBidirectional(callStrikeProperty)
                        prefWidth = 120.0
                    },
                    ProgressIndicator().apply {
                        maxWidth = 14.0; maxHeight = 14.0
                        visibleProperty().bind(strikesLoadingProperty)
                        managedProperty().bind(visibleProperty())
                    }
                )
            }
            add(callCell, "wrap")

            // ── Account ───────────────────────────────────────────────────────
            addLabel("Konto")
            // The items are the live account list itself, so accounts that are added or removed
            // show up here directly.
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }

            // ── Action buttons ────────────────────────────────────────────────
            addButton("OptionStrat", null, "wrap") {
                managedProperty().bind(visibleProperty())
                // The link cannot be built before both expirations are known.
                disableProperty().bind(expirationsResolvedProperty.not())
                setOnAction {
                    // Silently does nothing if no underlying or expirations are set.
                    val underlying = selectedUnderlying ?: return@setOnAction
                    val expirations = selectedExpirations ?: return@setOnAction
                    val putStrike = putStrikeProperty.value ?: ""
                    val callStrike = callStrikeProperty.value ?: ""
                    val qtyStr = quantityProperty.value.toString()
                    // buildLegs validates the strike and quantity strings; on Ok each leg's
                    // quantity is multiplied by the overall quantity, so a leg of 2 with quantity
                    // 3 is added as 6 contracts, and the browser opens only if the builder reports
                    // it can build a URL.
                    when (val result = strategy.buildLegs(underlying, expirations, putStrike, callStrike, qtyStr)) {
                        is Outcome.Ok -> {
                            val eLegs = result.value
                            val urlBuilder = OptionStratUrlBuilder()
                            eLegs.legs.forEach { leg ->
                                val totalQty = leg.quantity * eLegs.quantity
                                urlBuilder.addLeg(leg.contract, totalQty.toXBigNum())
                            }
                            if (urlBuilder.canBuild()) openURL(urlBuilder.buildUrl())
                        }
                        is Outcome.Err -> { /* failures are ignored here */ }
                    }
                }
            }

            addButton("Order platzieren", null, "gap top 10") {
                setOnAction {
                    val underlying = selectedUnderlying ?: return@setOnAction
                    val expirations = selectedExpirations ?: return@setOnAction
                    // Set on the FX thread before launching, so the button disables at once and a
                    // second click cannot start a parallel order.
                    runningProperty.value = true
                    // placeOrder runs on Dispatchers.Default, off the FX thread, and the UI learns
                    // its result through strategy.state and alerts.
                    launch {
                        strategy.placeOrder(
                            underlying = underlying,
                            expirations = expirations,
                            putStrikeStr = putStrikeProperty.value ?: "",
                            callStrikeStr = callStrikeProperty.value ?: "",
                            quantityStr = quantityProperty.value.toString(),
                            accountId = accountIdProperty.value,
                            transmit = transmitProperty.value,
                        )
                        // Cleared once placeOrder returns, which re-enables the button if an
                        // account is chosen and expirations are resolved.
                        runningProperty.value = false
                    }
                }
                // Recomputed whenever any of the three listed properties changes: the button is
                // disabled while an order runs, while no non-blank account is chosen, or while
                // expirations are unresolved.
                disableProperty().bind(Bindings.createBooleanBinding({
                    runningProperty.value
                            || accountIdProperty.value.isNullOrBlank()
                            || !expirationsResolvedProperty.value
                }, accountIdProperty, runningProperty, expirationsResolvedProperty))
            }

            addProgressIndicator("h 24lp, wrap") {
                visibleProperty().bind(runningProperty)
            }
        }

        // ── Status label ──────────────────────────────────────────────────────
        addSeparator("growx, span 2, wrap")

        // Shows the strategy's current message; its error and success styling is attached below.
        val description = addLabel(null, "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }
        // Takes up all leftover height, keeping the form pinned to the top.
        addRegion("growy, pushy")

        // Change listeners fire only on transitions; both flags start false, which matches the
        // label's initial unstyled state.
        errorProperty.addListener { _, _, new -> description.pseudoClassStateChanged(errorPClass, new) }
        successProperty.addListener { _, _, new -> description.pseudoClassStateChanged(successPClass, new) }
    }

    /**
     * Builds the button that opens the underlying search dialog and then starts expiration
     * resolution for the picked stock.
     */
    private fun createUnderlyingSearchButton(): Button {
        // No image is assigned here, so the icon occupies a fixed 24 by 24 slot.
        val icon = ImageView().apply {
            fitWidth = 24.0
            fitHeight = 24.0
            isPreserveRatio = true
            isSmooth = true
        }
        // Shows the prompt text until a stock is picked, after which it shows the ticker symbol.
        val championLabel = Label("Underlying suchen...").apply {
            style = "-fx-font-size: 13px; -fx-font-weight: bold;"
        }
        // Hidden and unmanaged, so it takes no space under the title.
        val descriptionLabel = Label().apply {
            style = "-fx-font-size: 11px; -fx-text-fill: #666666;"
            isVisible = false
            managedProperty().bind(visibleProperty())
        }
        return Button().apply {
            graphic = HBox(8.0).apply {
                alignment = Pos.CENTER_LEFT
                children.addAll(
                    icon,
                    VBox(2.0).apply {
                        alignment = Pos.CENTER_LEFT
                        children.addAll(championLabel, descriptionLabel)
                    }
                )
            }
            // Only the custom graphic is shown, since the button has no text of its own.
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
            minWidth = 200.0
            alignment = Pos.CENTER_LEFT
            padding = Insets(6.0, 10.0, 6.0, 10.0)
            setOnAction {
                // Opens the search dialog on a fresh Stage; a null result, such as a cancelled
                // search, leaves the current selection untouched.
                val asset = SearchOptionableDialog.searchOptionableAsset(
                    Stage(),
                    true,
                    false,
                    false,
                    OptionFilter.WITH_AND_WITHOUT,
                ) ?: return@setOnAction
                // Only stocks are supported here
                require(asset is OptionableAsset.Equity) {
                    "Expected Equity, got ${asset.javaClass.simpleName}"
                }
                // Any asset that is not an Equity wrapping a Stock makes require throw inside the
                // click handler.
                val underlying = asset.underlying
                require(underlying is Stock) {
                    "Expected Stock, got ${underlying.javaClass.simpleName}"
                }
                championLabel.text = underlying.tickerSymbol
                // The old selection is cleared first on the FX thread, so both buttons disable and
                // stale expirations are never paired with the new underlying while resolution is
                // pending. Resolution runs on Dispatchers.Default, and its result is applied on
                // the FX thread only if this underlying is still selected.
                selectedUnderlying = underlying
                selectedExpirations = null
                expirationsResolvedProperty.value = false
                expiryShortProperty.value = ""
                expiryLongProperty.value = ""
                launch {
                    // A null result ends the coroutine without touching the UI, so the expiry
                    // texts stay empty and both buttons stay disabled.
                    val resolved = strategy.resolveExpirations(underlying) ?: return@launch
                    Platform.runLater {
                        // Identity check against the current selection: if A is picked and then B
                        // before A resolves, A's late result finds B selected and is dropped.
                        if (selectedUnderlying === underlying) {
                            selectedExpirations = resolved
                            expiryShortProperty.value =
                                formatExpiration(resolved.short.expiration, resolved.short.dte)
                            expiryLongProperty.value =
                                formatExpiration(resolved.long.expiration, resolved.long.dte)
                            expirationsResolvedProperty.value = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the static accounts listener, which would otherwise keep this pane reachable, and
     * then cancels the scope.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        // Cancelling the scope's job stops the state and alert collectors and any pending
        // resolution or order coroutine launched in it.
        cancel()
    }

    companion object {
        /**
         * German two-letter weekday abbreviations, used in the expiry labels.
         */
        private val WEEKDAY_NAMES = mapOf(
            DayOfWeek.MONDAY to "Mo",
            DayOfWeek.TUESDAY to "Di",
            DayOfWeek.WEDNESDAY to "Mi",
            DayOfWeek.THURSDAY to "Do",
            DayOfWeek.FRIDAY to "Fr",
            DayOfWeek.SATURDAY to "Sa",
            DayOfWeek.SUNDAY to "So",
        )

        /** Formats an expiration for display: "Mo, 2026-04-13 (7 DTE)" */
        private fun formatExpiration(date: LocalDate, dte: Int): String {
            // The map covers all seven days; as a fallback the first two letters of the enum name
            // are used. A Friday expiry seven days out renders as "Fr, " followed by the ISO date
            // and "(7 DTE)".
            val weekday = WEEKDAY_NAMES[date.dayOfWeek]
                ?: date.dayOfWeek.name.take(2)
            return "$weekday, $date ($dte DTE)"
        }
    }
}
