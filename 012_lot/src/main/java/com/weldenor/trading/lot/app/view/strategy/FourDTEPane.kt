/*
 * Builds a JavaFX pane for the 4DTE weekly trade: a two-step checklist of preconditions, then
 * quantity, account and transmit inputs that feed order placement. The strategy's state flow is
 * mirrored into private properties through bindFlow. Listeners on those properties switch
 * pseudo-classes on the checklist labels and the description label. Buttons launch strategy calls
 * on the pane's own coroutine scope and set runningProperty around each call. The pane also
 * watches the shared account list and the connection state, so dispose must be called to detach
 * the listener and cancel the scope.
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
import com.weldenor.trading.lot.business.strategy.FourDTEStrategy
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
 * SupervisorJob keeps one failing child coroutine from cancelling the others, and
 * Dispatchers.Default runs strategy calls off the FX thread, so UI writes from those coroutines go
 * through fx.
 */
class FourDTEPane : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.Default + catchWithLogging()
),
    CloseableView {

    internal val strategy = FourDTEStrategy()
    /**
     * Starts at 1 and is kept in sync with the quantity text field through a bidirectional
     * binding.
     */
    internal val quantityProperty = SimpleIntegerProperty(1)
    internal val accountIdProperty = SimpleStringProperty()
    internal val transmitProperty = SimpleBooleanProperty(false)
    internal val runningProperty = SimpleBooleanProperty(false)

    private val stepProperty = SimpleIntegerProperty(0)
    private val descriptionProperty = SimpleStringProperty()
    /**
     * Holds -1 when there is no error, otherwise the step number carried by a
     * StrategyStatus.Error.
     */
    private val errorProperty = SimpleIntegerProperty(-1)
    private val successProperty = SimpleBooleanProperty(false)

    /**
     * Picks the account automatically only when exactly one exists; with zero or several accounts
     * the current selection is left as it is.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {
        bindFlow(stepProperty, strategy.state) { it.completedSteps }
        bindFlow(descriptionProperty, strategy.state) { it.message }
        // Any status other than Error maps to -1, which clears the error pseudo-classes in the
        // listener further down.
        bindFlow(errorProperty, strategy.state) { (it.status as? StrategyStatus.Error)?.step ?: -1 }
        bindFlow(successProperty, strategy.state) { it.status == StrategyStatus.Success }
        // The whole pane, including every button, is disabled while there is no connection.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { connected -> !connected }

        // Re-check the preconditions whenever a connection is established
        launch {
            // Collection runs until dispose cancels the scope, and each emitted true reruns the
            // checks.
            ConnectionManager.connectedState.collect { connected ->
                if (connected) {
                    strategy.checkPreConditions()
                }
            }
        }

        ConnectionManager.accounts.addListener(accountChangeListener)
        // The listener only fires on later changes, so the single-account case is applied once
        // here at construction.
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass.add("detail")

        addLabel("4DTE Weekly Trade", "span 2, wrap") {
            styleClass.add("heading1")
        }

        val step1 = addLabel(
            "1. Prüfe Wochentag (Mo) und Zeitfenster $newYorkTimezone ${strategy.validTimeNY.start}-${strategy.validTimeNY.endInclusive} (${TimeZone.currentSystemDefault()}: ${strategy.validTimeLocal.start}-${strategy.validTimeLocal.endInclusive})",
            "span 2, wrap"
        ) {
            styleClass.add("checklist-item")
        }
        // The max gap fields are fractions scaled to percent, for example 0.015 becomes "1.50".
        val gapUp = "%.2f".format(strategy.maxGapUp * 100)
        val gapDown = "%.2f".format(strategy.maxGapDown * 100)
        val step2 = addLabel("2. Max Gap up (max $gapUp%) / Max Gap down prüfen (max $gapDown%)", "span 2, wrap") {
            styleClass.add("checklist-item")
        }
        addButton("Erneut prüfen", null, "span 2, split 2") {
            setOnAction {
                // Set before launch so the button disables at once; the finally block clears it
                // even when the check throws, and it goes through fx because the coroutine runs on
                // Default.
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
        addButton("Vorbedingungen ignorieren", null, "wrap") {
            setOnAction {
                strategy.skipPreConditions()
            }
            // The button is shown only while the license feature flow emits true.
            bindFlow(visibleProperty(), LicenseManager.featureIgnorePreconditionState(LicenseManager))
        }
        addSeparator("growx, span 2, wrap")
        addMigPane("fill, ins 0", "[][grow, push]", null, "growx, span 2, wrap") {
            addLabel("Anzahl")
            addTextField("Anzahl", null, "wrap") {
                // Typed text updates quantityProperty through the converter, and changes to the
                // property update the text.
                textProperty().bindBidirectional(quantityProperty, NumberNoGroupConverter())
            }
            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }
            addCheckBox("Order an die Börse übermitteln", null, "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }
            addButton("Order platzieren", null, "gap top 10, span 2, split 2") {
                setOnAction {
                    runningProperty.value = true
                    launch {
                        try {
                            // The arguments are read from the properties when the coroutine runs,
                            // so they reflect the inputs at that moment.
                            strategy.placeOrder(
                                quantityProperty.value,
                                accountIdProperty.get(),
                                transmitProperty.get()
                            )
                        } finally {
                            fx { runningProperty.value = false }
                        }
                    }
                }
                // Disabled while a call is running, until completed steps reach strategy.steps, or
                // while no account is chosen. For example, with 2 steps and 1 completed, the
                // button stays disabled.
                disableProperty().bind(Bindings.createBooleanBinding({
                    runningProperty.get() || stepProperty.get() < strategy.steps || accountIdProperty.get()
                        .isNullOrBlank()
                }, stepProperty, accountIdProperty, runningProperty))
            }
            addProgressIndicator("h 24lp, wrap") {
                visibleProperty().bind(runningProperty)
            }
        }
        addSeparator("growx, span 2, wrap")
        val description = addLabel(null, "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }
        addRegion("growy, pushy")

        // Thresholds make done marks cumulative: a value of 2 marks both items, 1 marks only the
        // first, and 0 clears both.
        stepProperty.addListener { _, _, newValue: Number ->
            step1.pseudoClassStateChanged(donePClass, newValue.toInt() >= 1)
            step2.pseudoClassStateChanged(donePClass, newValue.toInt() >= 2)
        }
        // Only the failed step is marked: a value of 2 flags step2 and the description, while -1
        // clears all three.
        errorProperty.addListener { _, _, newValue: Number ->
            description.pseudoClassStateChanged(errorPClass, newValue != -1)
            step1.pseudoClassStateChanged(errorPClass, newValue.toInt() == 1)
            step2.pseudoClassStateChanged(errorPClass, newValue.toInt() == 2)
        }
        successProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(successPClass, newValue)
        }
    }

    /**
     * Removes the listener from the shared account list so it no longer references this pane.
     * Cancelling the scope stops the connection collector and any running strategy call.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
