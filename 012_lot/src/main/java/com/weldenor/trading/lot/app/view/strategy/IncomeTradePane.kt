/*
 * Builds a JavaFX form where the user enters a target premium, picks an account and chooses
 * whether to transmit, then runs IncomeTradeStrategy.placeOrder on a background coroutine. The
 * strategy's state flow drives the description label's text and its error and success
 * pseudo-classes. ConnectionManager's connected flow disables the whole pane while offline and
 * triggers a precondition check on each connect. The accounts listener and this coroutine scope
 * are both released in dispose, which must be called when the view closes.
 */
package com.weldenor.trading.lot.app.view.strategy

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
import com.weldenor.trading.lot.business.strategy.IncomeTradeStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleStringProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

import java.util.concurrent.Callable

class IncomeTradePane : MigPane("fill", "[][]"), CoroutineScope, CloseableView {

    /**
     * A SupervisorJob keeps one failing child, such as a throwing placeOrder, from cancelling the
     * flow bindings and the connection collector; work runs on Dispatchers.Default, so UI changes
     * from coroutines go through fx.
     */
    override val coroutineContext = CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()).coroutineContext

    private val strategy = IncomeTradeStrategy()

    private val accountIdProperty = SimpleStringProperty()
    private val transmitProperty = SimpleBooleanProperty(false)
    /**
     * The default target premium is 100.0; the text field edits it through a two-way binding.
     */
    private val praemieProperty = SimpleDoubleProperty(100.0)
    /**
     * True while an order placement is in flight; it disables the order button and shows the
     * progress indicator.
     */
    private val runningProperty = SimpleBooleanProperty(false)

    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)

    // Preselect the account when exactly one is available
    private val accountChangeListener = InvalidationListener {
        // Only an account list of exactly one entry selects automatically; with zero or several
        // accounts the current selection stays as it is.
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {
        bindFlow(descriptionProperty, strategy.state) { it.message }
        bindFlow(errorProperty, strategy.state) { it.status is StrategyStatus.Error }
        bindFlow(successProperty, strategy.state) { it.status == StrategyStatus.Success }
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }
        // Re-check the strategy's preconditions whenever the connection is established
        launch {
            // The collector lives as long as this scope and checks preconditions on every true
            // value the flow emits; false values are ignored here.
            ConnectionManager.connectedState.collect {
                if (it) {
                    strategy.checkPreConditions()
                }
            }
        }

        // The listener only reacts to later list changes, so the same single-account check also
        // runs once now for the list as it already is.
        ConnectionManager.accounts.addListener(accountChangeListener)
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel(text = "Einkommenstrade", cc = "span 2, wrap") {
            styleClass.add("heading1")
        }
        addLabel(text = "Marktanalyse muss positiv sein.", cc = "wrap")
        addSeparator("growx, span 2, wrap")
        addMigPane(constraints = "fill, ins 0", colConstraints = "[][grow, push]", cc = "growx, span 2, wrap") {
            addLabel(text = "Zielprämie")
            addTextField("Zielprämie", cc = "wrap") {
                textProperty().bindBidirectional(praemieProperty, NumberNoGroupConverter(null))
            }
            addLabel(text = "Konto")
            addComboBox(items = ConnectionManager.accounts, cc = "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }
            addCheckBox("Order an die Börse übermitteln", cc = "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }
            addButton("Order platzieren", cc = "gap top 10, span 2, split 2") {
                setOnAction {
                    // Set on the FX thread before launching, so the disable binding blocks a
                    // second click at once rather than after the coroutine starts.
                    runningProperty.value = true
                    launch {
                        try {
                            // The premium, account and transmit values are read when the coroutine
                            // runs, not at the moment of the click.
                            strategy.placeOrder(praemieProperty.value, accountIdProperty.get(), transmitProperty.get())
                        } finally {
                            // The finally block resets the flag on the FX thread whether
                            // placeOrder returns, throws or is cancelled, so the button cannot
                            // stay disabled.
                            fx { runningProperty.value = false }
                        }
                    }
                }
                // The button is disabled while an order runs or no account is chosen, e.g. a null
                // or blank account id gives true; listing both properties makes the binding
                // recompute when either changes.
                disableProperty().bind(Bindings.createBooleanBinding(Callable { runningProperty.value || accountIdProperty.get().isNullOrBlank() }, accountIdProperty, runningProperty))
            }
            addProgressIndicator("h 24lp, wrap") {
                visibleProperty().bind(runningProperty)
            }
        }

        addSeparator("growx, span 2, wrap")
        val description = addLabel(cc = "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }

        addRegion(cc = "growy, pushy")

        // These listeners fire only on changes, so the initial false state needs no pseudo-class
        // update.
        errorProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(errorPClass, newValue)
        }
        successProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(successPClass, newValue)
        }
    }

    /**
     * Removing the listener from the shared accounts list stops it from holding this pane, and
     * cancel stops the bindings, the collector and any in-flight order placement.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
