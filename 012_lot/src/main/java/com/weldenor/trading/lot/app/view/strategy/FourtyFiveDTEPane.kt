/*
 * A JavaFX pane for the 45DTE strategy that runs a two-step precondition checklist and then lets
 * the user place the order. The strategy's state flow is mirrored into local JavaFX properties
 * through bindFlow. Listeners on those properties set done, error and success pseudo-classes on
 * the checklist labels and the description. The pane is disabled while ConnectionManager reports
 * no connection, and the preconditions are checked again on every reconnect. dispose must be
 * called to detach the accounts listener and cancel the coroutine scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.NumberNoGroupConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.license.LicenseManager
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.donePClass
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.business.strategy.FourtyFiveDTEStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import org.tbee.javafx.scene.layout.MigPane

/**
 * The scope runs on Dispatchers.Default with a SupervisorJob, so one failing child coroutine does
 * not cancel the others, such as the connection collector.
 */
class FourtyFiveDTEPane : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    private val strategy = FourtyFiveDTEStrategy()

    /**
     * Defaults to 1 and is edited through the text field bound further down.
     */
    private val quantityProperty = SimpleIntegerProperty(1)
    /**
     * Stays null until a single account is auto-selected or the user picks one; null or blank
     * keeps order placement disabled.
     */
    private val accountIdProperty = SimpleStringProperty()
    private val transmitProperty = SimpleBooleanProperty(false)
    /**
     * True while a check or order coroutine is running; it disables both action buttons and shows
     * the progress indicator.
     */
    private val runningProperty = SimpleBooleanProperty(false)

    /**
     * The count of completed strategy steps; it is compared with strategy.steps to enable
     * ordering.
     */
    private val stepProperty = SimpleIntegerProperty(0)
    private val descriptionProperty = SimpleStringProperty()
    /**
     * Holds -1 when there is no error, otherwise the step number carried by StrategyStatus.Error.
     */
    private val errorProperty = SimpleIntegerProperty(-1)
    private val successProperty = SimpleBooleanProperty(false)

    /**
     * Auto-selects the account only when the list has exactly one entry; with several entries the
     * current selection is left alone.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {
        bindFlow(stepProperty, strategy.state) { it.completedSteps }
        bindFlow(descriptionProperty, strategy.state) { it.message }
        bindFlow(errorProperty, strategy.state) { (it.status as? StrategyStatus.Error)?.step ?: -1 }
        bindFlow(successProperty, strategy.state) { it.status == StrategyStatus.Success }

        // The whole pane is disabled whenever the connection is down.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }

        // Check the preconditions again whenever the connection is established
        launch {
            // collect does not return while the flow is active, so this coroutine lives until
            // dispose cancels the scope.
            ConnectionManager.connectedState.collect { isConnected ->
                if (isConnected) {
                    strategy.checkPreConditions()
                }
            }
        }

        // The listener only reacts to later changes, so the current account list is applied by
        // hand right after it is added.
        ConnectionManager.accounts.addListener(accountChangeListener)
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel("45DTE Strangle Swing Trade 2.0", "span 2, wrap") {
            styleClass.add("heading1")
        }

        val step1 = addLabel("1. Prüfe Wochentag (Mo) und Zeitfenster $newYorkTimezone ${strategy.validTimeNY.start}-${strategy.validTimeNY.endInclusive} (${TimeZone.currentSystemDefault()}: ${strategy.validTimeLocal.start}-${strategy.validTimeLocal.endInclusive})", "span 2, wrap") {
            styleClass.add("checklist-item")
        }
        // The gap limits are fractions; for example 0.015 times 100 gives "1.50". The format uses
        // the default locale.
        val maxGapUpText = strategy.maxGapUp.times(100).let { "%.2f".format(it) }
        val maxGapDownText = strategy.maxGapDown.times(100).let { "%.2f".format(it) }
        val step2 = addLabel("2. Max Gap up (max $maxGapUpText%) / Max Gap down prüfen (max $maxGapDownText%)", "span 2, wrap") {
            styleClass.add("checklist-item")
        }

        addButton("Erneut prüfen", colSpec = "span 2, split 2") {
            setOnAction {
                // Set on the FX thread before the launch, so the button disables at once. The
                // finally block resets it even if the check throws, through fx because the
                // coroutine runs on Default.
                runningProperty.value = true
                launch {
                    try {
                        strategy.checkPreConditions()
                    } finally {
                        fx { runningProperty.value = false }
                    }
                }
            }
            disableProperty().bind(runningProperty)
        }
        addButton("Vorbedingungen ignorieren", colSpec = "wrap") {
            setOnAction {
                // Runs directly in the click handler, not in the coroutine scope.
                strategy.skipPreConditions()
            }
            this@FourtyFiveDTEPane.bindFlow(visibleProperty(), LicenseManager.featureIgnorePreconditionState(LicenseManager))
        }

        addSeparator("growx, span 2, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", colSpec = "growx, span 2, wrap") {
            addLabel("Anzahl")
            addTextField("Anzahl", colSpec = "wrap") {
                textProperty().bindBidirectional(quantityProperty, NumberNoGroupConverter(null))
            }

            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }

            addCheckBox("Order an die Börse übermitteln", colSpec = "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }

            addButton("Order platzieren", colSpec = "gap top 10, span 2, split 2") {
                setOnAction {
                    runningProperty.value = true
                    launch {
                        try {
                            // The quantity, the selected account and the transmit flag are read
                            // when the coroutine runs; transmit is false unless the checkbox was
                            // ticked.
                            strategy.placeOrder(quantityProperty.value, accountIdProperty.get(), transmitProperty.get())
                        } finally {
                            fx { runningProperty.value = false }
                        }
                    }
                }

                // Enabled only when the pane is idle, all strategy.steps steps are complete and an
                // account is chosen. For example, with 2 steps and a step count of 1 the button
                // stays disabled. strategy.steps is not a dependency, so it is treated as fixed.
                disableProperty().bind(Bindings.createBooleanBinding(
                    { runningProperty.value || stepProperty.value < strategy.steps || accountIdProperty.get().isNullOrBlank() },
                    stepProperty, accountIdProperty, runningProperty
                ))
            }

            addProgressIndicator("h 24lp, wrap") {
                visibleProperty().bind(runningProperty)
            }
        }

        addSeparator("growx, span 2, wrap")
        val description = addLabel(colSpec = "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }

        addRegion("growy, pushy")

        // A value of 1 marks only step 1 as done; a value of 2 or more marks both steps.
        stepProperty.addListener { _, _, newValue ->
            step1.pseudoClassStateChanged(donePClass, newValue.toInt() >= 1)
            step2.pseudoClassStateChanged(donePClass, newValue.toInt() >= 2)
        }
        // An error at step 2 flags step 2 and the description; -1 clears every error mark.
        errorProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(errorPClass, newValue != -1)
            step1.pseudoClassStateChanged(errorPClass, newValue.toInt() == 1)
            step2.pseudoClassStateChanged(errorPClass, newValue.toInt() == 2)
        }
        successProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(successPClass, newValue)
        }
    }

    /**
     * Removes the listener from the shared accounts list, which would otherwise keep referring to
     * this pane. cancel then stops the connection collector and any running check or order.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
