/*
 * Shows a form for placing an IWM call or put order through IWMStrategy, using the quantity,
 * account and transmit flag the user enters. The strategy's state flow is mapped into description,
 * error and success properties, which set the text and pseudo-classes of the description label. A
 * click sets runningProperty on the FX thread, and the order runs in a coroutine whose finally
 * block clears it again. While it is set, both order buttons are disabled and the progress
 * indicator shows. dispose() must be called when the pane is closed, because it unregisters the
 * listener on the shared account list and cancels this pane's coroutine scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Right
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
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.business.strategy.IWMStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import javafx.event.EventHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

/**
 * SupervisorJob means one failing order coroutine does not cancel the scope, so later clicks can
 * still launch; cancel() in dispose ends them all.
 */
class IWMPane : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.Default + catchWithLogging()
), CloseableView {
    private val strategy = IWMStrategy()

    /**
     * Starts at 1 and is read with get() only when a button is clicked, so an order uses the value
     * in the field at that moment.
     */
    private val quantityProperty = SimpleIntegerProperty(1)
    private val accountIdProperty = SimpleStringProperty()
    private val transmitProperty = SimpleBooleanProperty(false)

    /**
     * True from a click until that order's finally block runs. It drives both buttons' disable
     * bindings and the progress indicator, and is only written on the FX thread.
     */
    private val runningProperty = SimpleBooleanProperty(false)

    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)

    // Preselects the account when exactly one is available
    private val accountChangeListener: InvalidationListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {

        // Error is tested with is, so any Error instance counts; Success is compared by equality.
        bindFlow(descriptionProperty, strategy.state) { it.message }
        bindFlow(errorProperty, strategy.state) { it.status is StrategyStatus.Error }
        bindFlow(successProperty, strategy.state) { it.status == StrategyStatus.Success }

        // Disabling the pane disables every child control too, so nothing can be edited or clicked
        // while connectedState is false.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }

        ConnectionManager.accounts.addListener(accountChangeListener)

        // The invalidation listener fires only on later changes, so the same check runs once here
        // for accounts already present when the pane is built.
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        addLabel("IWM", "span 2, wrap") {
            styleClass += "heading1"
        }
        addSeparator("growx, span 2, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", null, "growx, span 2, wrap") {
            addLabel("Anzahl")
            addTextField("Anzahl", null, "wrap") {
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

            addButton("Call Order platzieren", null, "gap top 10") {
                onAction = EventHandler {
                    // Set synchronously before launching, so the buttons disable at once and a
                    // second click cannot start a parallel order.
                    runningProperty.value = true
                    // Runs on Dispatchers.Default, so placeOrder does not block the event thread;
                    // the finally block hands the reset of runningProperty back to it.
                    launch {
                        try {
                            strategy.placeOrder(Right.CALL, quantityProperty.get(), accountIdProperty.get(), transmitProperty.get())
                        } finally {
                            fx { runningProperty.value = false }
                        }
                    }
                }
                // Disabled while an order runs, and otherwise whenever the account is null or
                // blank. For example, running false with no account selected gives disabled, and
                // running false with a non-blank id gives enabled.
                disableProperty().bind(Bindings.createBooleanBinding(
                    { if (runningProperty.value) true else accountIdProperty.get().isNullOrBlank() },
                    accountIdProperty, runningProperty
                ))
            }

            addButton("Put Order platzieren", null, "gap top 10") {
                onAction = EventHandler {
                    runningProperty.value = true
                    // Same flow as the call button; only Right.PUT differs.
                    launch {
                        try {
                            strategy.placeOrder(Right.PUT, quantityProperty.get(), accountIdProperty.get(), transmitProperty.get())
                        } finally {
                            fx { runningProperty.value = false }
                        }
                    }
                }
                disableProperty().bind(Bindings.createBooleanBinding(
                    { if (runningProperty.value) true else accountIdProperty.get().isNullOrBlank() },
                    accountIdProperty, runningProperty
                ))
            }

            addProgressIndicator("h 24lp, wrap") {
                visibleProperty().bind(runningProperty)
            }
        }

        addSeparator("growx, span 2, wrap")

        val description = addLabel(null, "span 2, wrap") {
            styleClass += "description"
            textProperty().bind(descriptionProperty)
        }

        addRegion("growy, pushy")

        // The listeners react only to changes, which works because both properties start false and
        // the label starts with neither pseudo-class.
        errorProperty.addListener(ChangeListener { _, _, newValue ->
            description.pseudoClassStateChanged(errorPClass, newValue)
        })
        successProperty.addListener(ChangeListener { _, _, newValue ->
            description.pseudoClassStateChanged(successPClass, newValue)
        })
    }

    /**
     * ConnectionManager.accounts outlives this pane, so without the removal the listener would
     * keep the pane reachable and keep writing accountIdProperty after close.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
